package com.obvefen.forms.client;

import com.google.gdata.data.BaseEntry;

/**
 * A style of a form type.
 */
public class StyleEntry extends BaseEntry<StyleEntry> {
}
