/*
 * Represents an application entry whose content is the application archive; getEntryURL builds its
 * address from the tenant URL, and each feed getter follows a named link of the entry through
 * Atom.getFeed, giving null when the entry lacks that link.
 */
package com.obvefen.forms.client;

import com.google.gdata.data.media.MediaEntry;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.URL;

/**
 * An application: its form types, flow types and schemas; its content is the application
 * archive.
 */
public class ApplicationEntry extends MediaEntry<ApplicationEntry> {

	public static URL getEntryURL(URL tenantUrl, String id) {
		return Atom.url(tenantUrl, "api/apps/" + id);
	}

	public FormTypeFeed getFormTypeFeed() throws IOException, ServiceException {
		return Atom.getFeed(this, "formtypes", FormTypeFeed.class);
	}

	/**
	 * Flow types are read into the same FormTypeFeed class as form types; only the link relation
	 * differs.
	 */
	public FormTypeFeed getFlowTypeFeed() throws IOException, ServiceException {
		return Atom.getFeed(this, "flowtypes", FormTypeFeed.class);
	}

	public SchemaFeed getSchemaFeed() throws IOException, ServiceException {
		return Atom.getFeed(this, "schemas", SchemaFeed.class);
	}
}
