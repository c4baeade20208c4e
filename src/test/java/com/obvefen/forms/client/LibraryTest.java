/*
 * Exercises the forms client library from a caller's side against a StandIn server, covering
 * sign-in and sign-out, feed browsing, paging, application and schema management, form and flow
 * instances, scripts, session hand-over, HTTPS and the version banner. The @Before method starts a
 * fresh StandIn and signs in as its admin, and the @After method stops that server, so no data
 * carries over between tests. FormsService does the sign-in and feed calls, Helper the URL-level
 * instance operations, and ApiHelper the lookups, printing and uploads. travel() uploads the
 * TRAVEL archive for tests that need a flow or a choice control. Most tests write through one of
 * these entry points and read the result back through another.
 */
package com.obvefen.forms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvefen.forms.StandIn;
import com.obvefen.forms.cli.ApiHelper;
import com.obvefen.forms.client.util.AutoLoginUserInfo;
import com.obvefen.forms.client.util.OAuthCredential;
import com.obvefen.forms.stub.Store;
import com.obvefen.forms.stub.StubServer;
import com.google.gdata.data.Category;
import com.google.gdata.data.Link;
import com.google.gdata.data.media.MediaSource;
import com.google.gdata.data.media.MediaStreamSource;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.ServiceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataSource;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The client library from a caller's code, against the stand-in.
 */
public class LibraryTest {

	/** A travel application with a flow of two activities and a form with a choice. */
	private static final String TRAVEL = "{'id':'travel','name':'Travel','formtypes':["
			+ "{'id':'trip','name':'Trip','kind':'FLOW','activities':['Ask','Approve'],'controls':[{'name':'to','key':true},{'name':'go','type':'button'}]},"
			+ "{'id':'note','name':'Note','controls':[{'name':'text','key':true,'type':'choice','display':'radio','required':true,"
			+ "'options':[{'value':'a','label':'Alpha'}]}]}]}";

	/**
	 * Both fields are replaced before each test by signIn.
	 */
	private StandIn standIn;
	private FormsService fs;

	@Before
	public void signIn() throws Exception {
		standIn = new StandIn();
		fs = standIn.signIn();
	}

	@After
	public void stop() {
		// Only the server is stopped; tests that must see a signed-out client call logout or close
		// themselves.
		standIn.server.stop();
	}

	private ApplicationEntry travel() throws Exception {
		// Zips TRAVEL as application.json and uploads it to the admin's application feed with the
		// same two flags used by every upload in this class.
		return fs.getUserEntry().getApplicationFeed()
				.uploadApplication(new ByteArrayInputStream(Store.zip("application.json", TRAVEL)), true, false);
	}

	@Test
	public void signsInAsUsersAndOut() throws Exception {
		Map<String, String> custom = Collections.singletonMap("autoLogin", "true");
		FormsService jane = new FormsService("localhost", standIn.server.getPort());
		// loginAs gets user id jane, the admin account, role manager, names, e-mail, a custom map
		// and an OAuth credential; the assertions check that these reach the returned info and
		// jane's user entry.
		AutoLoginUserInfo info = jane.loginAs("jane", "admin@doe.com", "secret", false, Arrays.asList("manager"), "Jane",
				"Roe", "jane@roe.org", custom, new OAuthCredential("token", new Date(), "refresh", "http://localhost/token",
						"client-1", "s3cret", "localhost", 80, "realm", "https"));
		assertEquals("jane", info.userId);
		assertEquals("doe.com", info.tenantId);
		assertNotNull(info.apiKey);
		assertNotNull(jane.getCsrfToken());
		UserEntry user = jane.getUserEntry();
		assertEquals("Jane Roe", ApiHelper.getName(user));
		assertEquals("jane@roe.org", ApiHelper.getDescription(user));
		// Roles and credentials show up as categories in the OBVEFEN_SCHEMA namespace, and the
		// credential's category is named by its client id.
		assertTrue(user.getCategories().contains(new Category(FormsService.OBVEFEN_SCHEMA + "#role", "manager")));
		assertTrue(user.getCategories().contains(new Category(FormsService.OBVEFEN_SCHEMA + "#credential", "client-1")));
		// the session cookie and the CSRF token reach HttpClient
		FormTypeEntry contacts = StandIn.contacts(jane);
		assertTrue(Helper.getInstanceState(jane, contacts.createFormInstance(null, null)).contains("firstname"));

		// A second service on the context URL with the container token factory, given jane's
		// apiKey as its user token, signs jane in again for the tenant; passing Janet changes the
		// stored first name, which the admin then sees.
		FormsService container = new FormsService(new URL(standIn.url() + FormsService.DEFAULT_CONTEXT_PATH), null,
				FormsService.CONTAINER_AUTH_TOKEN_FACTORY);
		container.setUserToken(info.apiKey);
		AutoLoginUserInfo handedOn = container.loginAs("doe.com", null, "Janet", null, null, null);
		assertEquals("jane", handedOn.userId);
		assertEquals("Janet Roe", ApiHelper.getName(ApiHelper.getEntry(fs, UserEntry.class, "jane")));

		// After logout the same service must fail on its next call; any ServiceException is
		// accepted.
		jane.logout();
		try {
			Helper.getInstanceState(jane, contacts.createFormInstance(null, null));
			fail("signed out");
		} catch (ServiceException expected) {
			// the session is gone
		}
		fs.close();
		try {
			// A fresh service with the admin account and a wrong password must be refused with
			// AuthenticationException.
			new FormsService("localhost", standIn.server.getPort()).login("admin@doe.com", "wrong");
			fail("wrong password");
		} catch (AuthenticationException expected) {
			// refused
		}
	}

	@Test
	public void browsesFeedsAndEntries() throws Exception {
		// After travel() the admin has one application, holding the Trip flow and the Note form.
		ApplicationEntry app = travel();
		assertEquals(1, fs.getTenantFeed().getEntries().size());
		assertEquals("doe.com", fs.getTenantEntry().getId());
		assertEquals("admin", ApiHelper.getUserEntry(fs).getId());
		assertNotNull(Helper.findEntry(fs.getUserFeed(), "admin"));
		// findByIndex counts from 1, so index 1 is Travel, the only application, and index 2 gives
		// null.
		assertEquals("Travel", ApiHelper.getName(ApiHelper.findByIndex(ApiHelper.getApplicationFeed(fs, null), 1)));
		assertNull(ApiHelper.findByIndex(ApiHelper.getApplicationFeed(fs, fs.getUserEntry()), 2));
		// A null kind returns both form types, while FLOW or FORM narrows the feed to one.
		assertEquals(2, ApiHelper.getFormTypeFeed(fs, null, null).getEntries().size());
		assertEquals("FLOW", ApiHelper.getFormTypeFeed(fs, null, "FLOW").getEntries().get(0).getKind());
		assertEquals("Trip", ApiHelper.getName(ApiHelper.getFormTypeFeed(fs, app, "FLOW").getEntries().get(0)));
		FormTypeFeed forms = ApiHelper.getFormTypeFeed(fs, app, "FORM");
		FormTypeEntry note = Helper.findEntryByTitle(forms, "Note");
		// Form type ids join type id, application id and owner with '!', here note!travel!admin.
		assertEquals(note.getId(), ApiHelper.findById(forms, "note!travel!admin").getId());
		assertEquals(note.getId(), ApiHelper.getFormTypeByName(fs, "Note").getId());
		assertNull(ApiHelper.getEntry(fs, FormTypeEntry.class, "missing!travel!admin"));
		// print produces fixed-width tables, and these checks depend on exact spacing, so changing
		// column widths breaks them.
		assertTrue(ApiHelper.print(note).contains("                     | text                text"));
		assertTrue(ApiHelper.print(forms).contains("| FORM   | false    | PRIVATE         | Note"));

		// The first control of Note is text; its only option prints as label then value in
		// parentheses.
		ControlTypeEntry text = ApiHelper.getFormTypeControls(note).getEntries().get(0);
		assertTrue(ApiHelper.print(text).contains("| Alpha (a)"));
		assertTrue(ApiHelper.print(ApiHelper.getFormTypeControls(note)).contains("| choice             | radio"));
		// The document type is named by a namespace built from application id and form type id,
		// followed by #form.
		assertEquals("http://schemas.obvefen.com/forms/travel/note#form",
				ApiHelper.getName(ApiHelper.getFormTypeDocTypeFeed(note).getEntries().get(0)));

		Map<String, Object> data = new HashMap<String, Object>();
		data.put("text", "hello");
		// createFormInstance fills text from the map, and submitFormInstance submits it, leaving
		// one SUBMITTED entry.
		ApiHelper.submitFormInstance(fs, ApiHelper.createFormInstance(fs, note, data, null));
		SubmissionEntry submission = ApiHelper.getSubmissionFeed(fs, null).getEntries().get(0);
		assertEquals("SUBMITTED", submission.getState());
		assertTrue(ApiHelper.print(submission).contains("                     | text                text                hello"));
		assertEquals(1, ApiHelper.getFormTypeSubmissions(note).getEntries().size());
		FormTypeEntry trip = ApiHelper.getFormTypeFeed(fs, app, "FLOW").getEntries().get(0);
		// Creating a Trip instance without going further leaves a PENDING task for its first
		// activity, printed as Trip - Ask.
		trip.createFormInstance(null, null);
		TaskFeed tasks = ApiHelper.getTaskFeed(fs);
		assertEquals("PENDING", tasks.getEntries().get(0).getState());
		assertTrue(ApiHelper.print(tasks).contains("| FLOW   | PENDING    | Trip - Ask"));
	}

	@Test
	public void pagesThroughSubmissions() throws Exception {
		FormTypeEntry contacts = StandIn.contacts(fs);
		// Three contacts give a first page of 2 and a second page of 1 at max-results 2.
		for (String name : new String[] { "A", "B", "C" }) {
			StandIn.contact(fs, contacts, name, name, "", true);
		}
		URL feedUrl = new URL(contacts.getSubmissionFeedLink().getHref());
		SubmissionQuery query = new SubmissionQuery(feedUrl);
		query.setMaxResults(2);
		SubmissionFeed first = fs.getFeed(query, SubmissionFeed.class);
		// The start index is 1-based, so the first page starts at 1 and is page 1.
		assertEquals(1, ApiHelper.getStartIndex(first));
		assertEquals(2, ApiHelper.getMaxResults(first));
		assertEquals(1, ApiHelper.getCurrentPage(first));
		// previous on the first page and next on the last return null rather than an empty feed.
		assertNull(ApiHelper.previous(fs, first, SubmissionFeed.class));
		SubmissionFeed second = ApiHelper.next(fs, first, SubmissionFeed.class);
		assertEquals(2, ApiHelper.getCurrentPage(second));
		assertEquals(1, second.getEntries().size());
		assertNull(ApiHelper.next(fs, second, SubmissionFeed.class));
		assertEquals(1, ApiHelper.getCurrentPage(ApiHelper.previous(fs, second, SubmissionFeed.class)));
		// nextPage adds max-results to the start index: 1 + 2 = 3.
		assertEquals(3, ApiHelper.nextPage(first, query).getStartIndex());
		assertEquals(second.getEntries().get(0).getId(), first.getNext().getEntries().get(0).getId());
		// The line counts pin ApiHelper.print's layout for a two-entry page: 5 lines by default
		// and 4 with the extra argument 2.
		assertEquals(5, ApiHelper.print(first).split("\n").length);
		assertEquals(4, ApiHelper.print(first, 2).split("\n").length);
	}

	@Test
	public void managesApplicationsFormTypesAndSchemas() throws Exception {
		ApplicationFeed apps = ApiHelper.getApplicationFeed(fs, fs.getUserEntry());
		// An application made from a name and a description alone gets a form type the same way.
		ApplicationEntry empty = ApiHelper.createApplicationEntry(fs, apps, "Empty", "nothing yet");
		FormTypeEntry blank = ApiHelper.createFormTypeEntry(fs, empty.getFormTypeFeed(), "Blank", "a blank form");
		assertEquals("Blank", ApiHelper.getName(empty.getFormTypeFeed().getEntries().get(0)));

		ApplicationEntry app = travel();
		ByteArrayOutputStream formType = new ByteArrayOutputStream();
		// Note is downloaded into memory and uploaded into Empty, where its id becomes note!
		// followed by Empty's id.
		ApiHelper.downloadFormType(fs, ApiHelper.getFormTypeByName(fs, "Note"), formType);
		FormTypeEntry copy = ApiHelper.uploadNewFormType(fs, empty.getFormTypeFeed(), new ByteArrayInputStream(formType.toByteArray()));
		assertEquals("note!" + empty.getId(), copy.getId());
		// setReadonly returns the updated entry; replacing the form type from the same bytes
		// leaves it not read-only.
		assertTrue(ApiHelper.setReadonly(copy, true).isReadOnly());
		FormTypeEntry replaced = Helper.replaceFormType(fs, empty, copy.getId(), new ByteArrayInputStream(formType.toByteArray()));
		assertFalse(replaced.isReadOnly());
		// deleteEntryByTitle and deleteEntry both return the removed entry, so their ids can be
		// compared; Empty ends with no form types.
		assertEquals(blank.getId(), Helper.deleteEntryByTitle(empty.getFormTypeFeed(), "Blank").getId());
		assertEquals(replaced.getId(), Helper.deleteEntry(empty.getFormTypeFeed(), replaced.getId()).getId());
		assertEquals(0, empty.getFormTypeFeed().getEntries().size());

		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		// Travel is downloaded, deleted and re-uploaded from the archive; its form and flow feeds
		// together must again hold two types.
		ApiHelper.downloadApplication(fs, app, archive);
		app.delete();
		ApplicationEntry again = apps.uploadApplication(new ByteArrayInputStream(archive.toByteArray()), true, false);
		assertEquals(2, again.getFormTypeFeed().getEntries().size() + again.getFlowTypeFeed().getEntries().size());

		// targetNamespace becomes the schema's namespace, and the two top-level elements become
		// two document types.
		String xsd = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:po'>"
				+ "<xs:element name='order'/><xs:element name='item'/></xs:schema>";
		SchemaEntry schema = ApiHelper.uploadNewSchema(fs, ApiHelper.getSchemaFeed(fs, again),
				new ByteArrayInputStream(Store.zip("po.xsd", xsd)));
		assertEquals("urn:po", ApiHelper.getNameSpace(schema));
		assertEquals(2, schema.getDocumentTypeFeed().getEntries().size());
		// A second schema that declares only a simple type is uploaded as well; the printed feed
		// is then checked only for urn:po.
		ApiHelper.uploadNewSchema(fs, ApiHelper.getSchemaFeed(fs, again), new ByteArrayInputStream(Store.zip("types.xsd",
				"<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:t'><xs:simpleType name='t'/></xs:schema>")));
		assertTrue(ApiHelper.print(ApiHelper.getSchemaFeed(fs, again)).contains("| urn:po"));
		// With a root file and a schema name, inserting into the schema feed with no application
		// gives an entry named Orders.
		MediaSource named = Helper.toSchemaMediaSource(new ByteArrayInputStream(Store.zip("po.xsd", xsd)),
				"application/zip", "po.xsd", "Orders");
		assertEquals("Orders", ApiHelper.getName(ApiHelper.getSchemaFeed(fs, null).insert(named)));
		// The application feed URL for an owner is the tenant API apps path with ownerId as a
		// query parameter.
		assertEquals(new URL(standIn.url() + "/obvefen/web/tn/doe.com/api/apps?ownerId=admin"),
				Helper.getApplicationFeedURL(fs, "admin"));
	}

	@Test
	public void drivesFormAndFlowInstances() throws Exception {
		FormTypeEntry contacts = StandIn.contacts(fs);
		// The XML becomes the instance's only media part, so the rendered form shows Xavier.
		MediaStreamSource xml = new MediaStreamSource(new ByteArrayInputStream(
				"<contact><firstname>Xavier</firstname></contact>".getBytes("UTF-8")), "text/xml");
		xml.setName("contactxml");
		URL form = contacts.createFormInstance(null, Collections.<MediaSource> singletonList(xml));
		assertTrue(Helper.getInstanceXHTML(fs, form).contains("value=\"Xavier\""));
		// The FormEntry id is derived from the instance URL; its controls are then found by name,
		// by name and index, and by id.
		FormEntry entry = fs.getEntry(fs.getEntryURL(FormEntry.class, Helper.getFormEntryIdFromInstance(form)), FormEntry.class);
		// Two values for lastname appear in the state joined by a comma, Ray,Jr.
		Helper.updateControlValues(fs, Helper.findControlEntry(entry, "lastname").getEditLink(), "Ray", "Jr");
		Helper.updateControlState(fs, Helper.findControlEntry(entry, "phone", 0).getEditLink(), "{\"value\":\"555\"}");
		assertTrue(Helper.clickControl(fs, Helper.findControlEntryById(entry, "company").getEditLink()).contains("\"clicked\":true"));
		// "flow" only in the query: still a form's state
		assertTrue(Helper.getInstanceState(fs, new URL(form + "?from=workflow")).contains("\"value\":\"Ray,Jr\""));
		// saveInstance returns null and leaves the submission SAVED; submitInstance then returns a
		// reply whose printed parts include XML and PDF.
		assertNull(Helper.saveInstance(fs, form));
		assertEquals("SAVED", contacts.getSubmissionFeed().getEntries().get(0).getState());
		DataSource reply = Helper.submitInstance(fs, form);
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		Helper.printDataSource(reply, new PrintStream(printed, true));
		assertTrue(printed.toString().contains("ContentType=text/xml"));
		assertTrue(printed.toString().contains("ContentType=application/pdf"));
		SubmissionEntry contact = contacts.getSubmissionFeed().getEntries().get(0);
		assertEquals("SUBMITTED", contact.getState());

		// Reopening the submitted contact with _readonly false gives an editable instance;
		// submitEditingInstance with true writes Xena onto the same submission's first key.
		URL edit = Helper.createFormInstance(fs, contact.getFormTypeLink(Collections.<String, Object> singletonMap("_readonly", false)), null, null, false);
		Helper.updateControlValue(fs, edit, "firstname", "Xena");
		Helper.submitEditingInstance(fs, edit, true);
		assertEquals("Xena", contacts.getSubmissionFeed().getEntries().get(0).getKeys().get(0).getValue());

		// An instance created with the last flag true is cancelled, and reading its state must
		// then throw.
		URL embedded = Helper.createFormInstance(fs, contacts.getFormTypeLink(null), null, null, true);
		ApiHelper.cancelFormInstance(fs, embedded);
		try {
			Helper.getInstanceState(fs, embedded);
			fail("cancelled");
		} catch (RuntimeException expected) {
			// the instance is gone
		}

		FormTypeEntry trip = ApiHelper.getFormTypeFeed(fs, travel(), "FLOW").getEntries().get(0);
		URL flow = trip.createFormInstance(null, null);
		// A quote, an ampersand and a plus sign must survive encoding, as the final key check
		// shows.
		Helper.updateControlValue(fs, flow, "to", "O'Brien & +1");
		// next moves Ask to Approve and previous moves back; two more calls to next finish the
		// flow, leaving no tasks.
		Helper.nextActivity(fs, flow);
		assertTrue(Helper.getInstanceState(fs, flow).contains("\"activity\":\"Approve\""));
		Helper.previousActivity(fs, flow);
		assertTrue(Helper.getInstanceState(fs, flow).contains("\"activity\":\"Ask\""));
		Helper.nextActivity(fs, flow);
		Helper.nextActivity(fs, flow);
		assertEquals(0, ApiHelper.getTaskFeed(fs).getEntries().size());
		assertEquals("O'Brien & +1", trip.getSubmissionFeed().getEntries().get(0).getKeys().get(0).getValue());

		// a form of an application whose id holds "flow", made with no field values
		FormTypeEntry memo = ApiHelper.getFormTypeFeed(fs, fs.getUserEntry().getApplicationFeed().uploadApplication(new ByteArrayInputStream(
				Store.zip("application.json", "{'id':'flowers','name':'Flowers','formtypes':[{'id':'memo','name':'Memo','controls':[{'name':'text'}]}]}")),
				true, false), "FORM").getEntries().get(0);
		// An empty map, not null, creates the instance with no field values; update, state and
		// save must still treat it as a form and end with a SAVED submission.
		URL note = ApiHelper.createFormInstance(fs, memo, new HashMap<String, Object>(), null);
		Helper.updateControlValue(fs, note, "text", "hi");
		assertTrue(Helper.getInstanceState(fs, note).contains("\"value\":\"hi\""));
		Helper.saveInstance(fs, note);
		assertEquals("SAVED", memo.getSubmissionFeed().getEntries().get(0).getState());
	}

	@Test
	public void updatesScriptsAndUploadsUsers() throws Exception {
		ApplicationEntry app = travel();
		// The script link is found among the application's Atom links by rel script; the bytes
		// read back must match, and after deleteScript a read must fail.
		Link script = Atom.getLink(app, "script");
		Helper.updateScript(fs, script, new ByteArrayInputStream("var x = 1;".getBytes("UTF-8")));
		assertEquals("var x = 1;", new String(org.apache.commons.io.IOUtils.toByteArray(fs.getMedia(script.getHref()).getInputStream()), "UTF-8"));
		Helper.deleteScript(fs, script);
		try {
			fs.getMedia(script.getHref());
			fail("deleted");
		} catch (ServiceException expected) {
			// no script
		}
		// The CSV header names the columns, so row max becomes user Max Moe.
		Helper.uploadUsersCsv(fs, Atom.getLink(fs.getTenantEntry(), "userscsv"),
				new ByteArrayInputStream("username,firstname,lastname,email\nmax,Max,Moe,max@x.org\n".getBytes("UTF-8")), null);
		assertEquals("Max Moe", ApiHelper.getName(Helper.findEntry(fs.getUserFeed(), "max")));
	}

	@Test
	public void handsOverASignedInSession() throws Exception {
		FormTypeEntry contacts = StandIn.contacts(fs);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(out);
		// writeExternal writes the signed-in service to a stream; a new FormsService filled by
		// readExternal reaches the same account and can create instances.
		fs.writeExternal(oos);
		oos.close();
		FormsService restored = new FormsService();
		restored.readExternal(new ObjectInputStream(new ByteArrayInputStream(out.toByteArray())));
		assertEquals("admin", restored.getUserEntry().getId());
		URL form = Helper.createFormInstance(restored, contacts.getFormTypeLink(null), null, null, false);
		assertTrue(Helper.getInstanceState(restored, form).contains("firstname"));
		// with the first session ended, the restored one signs in again with the same credentials
		fs.logout();
		assertEquals("admin", restored.getUserEntry().getId());
	}

	@Test
	public void acceptsASelfSignedCertificateWhenAsked() throws Exception {
		// A unique PKCS12 file in the temp folder; keytool writes a one-day self-signed RSA key
		// for CN=localhost into it and must exit with 0.
		File keystore = new File(System.getProperty("java.io.tmpdir"), "stand-in-" + System.nanoTime() + ".p12");
		keystore.deleteOnExit();
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
				"stand-in", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "1", "-storetype", "PKCS12",
				"-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start().waitFor());
		// Port 0 is passed, and the port actually used is read back with getPort.
		StubServer https = new StubServer(0, StandIn.TENANT, StandIn.ADMIN, StandIn.PASSWORD, keystore.getPath(), "changeit");
		try {
			// the GData calls (HttpsURLConnection) trust the key store; HttpClient is left to the property
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new FileInputStream(keystore), "changeit".toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(null, tmf.getTrustManagers(), null);
			// setDefaultSSLSocketFactory is JVM-wide, so every later HttpsURLConnection in this
			// JVM also trusts this key store.
			HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
			// With the property true, creating an instance must succeed on the HTTPS port; with
			// false it must throw ServiceException, and reaching assertTrue(accept) in that case
			// fails the test.
			for (boolean accept : new boolean[] { true, false }) {
				Properties props = new Properties();
				props.setProperty(FormsService.ACCEPT_SELF_SIGNED_CERT_PROPPERTY, String.valueOf(accept));
				FormsService secure = new FormsService("https", "localhost", https.getPort(), props);
				secure.login("admin@doe.com", "secret");
				try {
					URL form = StandIn.contacts(secure).createFormInstance(null, null);
					assertTrue(accept);
					assertEquals(https.getPort(), form.getPort());
					assertTrue(Helper.getInstanceState(secure, form).contains("firstname"));
				} catch (ServiceException refused) {
					assertFalse(accept);
				}
			}
		} finally {
			https.stop();
		}
	}

	@Test
	public void printsTheImplementationTitle() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			// main prints the implementation title, which must equal getImplementationTitle and
			// begin with the product prefix.
			FormsService.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertEquals(FormsService.getImplementationTitle(), out.toString().trim());
		assertTrue(out.toString().startsWith("Obvefen/formsAPI ("));
	}
}
