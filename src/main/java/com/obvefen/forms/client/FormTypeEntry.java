package com.obvefen.forms.client;

import com.obvefen.forms.client.ext.Key;
import com.google.gdata.data.ExtensionProfile;
import com.google.gdata.data.Link;
import com.google.gdata.data.media.MediaEntry;
import com.google.gdata.data.media.MediaSource;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * A form or flow type; its content is the form type archive.
 */
public class FormTypeEntry extends MediaEntry<FormTypeEntry> {

	public static URL getEntryURL(URL tenantUrl, String id) {
		// The path is singular formtype here, matching FormTypeFeed.getFeedURL.
		return Atom.url(tenantUrl, "api/formtype/" + id);
	}

	@Override
	public void declareExtensions(ExtensionProfile extProfile) {
		super.declareExtensions(extProfile);
		// Without this declaration the fd:key elements are not read as Key, and getKeys cannot
		// return them.
		extProfile.declare(FormTypeEntry.class, Key.getDefaultDescription());
	}

	/** FORM or FLOW */
	public String getKind() {
		// Null when the entry carries no kind category.
		return Atom.getTerm(this, FormsService.OBVEFEN_KIND_SCHEME);
	}

	public boolean isReadOnly() {
		return Atom.isTrue(this, Atom.rel("readonly"));
	}

	public void setReadOnly(boolean readOnly) {
		// Replaces any earlier readonly category, so the entry keeps exactly one, with the term
		// true or false.
		Atom.setTerm(this, Atom.rel("readonly"), String.valueOf(readOnly));
	}

	public String getVisibility() {
		return Atom.getTerm(this, Atom.rel("visibility"));
	}

	/** The key fields of the form type. */
	public List<Key> getKeys() {
		return getRepeatingExtension(Key.class);
	}

	public Link getSubmissionFeedLink() {
		// Null when the entry has no submissions link.
		return Atom.getLink(this, "submissions");
	}

	public SubmissionFeed getSubmissionFeed() throws IOException, ServiceException {
		return Atom.getFeed(this, "submissions", SubmissionFeed.class);
	}

	public DocumentTypeFeed getDocumentTypeFeed() throws IOException, ServiceException {
		return Atom.getFeed(this, "documenttypes", DocumentTypeFeed.class);
	}

	public ControlTypeFeed getControlTypeFeed() throws IOException, ServiceException {
		return Atom.getFeed(this, "controltypes", ControlTypeFeed.class);
	}

	/** The link that opens a new instance of the form, with the given parameters. */
	public Link getFormTypeLink(Map<String, Object> params) {
		return Atom.getLink(this, "formtype", params);
	}

	/** The link that opens a new instance of the form in a popup, with the given parameters. */
	public Link getFormTypePopupLink(Map<String, Object> params) {
		return Atom.getLink(this, "formtype-popup", params);
	}

	/** The link that opens the form type in the designer, with the given parameters. */
	public Link getFormTypeEditorLink(Map<String, Object> params) {
		return Atom.getLink(this, "formtype-editor", params);
	}

	/** The link to the XML schema of the form. */
	public Link getFormTypeSchemaLink() {
		return Atom.getLink(this, "schema");
	}

	/** The link to a snapshot of the empty form in the given content type, e.g. application/pdf. */
	public Link getSnapshotLink(String contentType) {
		List<Link> links = Atom.getLinks(this, "snapshot", contentType);
		// Several snapshot links may match; the first one of that type wins; null when none.
		return links.isEmpty() ? null : links.get(0);
	}

	/**
	 * Creates an instance of the form through its form type link.
	 * @param params the link parameters; "_data" holds the initial values of the controls
	 * @param documents documents that initialize the instance
	 * @return the URL of the new instance
	 */
	public URL createFormInstance(Map<String, Object> params, List<MediaSource> documents) throws ServiceException {
		// Always uses the plain formtype link, not the popup one.
		return Helper.createFormInstance(getService(), Atom.getLink(this, "formtype"), params, documents, false);
	}
}
