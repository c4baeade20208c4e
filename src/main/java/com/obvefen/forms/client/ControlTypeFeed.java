package com.obvefen.forms.client;

import com.google.gdata.data.BaseFeed;

/**
 * The control types of a form type.
 */
public class ControlTypeFeed extends BaseFeed<ControlTypeFeed, ControlTypeEntry> {

	/**
	 * Registers ControlTypeEntry so the parser builds each entry as that class.
	 */
	public ControlTypeFeed() {
		super(ControlTypeEntry.class);
	}
}
