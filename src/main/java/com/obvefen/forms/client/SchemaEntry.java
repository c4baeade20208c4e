package com.obvefen.forms.client;

import com.google.gdata.data.BaseEntry;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.URL;

/**
 * An XML schema.
 */
public class SchemaEntry extends BaseEntry<SchemaEntry> {

	public static URL getEntryURL(URL tenantUrl, String id) {
		return Atom.url(tenantUrl, "api/schemas/" + id);
	}

	/** The document types (root elements) of the schema. */
	public DocumentTypeFeed getDocumentTypeFeed() throws IOException, ServiceException {
		// Null when the schema has no documenttypes link.
		return Atom.getFeed(this, "documenttypes", DocumentTypeFeed.class);
	}
}
