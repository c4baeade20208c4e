package com.obvefen.forms;

import com.obvefen.forms.cli.ApiHelper;
import com.obvefen.forms.cli.Tutorial;
import com.obvefen.forms.client.FormTypeEntry;
import com.obvefen.forms.client.FormsService;
import com.obvefen.forms.client.Helper;
import com.obvefen.forms.stub.StubServer;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The in-process stand-in server of the tests, and the calls they share.
 */
public class StandIn {

	public static final String TENANT = "doe.com";
	public static final String ADMIN = "admin";
	public static final String PASSWORD = "secret";

	public final StubServer server;

	public StandIn() throws Exception {
		// url and signIn ask the server for its port instead of relying on the one passed here.
		server = new StubServer(0, TENANT, ADMIN, PASSWORD, null, null);
	}

	public String url() {
		return "http://localhost:" + server.getPort();
	}

	public FormsService signIn() throws Exception {
		FormsService fs = new FormsService("localhost", server.getPort());
		// The user name is admin@tenant, matching the account the server was built with.
		fs.login(ADMIN + "@" + TENANT, PASSWORD);
		return fs;
	}

	/** Uploads the embedded Contacts application and returns its contact form. */
	public static FormTypeEntry contacts(FormsService fs) throws Exception {
		// Override is true, so a rerun replaces the application; schema validation is off.
		ApiHelper.getUserEntry(fs).getApplicationFeed()
				.uploadApplication(Tutorial.class.getResourceAsStream(Tutorial.APP_RESOURCE), true, false);
		return ApiHelper.getEntry(fs, FormTypeEntry.class, Tutorial.getFormTypeId(fs.getUsername()));
	}

	/** A contact made the way a caller makes it: create with _data, set a control, submit. */
	public static URL contact(FormsService fs, FormTypeEntry form, String first, String last, String email,
			boolean submit) throws Exception {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("firstname", first);
		data.put("email", email);
		// firstname and email go in through _data, while lastname is set afterwards as a control,
		// so both paths are exercised.
		URL instance = ApiHelper.createFormInstance(fs, form, data, null);
		Helper.updateControlValue(fs, instance, "lastname", last);
		// A submitted contact and a saved one reach different submission states.
		if (submit) {
			Helper.submitInstance(fs, instance);
		} else {
			Helper.saveInstance(fs, instance);
		}
		return instance;
	}
}
