package com.obvefen.forms.client;

import com.google.gdata.data.media.MediaFeed;

import java.net.URL;

/**
 * The form and flow types; a form type archive (zip) is uploaded with insert(MediaSource).
 */
public class FormTypeFeed extends MediaFeed<FormTypeFeed, FormTypeEntry> {

	/**
	 * Registers FormTypeEntry so the parser builds each entry as that class.
	 */
	public FormTypeFeed() {
		super(FormTypeEntry.class);
	}

	public static URL getFeedURL(URL tenantUrl) {
		// Must stay in step with the path in FormTypeEntry.getEntryURL.
		return Atom.url(tenantUrl, "api/formtype");
	}
}
