/*
 * Stand-in for the obvefen Forms server: not the real server, only enough of it for the client
 * library and the tutorial to run against. This file writes what the stand-in answers: Atom,
 * XHTML pages, the form's XSD and XML data, small PDFs and multipart replies.
 */
package com.obvefen.forms.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import com.obvefen.forms.stub.Store.Control;
import com.obvefen.forms.stub.Store.FormType;

class Pages {

	static final String FD = "http://schemas.obvefen.com/fdata/2008";
	static final String KIND = FD + "#kind";
	static final String STATE = FD + "#submissionstate";

	static String esc(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String date(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	/** An Atom entry under construction. */
	static class Entry {
		final StringBuilder sb = new StringBuilder();

		Entry(String id, String title, String summary, Date published, Date updated) {
			sb.append("<entry><id>").append(esc(id)).append("</id>");
			if (published != null) {
				sb.append("<published>").append(date(published)).append("</published>");
			}
			sb.append("<updated>").append(date(updated != null ? updated : new Date())).append("</updated>");
			sb.append("<title type=\"text\">").append(esc(title)).append("</title>");
			if (summary != null) {
				sb.append("<summary type=\"text\">").append(esc(summary)).append("</summary>");
			}
		}

		Entry cat(String scheme, Object term) {
			return cat(scheme, term, null);
		}

		Entry cat(String scheme, Object term, String label) {
			sb.append("<category scheme=\"").append(esc(scheme)).append("\" term=\"").append(esc(String.valueOf(term)))
					.append('"');
			if (label != null) {
				sb.append(" label=\"").append(esc(label)).append('"');
			}
			sb.append("/>");
			return this;
		}

		/** A link; a rel without ':' is an obvefen relation (fd#rel) unless it is self, edit, ... */
		Entry link(String rel, String type, String href) {
			sb.append(Pages.link(rel, type, href));
			return this;
		}

		Entry key(String id, String name, String value) {
			sb.append("<fd:key id=\"").append(esc(id)).append("\" name=\"").append(esc(name)).append("\" value=\"")
					.append(esc(value)).append("\"/>");
			return this;
		}

		Entry media(String src) {
			sb.append("<content type=\"application/zip\" src=\"").append(esc(src)).append("\"/>");
			return link("edit-media", "application/zip", src);
		}

		Entry text(String text) {
			sb.append("<content type=\"text\">").append(esc(text)).append("</content>");
			return this;
		}

		@Override
		public String toString() {
			return sb.toString() + "</entry>";
		}
	}

	static String link(String rel, String type, String href) {
		boolean atom = rel.equals("self") || rel.equals("edit") || rel.equals("edit-media") || rel.equals("next")
				|| rel.equals("previous") || rel.equals("alternate") || rel.contains(":");
		return "<link rel=\"" + esc(atom ? rel : FD + "#" + rel) + "\" type=\"" + esc(type) + "\" href=\"" + esc(href)
				+ "\"/>";
	}

	static String atomDocument(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body.replaceFirst("^<(entry|feed)",
				"<$1 xmlns=\"http://www.w3.org/2005/Atom\" xmlns:fd=\"" + FD + "\"");
	}

	// ---- XHTML pages

	static String page(String title, String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>"
				+ esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>\n" + body + "</body></html>\n";
	}

	/**
	 * The form of an instance: an input for each control, and the actions that post back to it.
	 * Without an action the inputs are read-only.
	 */
	static String form(FormType ft, String activity, Map<String, String> values, String action, String... buttons) {
		StringBuilder sb = new StringBuilder();
		if (activity != null) {
			sb.append("<p>Activity: ").append(esc(activity)).append("</p>\n");
		}
		if (action != null) {
			sb.append("<form method=\"post\" action=\"").append(esc(action)).append("\">\n");
		}
		for (Control c : ft.controls) {
			sb.append("<p><label>").append(esc(c.name)).append(" <input name=\"").append(esc(c.name))
					.append("\" value=\"").append(esc(values.get(c.name))).append('"')
					.append(action == null || c.readonly ? " readonly=\"readonly\"" : "").append("/></label></p>\n");
		}
		if (action != null) {
			for (int i = 0; i < buttons.length; i += 2) {
				sb.append("<input type=\"submit\" name=\"").append(buttons[i]).append("\" value=\"")
						.append(esc(buttons[i + 1])).append("\"/>\n");
			}
			sb.append("</form>\n");
		}
		return page(ft.name, sb.toString());
	}

	// ---- XML data and schema of a form

	static String data(FormType ft, Map<String, String> values) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<");
		sb.append(ft.root).append(" xmlns=\"").append(esc(ft.namespace())).append("\">\n");
		for (Control c : ft.controls) {
			sb.append("  <").append(c.name).append('>').append(esc(values.get(c.name))).append("</").append(c.name)
					.append(">\n");
		}
		return sb.append("</").append(ft.root).append(">\n").toString();
	}

	static String xsd(FormType ft) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"")
				.append(esc(ft.namespace())).append("\" elementFormDefault=\"qualified\">\n");
		sb.append("  <xs:element name=\"").append(ft.root).append("\">\n    <xs:complexType>\n      <xs:sequence>\n");
		for (Control c : ft.controls) {
			sb.append("        <xs:element name=\"").append(c.name).append("\" type=\"xs:string\"")
					.append(c.required ? "" : " minOccurs=\"0\"").append("/>\n");
		}
		return sb.append("      </xs:sequence>\n    </xs:complexType>\n  </xs:element>\n</xs:schema>\n").toString();
	}

	// ---- PDF

	/** A one-page PDF with a line of text for each given line. */
	static byte[] pdf(String title, List<String> lines) throws IOException {
		StringBuilder text = new StringBuilder("BT /F1 14 Tf 50 780 Td (" + pdfText(title) + ") Tj /F1 11 Tf");
		for (String line : lines) {
			text.append(" 0 -18 Td (").append(pdfText(line)).append(") Tj");
		}
		text.append(" ET");
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
				"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream" };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("%PDF-1.4\n".getBytes("ISO-8859-1"));
		List<Integer> offsets = new ArrayList<Integer>();
		for (int i = 0; i < objects.length; i++) {
			offsets.add(out.size());
			out.write(((i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n").getBytes("ISO-8859-1"));
		}
		int xref = out.size();
		StringBuilder sb = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int offset : offsets) {
			sb.append(String.format("%010d 00000 n \n", offset));
		}
		sb.append("trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
		out.write(sb.toString().getBytes("ISO-8859-1"));
		return out.toByteArray();
	}

	private static String pdfText(String s) {
		return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").replaceAll("[^\\x20-\\x7e]", "?");
	}

	static byte[] pdf(FormType ft, Map<String, String> values) throws IOException {
		List<String> lines = new ArrayList<String>();
		for (Control c : ft.controls) {
			lines.add(c.name + ": " + (values.get(c.name) != null ? values.get(c.name) : ""));
		}
		return pdf(ft.name, lines);
	}

	// ---- multipart/form-data reply

	/** The body of parts (name, content type, bytes, ...) between the given boundary. */
	static byte[] multipart(String boundary, Object... parts) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < parts.length; i += 3) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\"; filename=\""
					+ parts[i] + "\"\r\nContent-Type: " + parts[i + 1] + "\r\n\r\n").getBytes("UTF-8"));
			out.write((byte[]) parts[i + 2]);
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}
}
