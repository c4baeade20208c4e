package com.obvefen.forms.client;

import com.google.gdata.client.Query;

import java.net.URL;

/**
 * A query of the form type feed.
 */
public class FormTypeQuery extends Query {

	/**
	 * Adds no parameters of its own; only the standard query parameters apply.
	 */
	public FormTypeQuery(URL feedUrl) {
		super(feedUrl);
	}
}
