package com.obvefen.forms.client;

import com.google.gdata.data.BaseEntry;

import java.net.URL;

/**
 * A document type; its title is &lt;namespace&gt;#&lt;root element&gt;.
 */
public class DocumentTypeEntry extends BaseEntry<DocumentTypeEntry> {

	public DocumentTypeEntry() {
		super();
	}

	public DocumentTypeEntry(BaseEntry<?> sourceEntry) {
		super(sourceEntry);
	}
}
