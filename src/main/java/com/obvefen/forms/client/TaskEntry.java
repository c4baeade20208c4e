/*
 * A task entry addressed under api/tasks, whose kind and state are the terms of the shared kind
 * and state schemes, each null when that category is absent.
 */
package com.obvefen.forms.client;

import com.google.gdata.data.BaseEntry;

import java.net.URL;

/**
 * A pending flow step of the signed-in user.
 */
public class TaskEntry extends BaseEntry<TaskEntry> {

	public static URL getEntryURL(URL tenantUrl, String id) {
		return Atom.url(tenantUrl, "api/tasks/" + id);
	}

	public String getKind() {
		return Atom.getTerm(this, FormsService.OBVEFEN_KIND_SCHEME);
	}

	public String getState() {
		return Atom.getTerm(this, FormsService.OBVEFEN_STATE_SCHEME);
	}
}
