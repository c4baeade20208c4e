/*
 * Runs the Contacts tutorial command-line program end to end against a StandIn server, either in
 * this JVM or as a child JVM. In-process runs go through shell, which swaps System.in for a pipe
 * fed by a typist thread and System.out for a byte buffer, runs Tutorial.main, then restores both
 * streams. Child runs go through run, which only checks the exit code and returns the printed
 * text. The browser test counts the .page files in the BROWSER_DIR folder and expects one new file
 * for each command that opens a page. It then reads those files in sorted name order against the
 * commands that opened them.
 */
package com.obvefen.forms.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvefen.forms.StandIn;
import com.obvefen.forms.client.FormTypeEntry;
import com.obvefen.forms.client.FormsService;
import com.obvefen.forms.stub.Store;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * The Contacts tutorial against the stand-in server, as a user runs it.
 */
public class TutorialTest {

	/**
	 * JUnit 4 builds a new instance for each test method, so each test gets its own StandIn.
	 */
	private final StandIn standIn;
	/**
	 * BROWSER_DIR must be set in the environment: new File(null) throws NullPointerException,
	 * which would fail construction of every test.
	 */
	private final File browserDir = new File(System.getenv("BROWSER_DIR"));

	public TutorialTest() throws Exception {
		standIn = new StandIn();
	}

	/**
	 * Puts the server URL, tenant, user and password options that every run needs in front of the
	 * extra options, in that order; with no extras the result is the eight common arguments.
	 */
	private String[] args(String... more) {
		String[] args = { "-s", standIn.url(), "-t", StandIn.TENANT, "-u", StandIn.ADMIN, "-p", StandIn.PASSWORD };
		// copyOf pads the tail with nulls, which arraycopy then overwrites with the extras, so
		// args("-a", path) yields ten elements.
		String[] all = Arrays.copyOf(args, args.length + more.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		return all;
	}

	/**
	 * The tests index this array by position, assuming that sorted name order is the order in
	 * which pages were written; listFiles returns null when the folder is missing or unreadable,
	 * and that becomes an empty array so counts start at zero.
	 */
	private File[] pages() {
		File[] pages = browserDir.listFiles((dir, name) -> name.endsWith(".page"));
		if (pages == null) {
			return new File[0];
		}
		Arrays.sort(pages);
		return pages;
	}

	/**
	 * Runs the tutorial on the shell lines and returns what it printed; a line "#wait N" waits
	 * until the browser has fetched N pages.
	 */
	private String shell(String[] args, final String... lines) throws Exception {
		// Bytes written to keyboard by the typist become the tutorial's standard input through the
		// connected PipedInputStream.
		final PipedOutputStream keyboard = new PipedOutputStream();
		InputStream in = new PipedInputStream(keyboard);
		// Typing runs on its own thread because Tutorial.main reads the pipe on the calling
		// thread, and one thread cannot both block on reading and feed the pipe.
		Thread typist = new Thread(() -> {
			try {
				for (String line : lines) {
					if (line.startsWith("#wait ")) {
						// For "#wait 3", substring(6) drops the six characters of "#wait " and
						// parses 3.
						int n = Integer.parseInt(line.substring(6));
						// Polls every 50 ms at most 200 times, about 10 seconds, then goes on
						// typing even if fewer pages exist; the page-count assertion afterwards
						// catches the shortfall.
						for (int i = 0; i < 200 && pages().length < n; i++) {
							Thread.sleep(50);
						}
					} else {
						keyboard.write((line + "\n").getBytes("UTF-8"));
						keyboard.flush();
					}
				}
			} catch (Exception e) {
				// Rethrowing ends only the typist thread and does not reach the test thread, so a
				// typing failure shows up only through the assertions on output.
				throw new RuntimeException(e);
			}
		});
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The original streams are kept so the finally block can put them back even when main
		// throws.
		InputStream stdin = System.in;
		PrintStream stdout = System.out;
		System.setIn(in);
		// Autoflush and UTF-8 here match the UTF-8 decoding of the buffer at the end.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			typist.start();
			Tutorial.main(args);
		} finally {
			System.setIn(stdin);
			System.setOut(stdout);
			// join waits until every line, including its waits, has been handled, before the
			// output is decoded.
			typist.join();
		}
		return out.toString("UTF-8");
	}

	/**
	 * Launches Tutorial in a fresh JVM with this test's class path and merges stderr into stdout.
	 * Every call must exit with code 1, so callers use it only for runs that are expected to fail,
	 * such as usage or argument errors.
	 */
	private static String run(String... args) throws Exception {
		String[] command = { System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				Tutorial.class.getName() };
		command = Arrays.copyOf(command, command.length + args.length);
		// 4 is the length of the fixed command prefix, so the arguments land right after the class
		// name.
		System.arraycopy(args, 0, command, 4, args.length);
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Closing the child's stdin at once means any read of standard input sees end of stream
		// instead of waiting.
		p.getOutputStream().close();
		String out = IOUtils.toString(p.getInputStream(), "UTF-8");
		// The output is the assertion message, so a wrong exit code shows what the program
		// printed.
		assertEquals(out, 1, p.waitFor());
		return out;
	}

	@Test
	public void startsUploadsContactsAndExits() throws Exception {
		// The first run finds no Contacts application and uploads it; the second, against the same
		// server, must not upload again.
		String first = shell(args(), "exit");
		assertTrue(first, first.contains("Contacts application doesnt exist. Uploading ..."));
		assertTrue(first, first.contains("Application uploaded!"));
		assertTrue(first, first.contains("http://admin@localhost:" + standIn.server.getPort() + "/doe.com>"));
		assertTrue(first, first.trim().endsWith("done."));
		String second = shell(args(), "exit");
		assertFalse(second, second.contains("Uploading"));

		File app = File.createTempFile("Cards_app", ".zip");
		app.deleteOnExit();
		Files.write(app.toPath(), Store.zip("application.json",
				"{'id':'cards','name':'Cards','formtypes':[{'id':'card','name':'Card','controls':[{'name':'title','key':true}]}]}"));
		// -a uploads the Cards archive built on the fly, and -f picks its Card form type; list
		// must then print the table header.
		String custom = shell(args("-a", app.getPath(), "-f", "Card"), "list", "exit");
		assertTrue(custom, custom.contains("Application doesnt exist. Uploading application " + app.getPath()));
		assertTrue(custom, custom.contains("# | ID"));

		// With no arguments the program prints usage; with -a but no -f it reports the missing
		// form type id.
		assertTrue(run().contains("usage: " + Tutorial.class.getName()));
		assertTrue(run("-s", "http://localhost:1", "-t", "t", "-u", "u", "-p", "p", "-a", app.getPath())
				.contains("You must provide a formtype id"));
	}

	@Test
	public void failedUploadIsNotReportedAsDone() throws Exception {
		File app = File.createTempFile("Broken_app", ".zip");
		app.deleteOnExit();
		// Bytes that are not a zip archive make the upload fail.
		Files.write(app.toPath(), "not an archive".getBytes("UTF-8"));
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			// Any exception from main is tolerated; the only requirement is that the success
			// message never appears.
			Tutorial.main(args("-a", app.getPath(), "-f", "Card"));
		} catch (Exception expected) {
			// the upload fails
		} finally {
			System.setOut(stdout);
		}
		assertFalse(out.toString(), out.toString().contains("Application uploaded!"));
	}

	@Test
	public void listsDeletesAndQueries() throws Exception {
		FormsService fs = standIn.signIn();
		FormTypeEntry form = StandIn.contacts(fs);
		// Three contacts are made directly through the library before the shell starts; Bob's
		// 26-letter last name is there to test column cutting.
		StandIn.contact(fs, form, "John", "Doe", "john@doe.com", true);
		StandIn.contact(fs, form, "Ann", "Smith", "", true);
		StandIn.contact(fs, form, "Bob", "Abcdefghijklmnopqrstuvwxyz", "bob@x.org", true);
		// Covers paging with valid and negative values, valid and invalid ordering, filters, bad,
		// past, future and empty date bounds, then delete 1 and exit.
		String out = shell(args(), "list", "max-results 1", "start-index 2", "start-index -1", "max-results -1",
				"order-by \"lastname desc\"", "order-by \"bad order\"", "filter lastname=doe", "filter \"\"",
				"updated-min notadate", "updated-max 2000-01-01", "updated-max 2030-01-01T00:00:00", "updated-max \"\"", "delete 1", "exit");
		// Keeps the first header line only, because every later listing prints the header again.
		String header = null;
		for (String line : out.split("\n")) {
			if (header == null && line.contains("# | ID")) {
				header = line;
			}
		}
		assertTrue(out, header.endsWith("| FIRSTNAME        | LASTNAME         | EMAIL           "));
		// Ann has no e-mail key: her cells stay under their headers; long values are cut to the column
		assertTrue(out, out.contains("| Ann              | Smith            |                 \n"));
		// The 26-letter last name is cut to its first 15 letters and padded, so the row keeps the
		// 18-character cell width of the LASTNAME header.
		assertTrue(out, out.contains("| Bob              | Abcdefghijklmno  | bob@x.org       \n"));
		// The prompt echoes the query parameters in effect, so the prompt after max-results 1
		// carries [max-results=1].
		assertTrue(out, out.contains("[max-results=1]> start-index query param updated to 2"));
		assertTrue(out, out.contains("[start-index=2][max-results=1]>"));
		assertTrue(out, out.contains("Invalid order by syntax"));
		assertTrue(out, out.contains("[filter=lastname=doe]"));
		assertTrue(out, out.contains("Invalid date format"));
		assertTrue(out, out.contains("[updated-max=2000-01-01]"));
		assertFalse(out, out.contains("Could not get the submissions"));
		// Only output after the delete message is checked, so earlier listings that show Smith do
		// not count; Smith must be gone, which matches row 1 under the lastname desc order still
		// in effect.
		String afterDelete = out.substring(out.indexOf("Deleted contact "));
		assertFalse(afterDelete, afterDelete.contains("| Smith"));
		assertTrue(afterDelete, afterDelete.contains("| Doe "));
		fs.logout();
	}

	@Test
	public void opensFormsDocumentsAndSchemaInTheBrowser() throws Exception {
		FormsService fs = standIn.signIn();
		FormTypeEntry form = StandIn.contacts(fs);
		StandIn.contact(fs, form, "John", "Doe", "john@doe.com", true);
		// Ann's contact differs from John's only in the last argument, and the test expects
		// contact #2 to have no PDF snapshot.
		StandIn.contact(fs, form, "Ann", "Saved", "ann@x.org", false);
		File xml = File.createTempFile("contact", ".xml");
		xml.deleteOnExit();
		Files.write(xml.toPath(), "<contact><firstname>Xavier</firstname><lastname>Ray</lastname></contact>".getBytes("UTF-8"));
		// Pages left in the folder by earlier runs are counted, so the new pages are addressed
		// from index before onward.
		int before = pages().length;
		// Each page-opening command is followed by a wait for one more page, so files appear in
		// command order. create, view, edit, view-pdf, view-xml, view-xsd and the existing XML
		// file open seven pages; missing.xml, contact 9 and the missing snapshot open none.
		String out = shell(args(), "create", "#wait " + (before + 1), "view 1", "#wait " + (before + 2), "edit 1",
				"#wait " + (before + 3), "view-pdf 1", "#wait " + (before + 4), "view-xml 1", "#wait " + (before + 5),
				"view-xsd", "#wait " + (before + 6), "create-from-xml " + xml.getPath() + " missing.xml",
				"#wait " + (before + 7), "view 9", "view-pdf 2", "exit");
		assertTrue(out, out.contains("The xml file missing.xml"));
		assertTrue(out, out.contains("Invalid contact #: 9"));
		assertTrue(out, out.contains("Contact #2 has no PDF snapshot"));
		File[] pages = pages();
		assertEquals(out, before + 7, pages.length);
		// One fragment per new page in fetch order: the blank create form, the read-only view, the
		// edit form, the PDF text, the instance XML, the schema, and the form filled from the XML
		// file.
		String[] expected = { "<input name=\"firstname\" value=\"\"/>", "value=\"John\" readonly=\"readonly\"",
				"Commit Changes", "firstname: John", "<firstname>John</firstname>", "<xs:element name=\"firstname\"",
				"<input name=\"firstname\" value=\"Xavier\"/>" };
		for (int i = 0; i < expected.length; i++) {
			// ISO-8859-1 maps every byte to one character, so PDF and other non-text pages decode
			// without error.
			String page = new String(Files.readAllBytes(pages[before + i].toPath()), "ISO-8859-1");
			assertTrue(page, page.contains(expected[i]));
		}
		fs.logout();
	}
}
