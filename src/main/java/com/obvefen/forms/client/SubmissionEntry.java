package com.obvefen.forms.client;

import com.obvefen.forms.client.ext.Key;
import com.google.gdata.data.BaseEntry;
import com.google.gdata.data.Category;
import com.google.gdata.data.ExtensionProfile;
import com.google.gdata.data.Link;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * A submission (saved or submitted instance) of a form or flow type.
 */
public class SubmissionEntry extends BaseEntry<SubmissionEntry> {

	/**
	 * One category carries both facts: its term says whether there is an error, its label
	 * describes it.
	 */
	private static final String ERROR_SCHEME = Atom.rel("error");

	public static URL getEntryURL(URL tenantUrl, String id) {
		return Atom.url(tenantUrl, "api/submissions/" + id);
	}

	@Override
	public void declareExtensions(ExtensionProfile extProfile) {
		super.declareExtensions(extProfile);
		// Without this declaration the fd:key elements are not read as Key.
		extProfile.declare(SubmissionEntry.class, Key.getDefaultDescription());
	}

	/** FORM or FLOW */
	public String getKind() {
		return Atom.getTerm(this, FormsService.OBVEFEN_KIND_SCHEME);
	}

	/** SAVED, PENDING or SUBMITTED */
	public String getState() {
		return Atom.getTerm(this, FormsService.OBVEFEN_STATE_SCHEME);
	}

	public boolean isError() {
		// Only the term true counts as an error.
		return Atom.isTrue(this, ERROR_SCHEME);
	}

	public String getErrorDescription() {
		Category c = Atom.getCategory(this, ERROR_SCHEME);
		// The label is returned even when the term is not true.
		return c != null ? c.getLabel() : null;
	}

	/** The key fields of the submission and their values. */
	public List<Key> getKeys() {
		return getRepeatingExtension(Key.class);
	}

	/** The documents of the submission: its data (XML) and its snapshot. */
	public List<Link> getDocumentLinks() {
		// A null content type passes no type, so every document link is returned.
		return getDocumentLinks(null);
	}

	public List<Link> getDocumentLinks(String contentType) {
		return Atom.getLinks(this, "document", contentType);
	}

	/** The link that opens the submission in its form, with the given parameters (e.g. _readonly). */
	public Link getFormTypeLink(Map<String, Object> params) {
		return Atom.getLink(this, "formtype", params);
	}

	public Link getFormTypePopupLink(Map<String, Object> params) {
		return Atom.getLink(this, "formtype-popup", params);
	}
}
