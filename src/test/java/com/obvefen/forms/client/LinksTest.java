/*
 * Checks the static link, URL and id helpers of Helper and ApiHelper on hand-built entries and
 * literal strings, with no server. Links are chosen by rel and content type, where custom rels are
 * OBVEFEN_SCHEMA plus '#' and a name, and the URL helpers are compared against exact strings.
 */
package com.obvefen.forms.client;

import static org.junit.Assert.*;

import com.obvefen.forms.cli.ApiHelper;
import com.google.gdata.data.Link;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class LinksTest {

	/**
	 * Prefix for every custom rel below, e.g. R + "snapshot".
	 */
	private static final String R = FormsService.OBVEFEN_SCHEMA + "#";
	/**
	 * Marks a document link as a PDF snapshot through a parameter after the media type.
	 */
	private static final String SNAP = "application/pdf;obvefen-snapshot=true";

	@Test
	public void formTypeLinksFromEntry() throws Exception {
		FormTypeEntry e = new FormTypeEntry();
		e.getLinks().add(new Link(R + "formtype-editor", "text/html", "http://h/edit"));
		e.getLinks().add(new Link(R + "formtype", "text/html", "http://h/use"));
		// The two snapshot links differ only in type, and getFormTypeSnapshotLink must pick the
		// PDF one.
		e.getLinks().add(new Link(R + "snapshot", "image/png", "http://h/png"));
		e.getLinks().add(new Link(R + "snapshot", "application/pdf", "http://h/pdf"));
		assertEquals("http://h/use", ApiHelper.getFormTypeUseLink(e).getHref());
		assertEquals("http://h/edit", ApiHelper.getFormTypeEditLink(e).getHref());
		assertEquals("http://h/pdf", ApiHelper.getFormTypeSnapshotLink(e).getHref());
	}

	@Test
	public void submissionLinks() throws Exception {
		SubmissionEntry e = new SubmissionEntry();
		e.getLinks().add(new Link(R + "formtype-popup", "text/html", "http://h/p"));
		e.getLinks().add(new Link(R + "document", "text/xml", "http://h/xml"));
		// With true, _readonly=true is added to the popup link.
		assertEquals("http://h/p?_readonly=true", ApiHelper.getSubmissionUseLink(e, true).getHref());
		// A plain text/xml document link is no snapshot; once the SNAP link is added it is found
		// with or without application/pdf, and image/png still gives null.
		assertNull(ApiHelper.getSubmissionSnapshotLink(e));
		e.getLinks().add(new Link(R + "document", SNAP, "http://h/pdf"));
		assertEquals("http://h/pdf", ApiHelper.getSubmissionSnapshotLink(e).getHref());
		assertEquals("http://h/pdf", ApiHelper.getSubmissionSnapshotLink(e, "application/pdf").getHref());
		assertNull(ApiHelper.getSubmissionSnapshotLink(e, "image/png"));
	}

	@Test
	public void parameters() {
		Link l = new Link("r", "t", "http://h/p?a=1&b=x");
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("b", "y z");
		// setParameters replaces b, keeps a and encodes the space as '+', while the map passed in
		// stays at one entry.
		String href = Helper.setParameters(l, m).getHref();
		assertTrue(href, href.startsWith("http://h/p?") && href.contains("a=1") && href.contains("b=y+z"));
		assertFalse(href, href.contains("b=x"));
		assertEquals(1, m.size());
		assertEquals("http://h/p?k=v", Helper.setParameters(new Link("r", "t", "http://h/p"), "k", "v").getHref());
		// An empty map returns the very same Link.
		assertSame(l, Helper.setParameters(l, new HashMap<String, Object>()));

		// Nested maps are written in parentheses with quoted strings, and a null value leaves
		// nothing after '='.
		assertEquals("d=(x:'1')", Helper.getQueryParameters(
				Collections.<String, Object>singletonMap("d", Collections.singletonMap("x", "1")), false));
		assertEquals("k=", Helper.getQueryParameters(Collections.<String, Object>singletonMap("k", null), true));

		// The named parameter is removed along with any '?' left with nothing after it; when it is
		// absent the URL comes back unchanged.
		assertEquals("http://h/p", Helper.stripParameter("http://h/p?apikey=k", "apikey"));
		assertEquals("http://h/p?a=1", Helper.stripParameter("http://h/p?apikey=k&a=1", "apikey"));
		assertEquals("http://h/p", Helper.stripParameter("http://h/p", "apikey"));

		// '&' or '?' is chosen by whether the URL already has a query, and a null value appends
		// the bare key.
		assertEquals("u?x=1&k=v", Helper.appendParameter("u?x=1", "k", "v"));
		assertEquals("u?k", Helper.appendParameter("u", "k", null));

		// Strings are quoted, numbers are bare, arrays are written as !( ... !), and an empty map
		// gives null.
		assertEquals("(s:'a')", Helper.generateData(Collections.<String, Object>singletonMap("s", "a")));
		assertEquals("(n:1)", Helper.generateData(Collections.<String, Object>singletonMap("n", 1)));
		assertEquals("(a:!('x',2!))", Helper.generateData(
				Collections.<String, Object>singletonMap("a", new Object[] {"x", 2})));
		assertNull(Helper.generateData(new HashMap<String, Object>()));
	}

	@Test
	public void ids() throws Exception {
		// extractFormId reads only after /form/ and extractFlowId only after /flow/.
		assertEquals("abc", Helper.extractFormId(new URL("http://h/x/form/abc?y=1")));
		assertNull(Helper.extractFormId(new URL("http://h/x/flow/f1")));
		assertEquals("f1", Helper.extractFlowId(new URL("http://h/x/flow/f1")));

		// Both the user and u path forms are accepted; the form entry id joins instance id, app id
		// and user with '!'.
		URL user = new URL("http://h/web/tn/t/user/john/app/a1/form/i1?x=1");
		URL u = new URL("http://h/web/tn/t/u/john/app/a1/flow/i2");
		URL other = new URL("http://h/web/tn/t/api/formtype/f2");
		assertEquals("i1", Helper.getSubmissionIdFromInstance(user));
		assertEquals("i2", Helper.getSubmissionIdFromInstance(u));
		assertEquals("i1!a1!john", Helper.getFormEntryIdFromInstance(user));
		assertEquals("i2!a1!john", Helper.getFormEntryIdFromInstance(u));
		assertEquals("i2!a1!john", Helper.extractFormEntryId(u));
		// A URL with no instance segment gives null here but IllegalArgumentException from
		// extractFormEntryId.
		assertNull(Helper.getFormEntryIdFromInstance(other));
		try {
			Helper.extractFormEntryId(other);
			fail();
		} catch (IllegalArgumentException expected) {
		}

		// On user paths the id gains app and user, f1!a1!john, and the query is dropped; api paths
		// keep the bare id; a path with no formtype segment throws.
		assertEquals("f1!a1!john", Helper.extractFormTypeId("/tn/t/u/john/app/a1/formtype/f1?apikey=k"));
		assertEquals("f2", Helper.extractFormTypeId("/tn/t/api/formtype/f2"));
		try {
			Helper.extractFormTypeId("/tn/t/api/apps/x");
			fail();
		} catch (IllegalArgumentException expected) {
		}

		FormEntry f = new FormEntry();
		f.setId("i1!a1!john");
		// Only a '!'-joined id yields a submission id; a bare id gives null.
		assertEquals("i1", Helper.getSubmissionIdFromFormEntry(f));
		f.setId("i1");
		assertNull(Helper.getSubmissionIdFromFormEntry(f));
		// removeQuery keeps the host and port.
		assertEquals("http://h:8/p", Helper.removeQuery(new URL("http://h:8/p?q=1")).toString());
	}

	@Test
	public void matchAndFirstLink() {
		Link other = new Link("alternate", "application/atom+xml", "http://h/a");
		Link feed = new Link("self", "application/atom+xml;type=feed", "http://h/f");
		// Type matching ignores parameters after ';', null rel or type matches anything, and a
		// null link never matches.
		assertSame(feed, Helper.getFirstLink(Arrays.asList(other, feed), "self", "application/atom+xml"));
		assertNull(Helper.getFirstLink(Arrays.asList(other, feed), "self", "text/html"));

		Link x = new Link("r", "text/xml; charset=utf-8", "http://h/x");
		assertTrue(Helper.match(x, "r", "text/xml"));
		assertTrue(Helper.match(x, null, null));
		assertFalse(Helper.match(x, "s", null));
		assertFalse(Helper.match(x, null, "text/html"));
		assertFalse(Helper.match(null, null, null));
	}

	@Test
	public void schemaMediaSource() throws Exception {
		// The root file and the form-encoded schema name become content type parameters, with
		// validate-schema-for-form false by default; a null root and an empty name add nothing,
		// and an empty stream gives null.
		assertEquals("application/zip;rootXSDFile=a.xsd;schemaName=My+Schema;validate-schema-for-form=false",
				Helper.toSchemaMediaSource(new ByteArrayInputStream(new byte[] {1}),
						"application/zip", "a.xsd", "My Schema").getContentType());
		assertEquals("application/zip;validate-schema-for-form=true",
				Helper.toSchemaMediaSource(new ByteArrayInputStream(new byte[] {1}),
						"application/zip", null, "", true).getContentType());
		assertNull(Helper.toSchemaMediaSource(new ByteArrayInputStream(new byte[0]), "application/zip", "a.xsd", "s"));
	}

	@Test
	public void fileNames() {
		// Spaces and parentheses are dropped from the name.
		assertEquals("MyFormv2", ApiHelper.nameToFileName("My Form (v2)"));
		// Two folders with the same prefix must be distinct directories, and both are deleted
		// afterwards.
		File d = ApiHelper.createTempFolder("links-test-");
		File d2 = ApiHelper.createTempFolder("links-test-");
		try {
			assertTrue(d.isDirectory());
			assertTrue(d.getName().startsWith("links-test-"));
			assertNotEquals(d, d2);
		} finally {
			d.delete();
			d2.delete();
		}
	}
}
