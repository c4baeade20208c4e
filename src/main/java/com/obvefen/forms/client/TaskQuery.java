package com.obvefen.forms.client;

import com.google.gdata.client.Query;

import java.net.URL;

/**
 * A query of the task feed.
 */
public class TaskQuery extends Query {

	public TaskQuery(URL feedUrl) {
		// Adds no parameters of its own; only the standard query parameters apply.
		super(feedUrl);
	}
}
