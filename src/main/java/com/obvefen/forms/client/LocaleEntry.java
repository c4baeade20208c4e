package com.obvefen.forms.client;

import com.google.gdata.data.BaseEntry;

import java.net.URL;

/**
 * A locale of a form type.
 */
public class LocaleEntry extends BaseEntry<LocaleEntry> {

	public LocaleEntry() {
		super();
	}

	public LocaleEntry(BaseEntry<?> sourceEntry) {
		super(sourceEntry);
	}
}
