/*
 * Maps the id, name and value attributes of an fd:key element to fields: consumeAttributes fills
 * them while parsing, putAttributes writes them back, and getDefaultDescription declares the
 * element on entries that list keys.
 */
package com.obvefen.forms.client.ext;

import com.obvefen.forms.client.FormsService;
import com.google.gdata.data.AbstractExtension;
import com.google.gdata.data.AttributeGenerator;
import com.google.gdata.data.AttributeHelper;
import com.google.gdata.data.ExtensionDescription;
import com.google.gdata.util.ParseException;

/**
 * A key field of a submission or form type: &lt;fd:key id="..." name="..." value="..."/&gt;.
 */
public class Key extends AbstractExtension {

	private String id;
	private String name;
	private String value;

	public Key() {
		super(FormsService.OBVEFEN_SCHEMA_NS, "key");
	}

	public static ExtensionDescription getDefaultDescription() {
		// The flags declare the extension as not required, repeatable and not aggregated, which
		// lets entries read several keys with getRepeatingExtension.
		return new ExtensionDescription(Key.class, FormsService.OBVEFEN_SCHEMA_NS, "key", false, true, false);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	protected void putAttributes(AttributeGenerator generator) {
		generator.put("id", id);
		generator.put("name", name);
		generator.put("value", value);
	}

	@Override
	protected void consumeAttributes(AttributeHelper helper) throws ParseException {
		// Each attribute is optional, so an absent one leaves its field null.
		id = helper.consume("id", false);
		name = helper.consume("name", false);
		value = helper.consume("value", false);
	}
}
