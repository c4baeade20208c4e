package com.obvefen.forms.client;

import com.google.gdata.data.BaseFeed;

/**
 * The controls of a form instance.
 */
public class ControlFeed extends BaseFeed<ControlFeed, ControlEntry> {

	/**
	 * Registers ControlEntry so the parser builds each entry as that class.
	 */
	public ControlFeed() {
		super(ControlEntry.class);
	}
}
