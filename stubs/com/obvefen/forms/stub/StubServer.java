/*
 * Stand-in for the obvefen Forms server: not the real server, only enough of it for the client
 * library and the tutorial to run against. It keeps in memory what it is sent and answers from
 * that. Start it with: StubServer <port> <tenant> <admin> <password> [<keystore> <storepass>]
 */
package com.obvefen.forms.stub;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.obvefen.forms.stub.Pages.Entry;
import com.obvefen.forms.stub.Store.App;
import com.obvefen.forms.stub.Store.Control;
import com.obvefen.forms.stub.Store.FormType;
import com.obvefen.forms.stub.Store.Instance;
import com.obvefen.forms.stub.Store.Schema;
import com.obvefen.forms.stub.Store.Session;
import com.obvefen.forms.stub.Store.Submission;
import com.obvefen.forms.stub.Store.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class StubServer {

	static final String CONTEXT = "/obvefen/";
	static final String ATOM = "application/atom+xml";
	static final String FEED = ATOM + ";type=feed";
	static final Pattern ORDER_BY = Pattern.compile("(\\$?\\w+)(\\s+(asc|desc))?");
	static final Pattern FILTER = Pattern.compile("(\\$?\\w+)\\s*([=~])(.*)");
	static final Pattern SESSION_COOKIE = Pattern.compile("JSESSIONID=([^;\\s]+)");
	static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

	/** An answer other than 200, with its message. */
	static class Reply extends RuntimeException {
		final int status;

		Reply(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** A part of a multipart request. */
	static class Part {
		String name, contentType;
		byte[] content;
	}

	/** A request as the handlers see it. */
	class Request {
		HttpExchange ex;
		String method, base, tn, contentType;
		List<String> path;
		Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
		List<Part> parts = new ArrayList<Part>();
		byte[] body;
		Session session;

		String param(String name) {
			List<String> values = params.get(name);
			return values != null && !values.isEmpty() ? values.get(0) : null;
		}

		String seg(int i) {
			return i < path.size() ? path.get(i) : null;
		}

		/** The URL the request was sent to, with its query. */
		String url() {
			String q = ex.getRequestURI().getRawQuery();
			return base + ex.getRequestURI().getRawPath().substring(CONTEXT.length()) + (q != null ? "?" + q : "");
		}

		String key() {
			return "apikey=" + session.apiKey;
		}
	}

	final Store store;
	final HttpServer server;

	public StubServer(int port, String tenant, String admin, String password, String keystore, String storepass)
			throws Exception {
		store = new Store(tenant, admin, password);
		if (keystore != null) {
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			InputStream in = new FileInputStream(keystore);
			try {
				ks.load(in, storepass.toCharArray());
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, storepass.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server = https;
		} else {
			server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		}
		server.createContext(CONTEXT, ex -> {
			try {
				handle(ex);
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				ex.close();
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("usage: StubServer <port> <tenant> <admin> <password> [<keystore> <storepass>]");
			System.exit(1);
		}
		StubServer s = new StubServer(Integer.parseInt(args[0]), args[1], args[2], args[3],
				args.length > 5 ? args[4] : null, args.length > 5 ? args[5] : null);
		System.out.println("obvefen stand-in server for tenant " + args[1] + " at "
				+ (args.length > 5 ? "https" : "http") + "://localhost:" + s.getPort() + CONTEXT);
	}

	// ---- HTTP

	void handle(HttpExchange ex) throws IOException {
		Request r = new Request();
		r.ex = ex;
		r.method = ex.getRequestMethod();
		r.base = (server instanceof HttpsServer ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host")
				+ CONTEXT;
		r.path = new ArrayList<String>(Arrays.asList(ex.getRequestURI().getPath().substring(CONTEXT.length()).split("/")));
		r.body = read(ex.getRequestBody());
		r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
		try {
			parseParams(r, ex.getRequestURI().getRawQuery());
			if (r.contentType != null && r.contentType.startsWith("application/x-www-form-urlencoded")) {
				parseParams(r, new String(r.body, "UTF-8"));
			} else if (r.contentType != null && r.contentType.startsWith("multipart/")) {
				parseParts(r);
			}
			synchronized (store) {
				route(r);
			}
		} catch (java.util.zip.ZipException | org.json.JSONException e) {
			send(ex, 400, "text/plain; charset=UTF-8", "Invalid archive: " + e.getMessage());
		} catch (Reply e) {
			if (e.status == 401) {
				ex.getResponseHeaders().set("WWW-Authenticate", "obvefen realm=\"" + store.tenant + "\"");
			}
			send(ex, e.status, "text/plain; charset=UTF-8", e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e));
		}
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static void parseParams(Request r, String query) throws IOException {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			String[] nv = pair.split("=", 2);
			String name = URLDecoder.decode(nv[0], "UTF-8");
			if (!r.params.containsKey(name)) {
				r.params.put(name, new ArrayList<String>());
			}
			r.params.get(name).add(nv.length > 1 ? URLDecoder.decode(nv[1], "UTF-8") : "");
		}
	}

	static void parseParts(Request r) throws Exception {
		if (!new String(r.body, "UTF-8").contains("Content-Disposition")) {
			return; // no parts
		}
		MimeMultipart mp = new MimeMultipart(new ByteArrayDataSource(r.body, r.contentType));
		for (int i = 0; i < mp.getCount(); i++) {
			BodyPart bp = mp.getBodyPart(i);
			Part p = new Part();
			String[] disposition = bp.getHeader("Content-Disposition");
			Matcher m = PART_NAME.matcher(disposition != null ? disposition[0] : "");
			p.name = m.find() ? m.group(1) : null;
			p.contentType = bp.getContentType();
			// commons-httpclient names a transfer encoding but sends the bytes as they are
			p.content = read(((MimeBodyPart) bp).getRawInputStream());
			r.parts.add(p);
		}
	}

	static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
		send(ex, status, contentType, body.getBytes("UTF-8"));
	}

	static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().set("Location", location);
		send(ex, 302, "text/plain", "");
	}

	static void atom(Request r, int status, String body) throws IOException {
		send(r.ex, status, ATOM + "; charset=UTF-8", Pages.atomDocument(body));
	}

	// ---- sign-in and sessions

	Session signIn(Request r) throws Exception {
		String auth = r.ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null) {
			throw new Reply(401, "Sign-in required");
		}
		Session session = new Session();
		JSONObject attributes;
		if (auth.startsWith("obvefen ")) {
			String token = new String(Base64.getDecoder().decode(auth.substring(8).trim()), "UTF-8");
			int split = token.lastIndexOf("}:");
			if (split < 0) {
				throw new Reply(401, "Invalid token");
			}
			attributes = new JSONObject(token.substring(0, split + 1));
			if (!(store.admin + "@" + store.tenant).equals(attributes.optString("adminUsername"))
					|| !store.password.equals(token.substring(split + 2))) {
				throw new Reply(401, "Invalid tenant admin or password");
			}
			String name = attributes.getString("loginAsUsername");
			session.user = store.users.get(name);
			if (session.user == null) {
				if (!"true".equals(String.valueOf(attributes.opt("autoLogin")))) {
					throw new Reply(401, "Unknown user " + name);
				}
				session.user = new User(name);
				store.users.put(name, session.user);
			}
		} else {
			// a container token: the api key of a live session, handed on by the container
			Session granted = null;
			for (Session s : store.sessions.values()) {
				if (s.apiKey.equals(auth)) {
					granted = s;
				}
			}
			if (granted == null) {
				throw new Reply(401, "Invalid container token");
			}
			session.user = granted.user;
			String token = r.ex.getRequestHeaders().getFirst("obvefen.auth.token");
			attributes = new JSONObject(token != null ? token : "{}");
		}
		User u = session.user;
		u.firstname = attributes.optString("firstname", u.firstname);
		u.lastname = attributes.optString("lastname", u.lastname);
		u.email = attributes.optString("email", u.email);
		JSONArray roles = attributes.optJSONArray("roles");
		if (roles != null) {
			u.roles.clear();
			for (int i = 0; i < roles.length(); i++) {
				u.roles.add(roles.getString(i));
			}
		}
		JSONObject credential = attributes.optJSONObject("credential");
		if (credential != null) {
			u.credentialClientId = credential.optString("clientId");
		}
		u.updated = new Date();
		session.auth = auth;
		store.sessions.put(session.id, session);
		return session;
	}

	/** A live session cookie, else the Authorization header, else the apikey of a browser link. */
	Session authenticate(Request r) throws Exception {
		String cookies = r.ex.getRequestHeaders().getFirst("Cookie");
		Matcher m = SESSION_COOKIE.matcher(cookies != null ? cookies : "");
		if (m.find() && store.sessions.containsKey(m.group(1))) {
			Session s = store.sessions.get(m.group(1));
			if (r.param("apikey") == null && !"GET".equals(r.method)
					&& !s.csrf.equals(r.ex.getRequestHeaders().getFirst("X-CSRF-TOKEN"))) {
				throw new Reply(403, "Invalid CSRF token");
			}
			return s;
		}
		String auth = r.ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null) {
			for (Session s : store.sessions.values()) {
				if (auth.equals(s.auth) || auth.equals(s.apiKey)) {
					return s;
				}
			}
			// a GData request signs in again with the token it carries
			return signIn(r);
		}
		for (Session s : store.sessions.values()) {
			if (s.apiKey.equals(r.param("apikey"))) {
				return s;
			}
		}
		throw new Reply(401, "Sign-in required");
	}

	/** Ends the request's session; signing out without one is no error. */
	void logout(Request r) throws Exception {
		try {
			store.sessions.remove(authenticate(r).id);
		} catch (Reply e) {
			// no live session
		}
		send(r.ex, 200, "text/plain", "Signed out");
	}

	// ---- routing

	void route(Request r) throws Exception {
		if ("web".equals(r.seg(0)) && "logout".equals(r.seg(1))) {
			logout(r);
			return;
		}
		if (!"web".equals(r.seg(0)) || !"tn".equals(r.seg(1)) || r.path.size() < 4) {
			throw new Reply(404, "Not found");
		}
		if (!store.tenant.equals(r.seg(2))) {
			throw new Reply(401, "Unknown tenant " + r.seg(2));
		}
		r.tn = r.base + "web/tn/" + store.tenant + "/";
		List<String> rest = r.path.subList(3, r.path.size());
		if (rest.size() == 1 && "api".equals(rest.get(0))) {
			Session s = signIn(r);
			r.ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + s.id + "; Path=" + CONTEXT);
			r.ex.getResponseHeaders().set("apikey.autologin", s.apiKey);
			r.ex.getResponseHeaders().set("obvefen.tenant", store.tenant);
			r.ex.getResponseHeaders().set("obvefen.subject.id", s.user.id);
			r.ex.getResponseHeaders().set("obvefen.designer", String.valueOf(s.user.id.equals(store.admin)));
			r.ex.getResponseHeaders().set("obvefen.security.manager", "stand-in");
			r.ex.getResponseHeaders().set("obvefen.edition", "stand-in");
			r.ex.getResponseHeaders().set("obvefen.version", "1.0");
			r.ex.getResponseHeaders().set("_csrf", s.csrf);
			send(r.ex, 200, "text/plain", "Signed in as " + s.user.id);
			return;
		}
		r.session = authenticate(r);
		if ("api".equals(rest.get(0))) {
			api(r, rest.subList(1, rest.size()));
		} else if (rest.size() >= 6 && "app".equals(rest.get(2))) {
			String kind = rest.get(4);
			if (kind.equals("formtype") || kind.equals("flowtype")) {
				formTypeLink(r, rest.get(5) + "!" + rest.get(3) + "!" + rest.get(1), rest.size() > 6);
			} else if (kind.equals("form") || kind.equals("flow")) {
				Instance in = store.instances.get(rest.get(5));
				if (in == null) {
					throw new Reply(404, "No instance " + rest.get(5));
				}
				instance(r, in, rest.subList(6, rest.size()));
			} else {
				throw new Reply(404, "Not found");
			}
		} else {
			throw new Reply(404, "Not found");
		}
	}

	void api(Request r, List<String> a) throws Exception {
		String what = a.isEmpty() ? "" : a.get(0);
		String id = a.size() > 1 ? a.get(1) : null;
		String sub = a.size() > 2 ? a.get(2) : null;
		if (what.equals("users")) {
			if ("csv".equals(id)) {
				uploadUsers(r);
			} else if (id == null) {
				List<String> entries = new ArrayList<String>();
				for (User u : store.users.values()) {
					entries.add(userEntry(r, u).toString());
				}
				feed(r, "Users", entries);
			} else {
				User u = store.users.get(id);
				if (u == null) {
					throw new Reply(404, "No user " + id);
				}
				atom(r, 200, userEntry(r, u).toString());
			}
		} else if (what.equals("tenants")) {
			Entry e = new Entry(store.tenant, store.tenant, null, null, null).link("self", ATOM, r.tn + "api/tenants/" + store.tenant)
					.link("users", FEED, r.tn + "api/users").link("userscsv", "text/csv", r.tn + "api/users/csv");
			if (id == null) {
				feed(r, "Tenants", Collections.singletonList(e.toString()));
			} else if (id.equals(store.tenant)) {
				atom(r, 200, e.toString());
			} else {
				throw new Reply(404, "No tenant " + id);
			}
		} else if (what.equals("apps")) {
			apps(r, id, sub);
		} else if (what.equals("formtype")) {
			formTypes(r, a);
		} else if (what.equals("schemas")) {
			schemas(r, null, id, sub);
		} else if (what.equals("submissions")) {
			submissions(r, id, sub);
		} else if (what.equals("tasks")) {
			List<String> entries = new ArrayList<String>();
			for (Instance in : store.instances.values()) {
				if (in.formType.isFlow() && in.user == r.session.user && (id == null || id.equals(in.fullId()))) {
					entries.add(new Entry(in.fullId(), in.formType.name + " - " + activity(in), null, null, null)
							.cat(Pages.KIND, "FLOW").cat(Pages.STATE, "PENDING")
							.link("self", ATOM, r.tn + "api/tasks/" + in.fullId())
							.link("alternate", "text/html", instanceUrl(r, in) + "?" + r.key()).toString());
				}
			}
			if (id == null) {
				feed(r, "Tasks", entries);
			} else if (entries.isEmpty()) {
				throw new Reply(404, "No task " + id);
			} else {
				atom(r, 200, entries.get(0));
			}
		} else if (what.equals("forms") && id != null) {
			Instance in = store.instances.get(Store.firstId(id));
			if (in == null) {
				throw new Reply(404, "No form instance " + id);
			}
			if ("controls".equals(sub)) {
				List<String> entries = new ArrayList<String>();
				for (Control c : in.formType.controls) {
					entries.add(new Entry(c.name + "!" + in.id, c.name, null, null, null).text(controlState(in, c.name).toString())
							.link("edit", ATOM, instanceUrl(r, in) + "/control/" + c.name).toString());
				}
				feed(r, "Controls", entries);
			} else {
				atom(r, 200, new Entry(in.fullId(), in.formType.name, null, null, null).cat(Pages.KIND, in.formType.kind)
						.link("self", ATOM, r.tn + "api/forms/" + in.fullId())
						.link("controls", FEED, r.tn + "api/forms/" + in.fullId() + "/controls")
						.link("alternate", "text/html", instanceUrl(r, in) + "?" + r.key()).toString());
			}
		} else {
			throw new Reply(404, "Not found");
		}
	}

	// ---- feeds

	/** Answers a page of the entries: start-index (1-based) and max-results, with next and previous links. */
	void feed(Request r, String title, List<String> entries) throws IOException {
		int start = r.param("start-index") != null ? Integer.parseInt(r.param("start-index")) : 1;
		int max = r.param("max-results") != null ? Integer.parseInt(r.param("max-results")) : 25;
		String self = r.url();
		String post = self.split("\\?")[0];
		StringBuilder sb = new StringBuilder("<feed><id>").append(Pages.esc(post)).append("</id><updated>")
				.append(Pages.date(new Date())).append("</updated><title type=\"text\">").append(Pages.esc(title))
				.append("</title>");
		sb.append(Pages.link("self", ATOM, self)).append(Pages.link("http://schemas.google.com/g/2005#post", ATOM, post));
		if (start - 1 + max < entries.size()) {
			sb.append(Pages.link("next", ATOM, page(self, start + max, max)));
		}
		if (start > 1) {
			sb.append(Pages.link("previous", ATOM, page(self, Math.max(1, start - max), max)));
		}
		for (int i = start - 1; i >= 0 && i < entries.size() && i < start - 1 + max; i++) {
			sb.append(entries.get(i));
		}
		atom(r, 200, sb.append("</feed>").toString());
	}

	static String page(String url, int start, int max) {
		String u = url.replaceAll("([?&])(start-index|max-results)=[^&]*", "$1").replaceAll("[?&]+$", "")
				.replaceAll("&&+", "&").replace("?&", "?");
		return u + (u.contains("?") ? "&" : "?") + "start-index=" + start + "&max-results=" + max;
	}

	Entry userEntry(Request r, User u) {
		String name = (u.firstname != null ? u.firstname + " " : "") + (u.lastname != null ? u.lastname : "");
		Entry e = new Entry(u.id, name.trim().isEmpty() ? u.id : name.trim(), u.email, null, u.updated)
				.link("self", ATOM, r.tn + "api/users/" + u.id).link("apps", FEED, r.tn + "api/apps?ownerId=" + u.id);
		for (String role : u.roles) {
			e.cat(Pages.FD + "#role", role);
		}
		if (u.credentialClientId != null) {
			e.cat(Pages.FD + "#credential", u.credentialClientId);
		}
		return e;
	}

	void uploadUsers(Request r) throws IOException {
		for (Part p : r.parts) {
			if (!"usersFile".equals(p.name)) {
				continue;
			}
			// one user a line: username,firstname,lastname,email (a header line is skipped)
			for (String line : new String(p.content, "UTF-8").split("\r?\n")) {
				String[] f = line.split(",", -1);
				if (f[0].trim().isEmpty() || f[0].trim().equalsIgnoreCase("username")) {
					continue;
				}
				User u = store.users.containsKey(f[0].trim()) ? store.users.get(f[0].trim()) : new User(f[0].trim());
				u.firstname = f.length > 1 ? f[1].trim() : null;
				u.lastname = f.length > 2 ? f[2].trim() : null;
				u.email = f.length > 3 ? f[3].trim() : null;
				store.users.put(u.id, u);
			}
		}
		send(r.ex, 200, "text/plain", "Users uploaded");
	}

	// ---- applications

	Entry appEntry(Request r, App app) {
		String url = r.tn + "api/apps/" + app.fullId();
		return new Entry(app.fullId(), app.name, app.description, app.published, app.updated).link("self", ATOM, url)
				.link("edit", ATOM, url).media(url + "/content").link("formtypes", FEED, url + "/formtypes")
				.link("flowtypes", FEED, url + "/flowtypes").link("schemas", FEED, url + "/schemas")
				.link("script", "text/javascript", url + "/script?" + r.key());
	}

	void apps(Request r, String id, String sub) throws Exception {
		if (id == null) {
			if (r.method.equals("POST")) {
				App app;
				if (r.contentType != null && r.contentType.startsWith("application/zip")) {
					app = store.readApp(r.body, r.session.user.id);
				} else {
					app = new App();
					app.id = Store.newId();
					app.owner = r.session.user.id;
					Element e = parseEntry(r);
					app.name = text(e, "title");
					app.description = text(e, "summary");
				}
				store.apps.put(app.fullId(), app);
				atom(r, 201, appEntry(r, app).toString());
				return;
			}
			List<String> entries = new ArrayList<String>();
			for (App app : store.apps.values()) {
				if (r.param("ownerId") == null || r.param("ownerId").equals(app.owner)) {
					entries.add(appEntry(r, app).toString());
				}
			}
			feed(r, "Applications", entries);
			return;
		}
		App app = store.apps.get(id);
		if (app == null) {
			throw new Reply(404, "No application " + id);
		}
		if (sub == null) {
			if (r.method.equals("DELETE")) {
				store.apps.remove(id);
				send(r.ex, 200, "text/plain", "Deleted");
				return;
			}
			if (r.method.equals("PUT")) {
				Element e = parseEntry(r);
				app.name = text(e, "title");
				app.description = text(e, "summary");
				app.updated = new Date();
			}
			atom(r, 200, appEntry(r, app).toString());
		} else if (sub.equals("content")) {
			send(r.ex, 200, "application/zip", Store.archive(app));
		} else if (sub.equals("formtypes") || sub.equals("flowtypes")) {
			if (r.method.equals("POST")) {
				FormType ft;
				if (r.contentType != null && r.contentType.startsWith("application/zip")) {
					ft = store.readFormType(Store.readJson(r.body, Store.FORMTYPE_FILE), app);
				} else {
					Element e = parseEntry(r);
					ft = store.readFormType(new JSONObject().put("name", text(e, "title"))
							.putOpt("description", text(e, "summary")).put("kind", sub.equals("flowtypes") ? "FLOW" : "FORM"), app);
				}
				atom(r, 201, formTypeEntry(r, ft).toString());
				return;
			}
			List<String> entries = new ArrayList<String>();
			for (FormType ft : app.formTypes) {
				if (ft.isFlow() == sub.equals("flowtypes")) {
					entries.add(formTypeEntry(r, ft).toString());
				}
			}
			feed(r, app.name, entries);
		} else if (sub.equals("schemas")) {
			schemas(r, app, null, null);
		} else if (sub.equals("script")) {
			if (r.method.equals("POST")) {
				for (Part p : r.parts) {
					if ("script-file".equals(p.name)) {
						app.script = new String(p.content, "UTF-8");
					}
				}
				redirect(r.ex, r.tn + "api/apps/" + app.fullId());
			} else if (r.method.equals("DELETE")) {
				app.script = null;
				send(r.ex, 200, "text/plain", "Script deleted");
			} else if (app.script == null) {
				throw new Reply(404, "The application has no script");
			} else {
				send(r.ex, 200, "text/javascript", app.script);
			}
		} else {
			throw new Reply(404, "Not found");
		}
	}

	static Element parseEntry(Request r) throws Exception {
		return Store.parse(r.body).getDocumentElement();
	}

	static String text(Element e, String name) {
		NodeList l = e.getElementsByTagNameNS("http://www.w3.org/2005/Atom", name);
		return l.getLength() > 0 ? l.item(0).getTextContent() : null;
	}

	// ---- form types

	Entry formTypeEntry(Request r, FormType ft) {
		String url = r.tn + "api/formtype/" + ft.fullId();
		String use = r.tn + "u/" + ft.app.owner + "/app/" + ft.app.id + (ft.isFlow() ? "/flowtype/" : "/formtype/") + ft.id;
		Entry e = new Entry(ft.fullId(), ft.name, ft.description, ft.published, ft.updated).cat(Pages.KIND, ft.kind)
				.cat(Pages.FD + "#readonly", ft.readOnly).cat(Pages.FD + "#visibility", ft.visibility)
				.link("self", ATOM, url).link("edit", ATOM, url).media(url + "/content")
				.link("submissions", FEED, url + "/submissions").link("documenttypes", FEED, url + "/documenttypes")
				.link("controltypes", FEED, url + "/controltypes").link("formtype", "text/html", use + "?" + r.key())
				.link("formtype-popup", "text/html", use + "?_popup=true&" + r.key())
				.link("formtype-editor", "text/html", use + "/editor?" + r.key())
				.link("schema", "text/xml", url + "/schema.xsd?" + r.key())
				.link("snapshot", "application/pdf", url + "/snapshot.pdf?" + r.key());
		for (Control c : ft.controls) {
			if (c.key) {
				e.key(c.name, c.name, "");
			}
		}
		return e;
	}

	void formTypes(Request r, List<String> a) throws Exception {
		if (a.size() == 1 || "-".equals(a.get(1))) {
			String kind = a.size() > 2 ? a.get(2) : null;
			List<String> entries = new ArrayList<String>();
			for (FormType ft : store.formTypes()) {
				if (kind == null || kind.equals(ft.kind)) {
					entries.add(formTypeEntry(r, ft).toString());
				}
			}
			feed(r, "Form types", entries);
			return;
		}
		FormType ft = store.formType(a.get(1));
		if (ft == null) {
			throw new Reply(404, "No form type " + a.get(1));
		}
		String sub = a.size() > 2 ? a.get(2) : "";
		if (sub.isEmpty()) {
			if (r.method.equals("DELETE")) {
				ft.app.formTypes.remove(ft);
				send(r.ex, 200, "text/plain", "Deleted");
				return;
			}
			if (r.method.equals("PUT")) {
				Element e = parseEntry(r);
				ft.name = text(e, "title");
				ft.description = text(e, "summary");
				NodeList cats = e.getElementsByTagNameNS("http://www.w3.org/2005/Atom", "category");
				for (int i = 0; i < cats.getLength(); i++) {
					Element c = (Element) cats.item(i);
					if ((Pages.FD + "#readonly").equals(c.getAttribute("scheme"))) {
						ft.readOnly = "true".equals(c.getAttribute("term"));
					}
				}
				ft.updated = new Date();
			}
			atom(r, 200, formTypeEntry(r, ft).toString());
		} else if (sub.equals("content")) {
			send(r.ex, 200, "application/zip", Store.archive(ft));
		} else if (sub.equals("submissions")) {
			List<Submission> subs = new ArrayList<Submission>();
			for (Submission s : store.submissions.values()) {
				if (s.formType == ft) {
					subs.add(s);
				}
			}
			submissionFeed(r, ft.name, subs);
		} else if (sub.equals("documenttypes")) {
			feed(r, ft.name, Collections.singletonList(docTypeEntry(ft.namespace(), ft.root)));
		} else if (sub.equals("controltypes")) {
			List<String> entries = new ArrayList<String>();
			for (Control c : ft.controls) {
				Entry e = new Entry(c.name + "!" + ft.fullId(), c.name, null, null, ft.updated)
						.cat(Pages.FD + "#controltype", c.type).cat(Pages.FD + "#displaytype", c.displayType)
						.cat(Pages.FD + "#readonly", c.readonly).cat(Pages.FD + "#required", c.required)
						.cat(Pages.FD + "#comment", c.comment);
				for (String[] o : c.options) {
					e.cat(Pages.FD + "#option", o[0], o[1]);
				}
				entries.add(e.toString());
			}
			feed(r, ft.name, entries);
		} else if (sub.equals("schema.xsd")) {
			send(r.ex, 200, "text/xml; charset=UTF-8", Pages.xsd(ft));
		} else if (sub.equals("snapshot.pdf")) {
			send(r.ex, 200, "application/pdf", Pages.pdf(ft, new LinkedHashMap<String, String>()));
		} else {
			throw new Reply(404, "Not found");
		}
	}

	static String docTypeEntry(String namespace, String element) {
		return new Entry(namespace + "#" + element, namespace + "#" + element, null, null, null).toString();
	}

	// ---- schemas

	void schemas(Request r, App app, String id, String sub) throws Exception {
		List<Schema> list = app != null ? app.schemas : store.schemas;
		if (id == null && r.method.equals("POST")) {
			Matcher m = Pattern.compile("(?i)schemaName=\"?([^;\"]*)").matcher(r.contentType);
			Schema s = Store.readSchema(r.body, m.find() ? URLDecoder.decode(m.group(1), "UTF-8") : null);
			list.add(s);
			atom(r, 201, schemaEntry(r, s).toString());
			return;
		}
		if (id == null) {
			List<String> entries = new ArrayList<String>();
			for (Schema s : list) {
				entries.add(schemaEntry(r, s).toString());
			}
			feed(r, "Schemas", entries);
			return;
		}
		Schema s = store.schema(id);
		if (s == null) {
			throw new Reply(404, "No schema " + id);
		}
		if ("documenttypes".equals(sub)) {
			List<String> entries = new ArrayList<String>();
			for (String element : s.elements) {
				entries.add(docTypeEntry(s.namespace, element));
			}
			feed(r, s.name, entries);
		} else if (r.method.equals("DELETE")) {
			store.schemas.remove(s);
			for (App a : store.apps.values()) {
				a.schemas.remove(s);
			}
			send(r.ex, 200, "text/plain", "Deleted");
		} else {
			atom(r, 200, schemaEntry(r, s).toString());
		}
	}

	Entry schemaEntry(Request r, Schema s) {
		return new Entry(s.id, s.name, s.namespace, null, s.updated).link("self", ATOM, r.tn + "api/schemas/" + s.id)
				.link("edit", ATOM, r.tn + "api/schemas/" + s.id)
				.link("documenttypes", FEED, r.tn + "api/schemas/" + s.id + "/documenttypes");
	}

	// ---- submissions

	Entry submissionEntry(Request r, Submission s) {
		String url = r.tn + "api/submissions/" + s.id;
		FormType ft = s.formType;
		String use = r.tn + "u/" + ft.app.owner + "/app/" + ft.app.id + (ft.isFlow() ? "/flowtype/" : "/formtype/")
				+ ft.id + "?_submission=" + s.id + "&" + r.key();
		Entry e = new Entry(s.id, ft.name, null, s.published, s.updated).cat(Pages.KIND, ft.kind)
				.cat(Pages.STATE, s.state).cat(Pages.FD + "#error", false).link("self", ATOM, url).link("edit", ATOM, url)
				.link("formtype", "text/html", use).link("formtype-popup", "text/html", use + "&_popup=true")
				.link("document", "text/xml", url + "/data.xml?" + r.key());
		if ("SUBMITTED".equals(s.state)) {
			e.link("document", "application/pdf;obvefen-snapshot=true", url + "/snapshot.pdf?" + r.key());
		}
		for (Control c : ft.controls) {
			String value = s.values.get(c.name);
			if (c.key && value != null && !value.isEmpty()) {
				e.key(c.name, c.name, value);
			}
		}
		return e;
	}

	void submissions(Request r, String id, String sub) throws Exception {
		if (id == null) {
			List<Submission> subs = new ArrayList<Submission>();
			for (Submission s : store.submissions.values()) {
				if (s.user == r.session.user) {
					subs.add(s);
				}
			}
			submissionFeed(r, "Submissions", subs);
			return;
		}
		Submission s = store.submissions.get(Store.firstId(id));
		if (s == null) {
			throw new Reply(404, "No submission " + id);
		}
		if (r.method.equals("DELETE")) {
			store.submissions.remove(s.id);
			send(r.ex, 200, "text/plain", "Deleted");
		} else if ("data.xml".equals(sub)) {
			send(r.ex, 200, "text/xml; charset=UTF-8", Pages.data(s.formType, s.values));
		} else if ("snapshot.pdf".equals(sub) && "SUBMITTED".equals(s.state)) {
			send(r.ex, 200, "application/pdf", Pages.pdf(s.formType, s.values));
		} else if (sub == null) {
			atom(r, 200, submissionEntry(r, s).toString());
		} else {
			throw new Reply(404, "Not found");
		}
	}

	/**
	 * The submissions that pass the query: filter (field=value, or field~value for a part of it,
	 * case-insensitive; repeated filters must all pass), updated-min (inclusive), updated-max
	 * (exclusive), orderby (a field or $-built-in, asc or desc), then the page asked for.
	 */
	void submissionFeed(Request r, String title, List<Submission> subs) throws IOException {
		List<String> filters = r.params.containsKey("filter") ? r.params.get("filter") : new ArrayList<String>();
		Date min = r.param("updated-min") != null ? parseDate(r.param("updated-min")) : null;
		Date max = r.param("updated-max") != null ? parseDate(r.param("updated-max")) : null;
		for (Iterator<Submission> i = subs.iterator(); i.hasNext();) {
			Submission s = i.next();
			boolean keep = (min == null || !s.updated.before(min)) && (max == null || s.updated.before(max));
			for (String filter : filters) {
				Matcher m = FILTER.matcher(filter);
				if (!m.matches()) {
					throw new Reply(400, "Invalid filter: " + filter + " (expecting <field>=<value> or <field>~<value>)");
				}
				String value = field(s, m.group(1)).toLowerCase();
				String wanted = m.group(3).trim().toLowerCase();
				keep &= m.group(2).equals("=") ? value.equals(wanted) : value.contains(wanted);
			}
			if (!keep) {
				i.remove();
			}
		}
		String orderBy = r.param("orderby");
		if (orderBy != null) {
			final Matcher m = ORDER_BY.matcher(orderBy.trim());
			if (!m.matches()) {
				throw new Reply(400, "Invalid orderby: " + orderBy);
			}
			Comparator<Submission> c = new Comparator<Submission>() {
				public int compare(Submission a, Submission b) {
					String f = m.group(1);
					if (f.equals("$updated") || f.equals("$created") || f.equals("$published")) {
						return f.equals("$updated") ? a.updated.compareTo(b.updated) : a.published.compareTo(b.published);
					}
					return field(a, f).compareToIgnoreCase(field(b, f));
				}
			};
			Collections.sort(subs, "desc".equals(m.group(3)) ? Collections.reverseOrder(c) : c);
		}
		List<String> entries = new ArrayList<String>();
		for (Submission s : subs) {
			entries.add(submissionEntry(r, s).toString());
		}
		feed(r, title, entries);
	}

	static String field(Submission s, String name) {
		if (name.equals("$id")) {
			return s.id;
		} else if (name.equals("$state")) {
			return s.state;
		} else if (name.equals("$kind")) {
			return s.formType.kind;
		} else if (name.equals("$updated")) {
			return Pages.date(s.updated);
		} else if (name.equals("$created") || name.equals("$published")) {
			return Pages.date(s.published);
		}
		String value = s.values.get(name);
		return value != null ? value : "";
	}

	static Date parseDate(String value) {
		try {
			if (value.length() == 10) {
				return Date.from(LocalDate.parse(value).atStartOfDay(ZoneOffset.UTC).toInstant());
			}
			return Date.from(ZonedDateTime.parse(value, DateTimeFormatter.ISO_DATE_TIME.withZone(ZoneOffset.UTC)).toInstant());
		} catch (RuntimeException e) {
			throw new Reply(400, "Invalid date: " + value);
		}
	}

	// ---- form type links, opened by a browser or posted to by Helper.createFormInstance

	void formTypeLink(Request r, String fullId, boolean editor) throws Exception {
		FormType ft = store.formType(fullId);
		if (ft == null) {
			throw new Reply(404, "No form type " + fullId);
		}
		if (editor) {
			StringBuilder sb = new StringBuilder("<p>Form type designer (stand-in): ").append(ft.controls.size())
					.append(" controls</p>\n<ul>\n");
			for (Control c : ft.controls) {
				sb.append("<li>").append(Pages.esc(c.name)).append(" (").append(c.type).append(")</li>\n");
			}
			send(r.ex, 200, "application/xhtml+xml; charset=UTF-8", Pages.page(ft.name, sb.append("</ul>\n").toString()));
			return;
		}
		Instance in = new Instance();
		in.formType = ft;
		in.user = r.session.user;
		String submission = r.param("_submission");
		if (submission != null) {
			Submission s = store.submissions.get(submission);
			if (s == null) {
				throw new Reply(404, "No submission " + submission);
			}
			if (!"false".equals(r.param("_readonly"))) {
				send(r.ex, 200, "application/xhtml+xml; charset=UTF-8", Pages.form(ft, null, s.values, null));
				return;
			}
			in.edited = s;
			in.values.putAll(s.values);
		}
		setValues(r, in);
		for (Part p : r.parts) {
			if ("_data".equals(p.name)) {
				in.values.putAll(Store.parseData(new String(p.content, "UTF-8")));
			} else if (p.contentType != null && p.contentType.contains("xml")) {
				Store.fill(in, p.content);
			}
		}
		store.instances.put(in.id, in);
		redirect(r.ex, instanceUrl(r, in) + "?" + r.key());
	}

	static String instanceUrl(Request r, Instance in) {
		return r.tn + "user/" + in.user.id + "/app/" + in.formType.app.id + (in.formType.isFlow() ? "/flow/" : "/form/")
				+ in.id;
	}

	static String activity(Instance in) {
		return in.formType.activities.isEmpty() ? null
				: in.formType.activities.get(Math.min(in.activity, in.formType.activities.size() - 1));
	}

	/** The values the request posts for the instance's controls, by control name. */
	static void setValues(Request r, Instance in) {
		for (Control c : in.formType.controls) {
			if (r.param(c.name) != null) {
				in.values.put(c.name, r.param(c.name));
			}
		}
	}

	static JSONObject controlState(Instance in, String name) {
		return new JSONObject().put("id", name).put("name", name).put("index", 0)
				.put("value", in.values.containsKey(name) ? in.values.get(name) : "").put("clicked", in.clicked.contains(name));
	}

	// ---- instances

	void instance(Request r, Instance in, List<String> more) throws Exception {
		if (!more.isEmpty() && more.get(0).equals("current") && in.formType.isFlow()) {
			more = more.subList(1, more.size());
		}
		String op = more.isEmpty() ? "" : more.get(0);
		if (op.equals("state")) {
			JSONArray controls = new JSONArray();
			for (Control c : in.formType.controls) {
				controls.put(controlState(in, c.name));
			}
			send(r.ex, 200, "application/json", new JSONObject().put("id", in.id).put("formtype", in.formType.fullId())
					.put("kind", in.formType.kind).putOpt("activity", activity(in)).put("controls", controls).toString());
		} else if (op.equals("control") && more.size() > 1) {
			String name = more.get(1);
			if (in.formType.control(name) == null) {
				throw new Reply(404, "No control " + name);
			}
			if (r.param("state") != null) {
				JSONObject state = new JSONObject(r.param("state"));
				Object value = state.opt("value");
				if (value instanceof JSONArray) {
					List<String> values = new ArrayList<String>();
					for (int i = 0; i < ((JSONArray) value).length(); i++) {
						values.add(((JSONArray) value).getString(i));
					}
					in.values.put(name, String.join(",", values));
				} else if (value != null) {
					in.values.put(name, value.toString());
				}
				if ("true".equals(String.valueOf(state.opt("clicked"))) && !in.clicked.contains(name)) {
					in.clicked.add(name);
				}
			}
			send(r.ex, 200, "application/json", controlState(in, name).toString());
		} else if (op.equals("save")) {
			save(r, in);
		} else if (op.isEmpty() && r.method.equals("GET")) {
			String action = instanceUrl(r, in) + "?" + r.key();
			String page = in.edited != null
					? Pages.form(in.formType, activity(in), in.values, action, "actionType", "Commit Changes", "actionType", "Cancel Changes")
					: Pages.form(in.formType, activity(in), in.values, action, "formAction", "Save", "formAction", "Submit");
			send(r.ex, 200, "application/xhtml+xml; charset=UTF-8", page);
		} else if (op.isEmpty()) {
			setValues(r, in);
			String action = r.param("actionType");
			String next = r.param("nextActivityTypeId");
			String formAction = r.param("formAction");
			if ("Commit Changes".equals(action) && in.edited != null) {
				in.edited.values.clear();
				in.edited.values.putAll(in.values);
				in.edited.updated = new Date();
				store.instances.remove(in.id);
				send(r.ex, 200, "text/plain", "Changes committed");
			} else if ("Cancel Changes".equals(action) || "dispose".equals(next)) {
				store.instances.remove(in.id);
				send(r.ex, 200, "text/plain", "Disposed");
			} else if ("save".equals(next) || "Save".equals(formAction)) {
				save(r, in);
			} else if ("previous".equals(next)) {
				in.activity = Math.max(0, in.activity - 1);
				send(r.ex, 200, "text/plain", "Activity " + activity(in));
			} else if (in.formType.isFlow() && "next".equals(next) && in.activity < in.formType.activities.size() - 1) {
				in.activity++;
				send(r.ex, 200, "text/plain", "Activity " + activity(in));
			} else if ("next".equals(next) || "Submit".equals(formAction)) {
				submit(r, in);
			} else {
				throw new Reply(400, "No action");
			}
		} else {
			throw new Reply(404, "Not found");
		}
	}

	Submission store(Instance in, String state) {
		Submission s = in.edited != null ? in.edited : store.submissions.get(in.id);
		if (s == null) {
			s = new Submission();
			s.id = in.id;
			s.formType = in.formType;
			s.user = in.user;
			store.submissions.put(s.id, s);
		}
		s.state = state;
		s.values.clear();
		s.values.putAll(in.values);
		s.updated = new Date();
		return s;
	}

	void save(Request r, Instance in) throws IOException {
		store(in, "SAVED");
		if ("true".equals(r.param("dispose"))) {
			store.instances.remove(in.id);
		}
		send(r.ex, 200, "text/plain", "Saved");
	}

	void submit(Request r, Instance in) throws IOException {
		Submission s = store(in, "SUBMITTED");
		store.instances.remove(in.id);
		String accept = r.ex.getRequestHeaders().getFirst("Accept");
		if (accept != null && accept.contains("text/html")) {
			send(r.ex, 200, "application/xhtml+xml; charset=UTF-8", Pages.page(in.formType.name, "<p>Submitted.</p>\n"));
			return;
		}
		String boundary = "obvefen-" + Store.newId();
		send(r.ex, 200, "multipart/form-data; boundary=" + boundary, Pages.multipart(boundary, "data.xml", "text/xml",
				Pages.data(s.formType, s.values).getBytes("UTF-8"), "snapshot.pdf", "application/pdf",
				Pages.pdf(s.formType, s.values)));
	}
}
