/*
 * Helpers for the entry classes: reading and replacing categories by scheme, finding links by a
 * relation built with rel, following a link to a feed with the entry's own service, and resolving
 * API paths against a tenant URL. Each lookup returns the first match or null, and nothing is
 * cached.
 */
package com.obvefen.forms.client;

import com.google.gdata.data.BaseEntry;
import com.google.gdata.data.BaseFeed;
import com.google.gdata.data.Category;
import com.google.gdata.data.Link;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Shared reading of the obvefen Atom entries: their categories in the fd schemes and their
 * links in the fd relations.
 */
final class Atom {

	/** Relation of the obvefen links, e.g. http://schemas.obvefen.com/fdata/2008#submissions */
	static String rel(String name) {
		return FormsService.OBVEFEN_SCHEMA + '#' + name;
	}

	/**
	 * The scheme must be non-null, since equals is called on it; a category without a scheme never
	 * matches.
	 */
	static Category getCategory(BaseEntry<?> entry, String scheme) {
		for (Category c : entry.getCategories()) {
			if (scheme.equals(c.getScheme())) {
				return c;
			}
		}
		return null;
	}

	static String getTerm(BaseEntry<?> entry, String scheme) {
		Category c = getCategory(entry, scheme);
		return c != null ? c.getTerm() : null;
	}

	static boolean isTrue(BaseEntry<?> entry, String scheme) {
		return "true".equals(getTerm(entry, scheme));
	}

	/**
	 * Removes every category of the scheme before adding, so the entry ends with exactly one term
	 * for it even if it held duplicates; the iterator's remove keeps the loop from failing on a
	 * changed list.
	 */
	static void setTerm(BaseEntry<?> entry, String scheme, String term) {
		for (Iterator<Category> i = entry.getCategories().iterator(); i.hasNext();) {
			if (scheme.equals(i.next().getScheme())) {
				i.remove();
			}
		}
		entry.getCategories().add(new Category(scheme, term));
	}

	static Link getLink(BaseEntry<?> entry, String name) {
		for (Link l : entry.getLinks()) {
			if (Helper.match(l, rel(name), null)) {
				return l;
			}
		}
		return null;
	}

	static Link getLink(BaseEntry<?> entry, String name, Map<String, Object> params) {
		return Helper.setParameters(getLink(entry, name), params);
	}

	static List<Link> getLinks(BaseEntry<?> entry, String name, String type) {
		List<Link> links = new ArrayList<Link>();
		for (Link l : entry.getLinks()) {
			if (Helper.match(l, rel(name), type)) {
				links.add(l);
			}
		}
		return links;
	}

	/** Follows the entry's link to another feed with the entry's service. */
	static <F extends BaseFeed<?, ?>> F getFeed(BaseEntry<?> entry, String name, Class<F> feedClass)
			throws IOException, ServiceException {
		Link link = getLink(entry, name);
		// A missing link gives null rather than an error, so callers of the feed getters must
		// check for null.
		if (link == null) {
			return null;
		}
		return entry.getService().getFeed(new URL(link.getHref()), feedClass);
	}

	static URL url(URL tenantUrl, String path) {
		try {
			return new URL(tenantUrl, path);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
