package com.obvefen.forms.client;

import com.google.gdata.data.BaseFeed;

/**
 * The locales of a form type.
 */
public class LocaleFeed extends BaseFeed<LocaleFeed, LocaleEntry> {

	/**
	 * Registers LocaleEntry so the parser builds each entry as that class.
	 */
	public LocaleFeed() {
		super(LocaleEntry.class);
	}
}
