/*
 * Stand-in for the obvefen Forms server: not the real server, only enough of it for the client
 * library and the tutorial to run against. This file keeps what the server is sent, in memory.
 */
package com.obvefen.forms.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** The stand-in's memory: users, sessions, applications, form types, instances, submissions. */
public class Store {

	static final String APP_FILE = "application.json";
	static final String FORMTYPE_FILE = "formtype.json";

	static String newId() {
		return "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 22);
	}

	static class User {
		String id, firstname, lastname, email, credentialClientId;
		List<String> roles = new ArrayList<String>();
		Date updated = new Date();

		User(String id) {
			this.id = id;
		}
	}

	static class Session {
		String id = newId(), apiKey = newId(), csrf = newId();
		/** the Authorization header of the GData requests of this session */
		String auth;
		User user;
	}

	static class App {
		String id, owner, name, description, script;
		List<FormType> formTypes = new ArrayList<FormType>();
		List<Schema> schemas = new ArrayList<Schema>();
		Date published = new Date(), updated = new Date();

		String fullId() {
			return id + "!" + owner;
		}
	}

	static class Control {
		String name, type, displayType;
		boolean key, required, readonly, comment;
		List<String[]> options = new ArrayList<String[]>();
	}

	static class FormType {
		String id, name, description, kind = "FORM", visibility = "PRIVATE", root = "form";
		boolean readOnly;
		App app;
		List<Control> controls = new ArrayList<Control>();
		List<String> activities = new ArrayList<String>();
		Date published = new Date(), updated = new Date();

		String fullId() {
			return id + "!" + app.id + "!" + app.owner;
		}

		boolean isFlow() {
			return "FLOW".equals(kind);
		}

		String namespace() {
			return "http://schemas.obvefen.com/forms/" + app.id + "/" + id;
		}

		Control control(String name) {
			for (Control c : controls) {
				if (c.name.equals(name)) {
					return c;
				}
			}
			return null;
		}
	}

	/** An open form or flow instance; edited is the submission it edits, if any. */
	static class Instance {
		String id = newId();
		FormType formType;
		User user;
		Map<String, String> values = new LinkedHashMap<String, String>();
		List<String> clicked = new ArrayList<String>();
		int activity;
		Submission edited;

		String fullId() {
			return id + "!" + formType.app.id + "!" + user.id;
		}
	}

	static class Submission {
		String id, state;
		FormType formType;
		User user;
		Map<String, String> values = new LinkedHashMap<String, String>();
		Date published = new Date(), updated = new Date();
	}

	static class Schema {
		String id = newId(), name, namespace;
		List<String> elements = new ArrayList<String>();
		byte[] archive;
		Date updated = new Date();
	}

	final String tenant, admin, password;
	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
	final Map<String, App> apps = new LinkedHashMap<String, App>();
	final List<Schema> schemas = new ArrayList<Schema>();
	final Map<String, Instance> instances = new LinkedHashMap<String, Instance>();
	final Map<String, Submission> submissions = new LinkedHashMap<String, Submission>();

	Store(String tenant, String admin, String password) {
		this.tenant = tenant;
		this.admin = admin;
		this.password = password;
		users.put(admin, new User(admin));
	}

	static String firstId(String id) {
		return id.split("!")[0];
	}

	FormType formType(String fullId) {
		for (App a : apps.values()) {
			for (FormType ft : a.formTypes) {
				if (ft.fullId().equals(fullId)) {
					return ft;
				}
			}
		}
		return null;
	}

	List<FormType> formTypes() {
		List<FormType> all = new ArrayList<FormType>();
		for (App a : apps.values()) {
			all.addAll(a.formTypes);
		}
		return all;
	}

	Schema schema(String id) {
		for (Schema s : schemas) {
			if (s.id.equals(id)) {
				return s;
			}
		}
		for (App a : apps.values()) {
			for (Schema s : a.schemas) {
				if (s.id.equals(id)) {
					return s;
				}
			}
		}
		return null;
	}

	// ---- archives

	static Map<String, byte[]> unzip(byte[] zip) throws IOException {
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			files.put(e.getName(), out.toByteArray());
		}
		return files;
	}

	public static byte[] zip(String name, String content) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry(name));
		zip.write(content.getBytes("UTF-8"));
		zip.close();
		return out.toByteArray();
	}

	static JSONObject readJson(byte[] zip, String name) throws IOException {
		byte[] file = unzip(zip).get(name);
		if (file == null) {
			throw new java.util.zip.ZipException("The archive holds no " + name);
		}
		return new JSONObject(new String(file, "UTF-8"));
	}

	/** Reads an application archive (application.json) into an application owned by owner. */
	App readApp(byte[] zip, String owner) throws IOException {
		JSONObject json = readJson(zip, APP_FILE);
		App app = new App();
		app.id = json.optString("id", newId());
		app.owner = owner;
		app.name = json.optString("name", app.id);
		app.description = json.optString("description", null);
		JSONArray fts = json.optJSONArray("formtypes");
		for (int i = 0; fts != null && i < fts.length(); i++) {
			readFormType(fts.getJSONObject(i), app);
		}
		return app;
	}

	FormType readFormType(JSONObject json, App app) {
		FormType ft = new FormType();
		ft.app = app;
		ft.id = json.optString("id", newId());
		ft.name = json.optString("name", ft.id);
		ft.description = json.optString("description", null);
		ft.kind = json.optString("kind", "FORM");
		ft.visibility = json.optString("visibility", "PRIVATE");
		ft.root = json.optString("root", "form");
		ft.readOnly = json.optBoolean("readonly");
		JSONArray controls = json.optJSONArray("controls");
		for (int i = 0; controls != null && i < controls.length(); i++) {
			JSONObject jc = controls.getJSONObject(i);
			Control c = new Control();
			c.name = jc.getString("name");
			c.type = jc.optString("type", "text");
			c.displayType = jc.optString("display", c.type);
			c.key = jc.optBoolean("key");
			c.required = jc.optBoolean("required");
			c.readonly = jc.optBoolean("readonly");
			c.comment = jc.optBoolean("comment");
			JSONArray options = jc.optJSONArray("options");
			for (int j = 0; options != null && j < options.length(); j++) {
				JSONObject o = options.getJSONObject(j);
				c.options.add(new String[] { o.getString("value"), o.optString("label", o.getString("value")) });
			}
			ft.controls.add(c);
		}
		JSONArray activities = json.optJSONArray("activities");
		for (int i = 0; activities != null && i < activities.length(); i++) {
			ft.activities.add(activities.getString(i));
		}
		FormType old = null;
		for (FormType f : app.formTypes) {
			if (f.id.equals(ft.id)) {
				old = f;
			}
		}
		app.formTypes.remove(old);
		app.formTypes.add(ft);
		app.updated = new Date();
		return ft;
	}

	static JSONObject toJson(FormType ft) {
		JSONObject json = new JSONObject().put("id", ft.id).put("name", ft.name).put("kind", ft.kind)
				.put("visibility", ft.visibility).put("root", ft.root).put("readonly", ft.readOnly)
				.putOpt("description", ft.description).put("activities", new JSONArray(ft.activities));
		JSONArray controls = new JSONArray();
		for (Control c : ft.controls) {
			JSONArray options = new JSONArray();
			for (String[] o : c.options) {
				options.put(new JSONObject().put("value", o[0]).put("label", o[1]));
			}
			controls.put(new JSONObject().put("name", c.name).put("type", c.type).put("display", c.displayType)
					.put("key", c.key).put("required", c.required).put("readonly", c.readonly)
					.put("comment", c.comment).put("options", options));
		}
		return json.put("controls", controls);
	}

	static byte[] archive(App app) throws IOException {
		JSONArray fts = new JSONArray();
		for (FormType ft : app.formTypes) {
			fts.put(toJson(ft));
		}
		return zip(APP_FILE, new JSONObject().put("id", app.id).put("name", app.name)
				.putOpt("description", app.description).put("formtypes", fts).toString(2));
	}

	static byte[] archive(FormType ft) throws IOException {
		return zip(FORMTYPE_FILE, toJson(ft).toString(2));
	}

	/** Reads a schema archive: the target namespace and root elements of its XSD files. */
	static Schema readSchema(byte[] zip, String name) throws Exception {
		Schema schema = new Schema();
		schema.archive = zip;
		schema.name = name;
		for (Map.Entry<String, byte[]> file : unzip(zip).entrySet()) {
			if (!file.getKey().endsWith(".xsd")) {
				continue;
			}
			Element root = parse(file.getValue()).getDocumentElement();
			schema.namespace = root.getAttribute("targetNamespace");
			if (schema.name == null) {
				schema.name = file.getKey();
			}
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && "element".equals(n.getLocalName())) {
					schema.elements.add(((Element) n).getAttribute("name"));
				}
			}
		}
		if (schema.namespace == null) {
			throw new IOException("The archive holds no XSD");
		}
		return schema;
	}

	static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	/** Fills the controls whose names match the leaf elements of an XML document. */
	static void fill(Instance instance, byte[] xml) throws Exception {
		NodeList all = parse(xml).getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			String name = e.getLocalName() != null ? e.getLocalName() : e.getTagName();
			if (instance.formType.control(name) != null && e.getElementsByTagName("*").getLength() == 0) {
				instance.values.put(name, e.getTextContent().trim());
			}
		}
	}

	/**
	 * Reads the _data form "(k:'v',n:1,a:!('x','y'!))" of the client's Helper.generateData; an
	 * array value is joined with commas.
	 */
	static Map<String, String> parseData(String data) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		String s = data.trim();
		if (s.startsWith("(") && s.endsWith(")")) {
			s = s.substring(1, s.length() - 1);
		}
		int i = 0;
		while (i < s.length()) {
			int colon = s.indexOf(':', i);
			if (colon < 0) {
				break;
			}
			String key = s.substring(i, colon).trim();
			StringBuilder value = new StringBuilder();
			i = colon + 1;
			boolean quoted = false, array = false;
			while (i < s.length()) {
				char c = s.charAt(i);
				if (c == '\'') {
					quoted = !quoted;
				} else if (!quoted && s.startsWith("!(", i)) {
					array = true;
					i++;
				} else if (!quoted && s.startsWith("!)", i)) {
					array = false;
					i++;
				} else if (!quoted && !array && c == ',') {
					break;
				} else {
					value.append(c);
				}
				i++;
			}
			values.put(key, value.toString());
			i++;
		}
		return values;
	}
}
