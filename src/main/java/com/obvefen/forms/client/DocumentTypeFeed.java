package com.obvefen.forms.client;

import com.google.gdata.data.BaseFeed;

/**
 * The document types of a form type or schema.
 */
public class DocumentTypeFeed extends BaseFeed<DocumentTypeFeed, DocumentTypeEntry> {

	/**
	 * Registers DocumentTypeEntry so the parser builds each entry as that class.
	 */
	public DocumentTypeFeed() {
		super(DocumentTypeEntry.class);
	}
}
