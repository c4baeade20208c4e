#!/bin/sh
# The tests' browser: saves the page at the URL it is given in $BROWSER_DIR.
mkdir -p "$BROWSER_DIR"
page="$BROWSER_DIR/$(date +%s%N)"
curl -sL "$1" -o "$page.part" && mv "$page.part" "$page.page"
