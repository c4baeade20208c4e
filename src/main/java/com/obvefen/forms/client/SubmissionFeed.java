package com.obvefen.forms.client;

import com.google.gdata.data.BaseFeed;
import com.google.gdata.data.Link;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.URL;

/**
 * The submissions of a form type or of the signed-in user.
 */
public class SubmissionFeed extends BaseFeed<SubmissionFeed, SubmissionEntry> {

	public SubmissionFeed() {
		// Registers SubmissionEntry so the parser builds each entry as that class.
		super(SubmissionEntry.class);
	}

	public static URL getFeedURL(URL tenantUrl) {
		return Atom.url(tenantUrl, "api/submissions");
	}

	/** The next page of the feed, or null on the last page. */
	public SubmissionFeed getNext() throws ServiceException {
		Link next = getNextLink();
		// The last page carries no next link.
		if (next == null) {
			return null;
		}
		try {
			// Uses the feed's own service; an IOException is wrapped so callers handle only
			// ServiceException.
			return getService().getFeed(new URL(next.getHref()), SubmissionFeed.class);
		} catch (IOException e) {
			throw new ServiceException("Could not get the next page: " + next.getHref(), e);
		}
	}
}
