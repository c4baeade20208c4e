package com.obvefen.forms.client;

import com.google.gdata.data.BaseEntry;

/**
 * A locale of a form type.
 */
public class LocaleEntry extends BaseEntry<LocaleEntry> {
}
