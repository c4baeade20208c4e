package com.obvefen.forms.client;

import com.google.gdata.data.BaseEntry;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.URL;

/**
 * A form or flow instance; its id is &lt;instance&gt;!&lt;app&gt;!&lt;user&gt;.
 */
public class FormEntry extends BaseEntry<FormEntry> {

	/**
	 * The id goes into the path as given, its ! separators unescaped.
	 */
	public static URL getEntryURL(URL tenantUrl, String id) {
		return Atom.url(tenantUrl, "api/forms/" + id);
	}

	/** The controls of the instance. */
	public ControlFeed getControlFeed() throws IOException, ServiceException {
		// Null when the instance has no controls link.
		return Atom.getFeed(this, "controls", ControlFeed.class);
	}
}
