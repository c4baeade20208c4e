package com.obvefen.forms.client;

import com.google.gdata.data.BaseEntry;

/**
 * A document type; its title is &lt;namespace&gt;#&lt;root element&gt;.
 */
public class DocumentTypeEntry extends BaseEntry<DocumentTypeEntry> {
}
