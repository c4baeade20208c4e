/*
 * Reads a control type's properties from its categories: single terms through Atom for control and
 * display type, flags for readonly, required and comment, and every category in the option scheme
 * as an Option of term and label.
 */
package com.obvefen.forms.client;

import com.google.gdata.data.BaseEntry;
import com.google.gdata.data.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * A control type of a form type.
 */
public class ControlTypeEntry extends BaseEntry<ControlTypeEntry> {

	private static final String OPTION_SCHEME = Atom.rel("option");

	/** An option of a choice control: its value and its label. */
	public static class Option {
		private final String value;
		private final String label;

		public Option(String value, String label) {
			this.value = value;
			this.label = label;
		}

		@Override
		public String toString() {
			return label + " (" + value + ")";
		}
	}

	public String getControlType() {
		return Atom.getTerm(this, Atom.rel("controltype"));
	}

	public String getDisplayType() {
		return Atom.getTerm(this, Atom.rel("displaytype"));
	}

	/**
	 * A flag is set only when its term is exactly true; a missing category or any other term reads
	 * as false.
	 */
	public boolean isReadonly() {
		return Atom.isTrue(this, Atom.rel("readonly"));
	}

	public boolean isRequired() {
		return Atom.isTrue(this, Atom.rel("required"));
	}

	public boolean isCommentEnabled() {
		return Atom.isTrue(this, Atom.rel("comment"));
	}

	/**
	 * Keeps category order and duplicates, and returns an empty list, not null, when the entry has
	 * no options.
	 */
	public List<Option> getOptions() {
		List<Option> options = new ArrayList<Option>();
		for (Category c : getCategories()) {
			if (OPTION_SCHEME.equals(c.getScheme())) {
				options.add(new Option(c.getTerm(), c.getLabel()));
			}
		}
		return options;
	}
}
