/*
 * A user entry addressed under api/users, with a link of relation apps to the feed of the user's
 * applications.
 */
package com.obvefen.forms.client;

import com.google.gdata.data.BaseEntry;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.URL;

/**
 * A user of the tenant.
 */
public class UserEntry extends BaseEntry<UserEntry> {

	public static URL getEntryURL(URL tenantUrl, String id) {
		return Atom.url(tenantUrl, "api/users/" + id);
	}

	/** The applications the user owns. */
	public ApplicationFeed getApplicationFeed() throws IOException, ServiceException {
		// Null when the entry carries no apps link.
		return Atom.getFeed(this, "apps", ApplicationFeed.class);
	}
}
