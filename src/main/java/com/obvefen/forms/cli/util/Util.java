package com.obvefen.forms.cli.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Utilities of the tutorial.
 */
public class Util {

	/**
	 * Hands the URL to the desktop's browser: java.awt.Desktop where the desktop supports it,
	 * else xdg-open, which honours $BROWSER.
	 */
	public static void openURL(String url) throws IOException {
		// Both checks are needed: on a headless or unsupported desktop, getDesktop or browse
		// throws instead of falling back.
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			try {
				Desktop.getDesktop().browse(new URI(url));
				return;
			} catch (URISyntaxException e) {
				throw new IOException("Invalid URL " + url, e);
			}
		}
		// Starts xdg-open without waiting for it; a missing xdg-open throws IOException from
		// start.
		new ProcessBuilder("xdg-open", url).inheritIO().start();
	}
}
