/*
 * The feed of user entries, addressed at api/users relative to the tenant URL.
 */
package com.obvefen.forms.client;

import com.google.gdata.data.BaseFeed;

import java.net.URL;

/**
 * The users of the tenant.
 */
public class UserFeed extends BaseFeed<UserFeed, UserEntry> {

	public UserFeed() {
		super(UserEntry.class);
	}

	public static URL getFeedURL(URL tenantUrl) {
		return Atom.url(tenantUrl, "api/users");
	}
}
