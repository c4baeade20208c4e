/*
 * A tenant entry, addressed by id under api/tenants relative to the tenant URL.
 */
package com.obvefen.forms.client;

import com.google.gdata.data.BaseEntry;

import java.net.URL;

/**
 * A tenant.
 */
public class TenantEntry extends BaseEntry<TenantEntry> {

	public static URL getEntryURL(URL tenantUrl, String id) {
		return Atom.url(tenantUrl, "api/tenants/" + id);
	}
}
