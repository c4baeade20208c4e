package com.obvefen.forms.client;

import com.google.gdata.data.BaseEntry;
import com.google.gdata.data.TextContent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A control of a form instance; its title is the control name and its content its state (JSON).
 */
public class ControlEntry extends BaseEntry<ControlEntry> {

	public String getControlName() {
		return getTitle() != null ? getTitle().getPlainText() : null;
	}

	/** The state of the control (value, index, ...), or null when the entry carries none. */
	public JSONObject getControlState() throws JSONException {
		// Other content kinds, or no content, give null; content that is not valid JSON throws
		// JSONException.
		if (!(getContent() instanceof TextContent)) {
			return null;
		}
		return new JSONObject(((TextContent) getContent()).getContent().getPlainText());
	}
}
