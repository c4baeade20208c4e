/*
 * The feed of tenant entries; getFeedURL resolves api/tenants against the given tenant URL through
 * Atom.url.
 */
package com.obvefen.forms.client;

import com.google.gdata.data.BaseFeed;

import java.net.URL;

/**
 * The tenants the signed-in user sees.
 */
public class TenantFeed extends BaseFeed<TenantFeed, TenantEntry> {

	public TenantFeed() {
		super(TenantEntry.class);
	}

	public static URL getFeedURL(URL tenantUrl) {
		return Atom.url(tenantUrl, "api/tenants");
	}
}
