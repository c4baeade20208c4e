package com.obvefen.forms.client;

import com.google.gdata.client.Query;

import java.net.URL;

/**
 * A query of a submission feed: besides the standard parameters, filter (repeatable) and orderby.
 */
public class SubmissionQuery extends Query {

	public SubmissionQuery(URL feedUrl) {
		super(feedUrl);
	}

	/** Each filter is sent as a filter parameter, e.g. "name=John". */
	public void setFilter(String... filters) {
		// Drops the earlier filters first, so each call replaces them; calling with no arguments
		// clears all filters.
		getCustomParameters().removeAll(getCustomParameters("filter"));
		for (String filter : filters) {
			// One parameter per filter, so the filter parameter repeats in the URL.
			addCustomParameter(new CustomParameter("filter", filter));
		}
	}

	/** A field or $-prefixed built-in such as $updated, then asc or desc. */
	public void setOrderby(String orderby) {
		setStringCustomParameter("orderby", orderby);
	}
}
