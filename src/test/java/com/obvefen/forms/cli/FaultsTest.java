/*
 * Tests edge cases without a full server: paging on feeds that carry only a self link, the error
 * replies of a Tutorial whose form lookup fails, and Helper.saveInstance against a local server
 * answering 204 and against an invalid host.
 */
package com.obvefen.forms.cli;

import static org.junit.Assert.*;

import com.obvefen.forms.client.FormTypeEntry;
import com.obvefen.forms.client.FormsService;
import com.obvefen.forms.client.Helper;
import com.obvefen.forms.client.SubmissionFeed;
import com.obvefen.forms.client.SubmissionQuery;
import com.google.gdata.data.Link;
import com.google.gdata.util.ServiceException;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.Test;

public class FaultsTest {

	private static SubmissionFeed feed(String query) {
		SubmissionFeed f = new SubmissionFeed();
		// Only the self link is set, so the page helpers must derive start index and page size
		// from its query string.
		f.getLinks().add(new Link("self", "application/atom+xml", "http://h/feed" + query));
		return f;
	}

	@Test
	public void paging() throws Exception {
		SubmissionFeed f = feed("?start-index=11&max-results=25");
		// From start index 11 with 25 per page the previous start would be 11 - 25 = -14, so the
		// expected 1 shows it is clamped to the first page.
		assertEquals(1, ApiHelper.previousPage(f, new SubmissionQuery(new URL("http://h/feed"))).getStartIndex());
		assertEquals(1, ApiHelper.getCurrentPage(feed("")));
		// Start index 3 with one result per page is page 3; a link with no query counts as page 1.
		assertEquals(3, ApiHelper.getCurrentPage(feed("?start-index=3&max-results=1")));
	}

	@Test
	public void tutorialErrorReplies() {
		Tutorial t = new Tutorial("http", "localhost", 1, "t", "u", "p", "f", null, null) {
			@Override
			protected FormTypeEntry getContactForm(String id) throws IOException {
				throw new IOException("boom");
			}
		};
		assertTrue(t.delete(1).startsWith("Could not delete the contact #1"));
		assertTrue(t.viewXml(1).startsWith("Could not view XML for the contact #1"));
	}

	@Test
	public void failingSaveThrowsServiceException() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// not 200, and a 204 has no body at all, so httpclient reads it as null
		server.createContext("/", x -> {
			x.sendResponseHeaders(204, -1);
			x.close();
		});
		server.start();
		try {
			int port = server.getAddress().getPort();
			FormsService s = new FormsService("localhost", port);
			try {
				Helper.saveInstance(s, new URL("http://localhost:" + port + "/obvefen/web/tn/t/user/u/app/a/form/i1"));
				fail();
			} catch (ServiceException expected) {
			}
			try {
				// A space in the host makes the request fail before reaching any server, which
				// must still surface as a ServiceException.
				Helper.saveInstance(s, new URL("http://bad host/x/form/i1"));
				fail();
			} catch (ServiceException expected) {
			}
		} finally {
			server.stop(0);
		}
	}
}
