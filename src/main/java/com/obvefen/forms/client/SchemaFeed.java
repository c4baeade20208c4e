package com.obvefen.forms.client;

import com.google.gdata.data.media.MediaFeed;

import java.net.URL;

/**
 * The XML schemas; a schema archive (zip) is uploaded with insert(MediaSource).
 */
public class SchemaFeed extends MediaFeed<SchemaFeed, SchemaEntry> {

	public SchemaFeed() {
		// Registers SchemaEntry so the parser builds each entry as that class.
		super(SchemaEntry.class);
	}

	public static URL getFeedURL(URL tenantUrl) {
		// Must stay in step with the path in SchemaEntry.getEntryURL.
		return Atom.url(tenantUrl, "api/schemas");
	}
}
