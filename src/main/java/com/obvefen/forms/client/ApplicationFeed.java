package com.obvefen.forms.client;

import com.google.gdata.data.media.MediaFeed;
import com.google.gdata.data.media.MediaStreamSource;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The applications; an application archive (zip) is uploaded with
 * {@link #uploadApplication(InputStream, boolean, boolean)}.
 */
public class ApplicationFeed extends MediaFeed<ApplicationFeed, ApplicationEntry> {

	/**
	 * Registers ApplicationEntry so the parser builds each entry of the feed as that class.
	 */
	public ApplicationFeed() {
		super(ApplicationEntry.class);
	}

	public static URL getFeedURL(URL tenantUrl) {
		return Atom.url(tenantUrl, "api/apps");
	}

	/**
	 * Uploads an application archive.
	 * @param zip the application archive
	 * @param override replace an application of the same id
	 * @param validateSchemaForForm validate the form types against their schemas
	 * @return the uploaded application
	 */
	public ApplicationEntry uploadApplication(InputStream zip, boolean override, boolean validateSchemaForForm)
			throws IOException, ServiceException {
		// The flags travel as media type parameters, e.g.
		// application/zip;override=true;validate-schema-for-form=false, so the server reads them
		// from the content type.
		return insert(new MediaStreamSource(zip, "application/zip;override=" + override
				+ ";validate-schema-for-form=" + validateSchemaForForm));
	}
}
