package com.obvefen.forms.client;

import com.google.gdata.data.BaseEntry;

import java.net.URL;

/**
 * A style of a form type.
 */
public class StyleEntry extends BaseEntry<StyleEntry> {

	public StyleEntry() {
		super();
	}

	public StyleEntry(BaseEntry<?> sourceEntry) {
		super(sourceEntry);
	}
}
