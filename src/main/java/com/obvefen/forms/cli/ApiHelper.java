/*
 * Command-line helpers over the forms client API that format entries and feeds as fixed-width text
 * tables, fetch feeds and entries from a FormsService, create and upload entries, and compute
 * paging from feed self links. The entry printers share one private routine for the common ID,
 * URL, date, name and description rows, then add rows specific to each type. Feed printers write a
 * header and then one numbered row per entry. The paging helpers read start-index and max-results
 * from the query string of the feed's self link. Every member is static and the class keeps no
 * fields between calls.
 */
package com.obvefen.forms.cli;

import com.obvefen.forms.client.ApplicationEntry;
import com.obvefen.forms.client.ApplicationFeed;
import com.obvefen.forms.client.ControlTypeEntry;
import com.obvefen.forms.client.ControlTypeFeed;
import com.obvefen.forms.client.DocumentTypeFeed;
import com.obvefen.forms.client.FormTypeEntry;
import com.obvefen.forms.client.FormTypeFeed;
import com.obvefen.forms.client.FormTypeQuery;
import com.obvefen.forms.client.FormsService;
import com.obvefen.forms.client.Helper;
import com.obvefen.forms.client.SchemaEntry;
import com.obvefen.forms.client.SchemaFeed;
import com.obvefen.forms.client.SubmissionEntry;
import com.obvefen.forms.client.SubmissionFeed;
import com.obvefen.forms.client.SubmissionQuery;
import com.obvefen.forms.client.TaskEntry;
import com.obvefen.forms.client.TaskFeed;
import com.obvefen.forms.client.TaskQuery;
import com.obvefen.forms.client.UserEntry;
import com.obvefen.forms.client.ext.Key;
import com.google.gdata.client.Query;
import com.google.gdata.data.BaseEntry;
import com.google.gdata.data.BaseFeed;
import com.google.gdata.data.Category;
import com.google.gdata.data.ILink;
import com.google.gdata.data.Link;
import com.google.gdata.data.MediaContent;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.media.MediaSource;
import com.google.gdata.data.media.MediaStreamSource;
import com.google.gdata.util.ResourceNotFoundException;
import com.google.gdata.util.ServiceException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiHelper {

	/**
	 * Returns the title as plain text, or null when the entry has no title; the printers hand this
	 * straight to a %s format, which writes null as the text "null".
	 */
	public static <T extends BaseEntry<T>> String getName(T entry) {
		if (entry.getTitle() != null)
			return entry.getTitle().getPlainText();
		return null;	
	}
	
	/**
	 * Returns the summary as plain text, or null when there is none, formatted the same way as the
	 * name.
	 */
	public static <T extends BaseEntry<T>> String getDescription(T entry) {
		if (entry.getSummary() != null)
			return entry.getSummary().getPlainText();
		return null;
	}

	/**
	 * Appends the rows shared by the entry printers, each a right-aligned 20-character label, a
	 * bar and a 60-character value, and returns the same buffer so callers can add their own rows.
	 * URL and PUBLISHED are written only when present; ID, UPDATED, NAME and DESCRIPTION are
	 * always written.
	 */
	private static <T extends BaseEntry<T>> StringBuffer print(StringBuffer sb, T e) {		
		sb.append(String.format("%20s | %-60s%n", "ID", e.getId()));
		if (e.getSelfLink() != null)
			sb.append(String.format("%20s | %60s%n", "URL", e.getSelfLink()
					.getHref()));
		if (e.getPublished() != null)
			sb.append(String.format("%20s | %-60s%n", "PUBLISHED", e
					.getPublished()));
		sb.append(String.format("%20s | %-60s%n", "UPDATED", e.getUpdated()));
		sb.append(String.format("%20s | %-60s%n", "NAME", getName(e)));
		sb.append(String
				.format("%20s | %-60s%n", "DESCRIPTION", getDescription(e)));
		return sb;
	}

	/**
	 * Overloads are chosen at compile time by the argument's static type, so an entry typed only
	 * as a generic BaseEntry gets just the common rows, even when it is a submission or form type.
	 */
	public static <T extends BaseEntry<T>> String print(T e) {
		return print(new StringBuffer(), e).toString();
	}

	/**
	 * Adds kind, state, error flag and error description, then a KEYS table with 20-character ID,
	 * NAME and VALUE columns; the table header is written only when the entry has at least one
	 * key.
	 */
	public static String print(SubmissionEntry e) {
		StringBuffer sb = print(new StringBuffer(), e);
		sb.append(String.format("%20s | %-60s%n", "KIND", e.getKind()));
		sb.append(String.format("%20s | %-60s%n", "STATE", e.getState()));
		sb.append(String.format("%20s | %-60s%n", "ERROR", e.isError()));
		sb.append(String.format("%20s | %-60s%n", "ERROR DESCR.", e
				.getErrorDescription()));
		if (e.getKeys().iterator().hasNext()) {
			sb.append(String.format("%20s | %-20s%-20s%-20s%n", "KEYS", "ID", "NAME",
					"VALUE"));
			for (Iterator<Key> i = e.getKeys().iterator(); i.hasNext();) {
				Key k = i.next();
				sb.append(String.format("%20s | %-20s%-20s%-20s%n", "", k.getId(), k.getName(),
						k.getValue()));
			}
		}
		return sb.toString();
	}

	/**
	 * Same layout as the submission printer, with the read-only flag and visibility in place of
	 * the state and error rows.
	 */
	public static String print(FormTypeEntry e) {
		StringBuffer sb = new StringBuffer();
		print(sb, e);
		sb.append(String.format("%20s | %-60s%n", "KIND", e.getKind()));
		sb.append(String.format("%20s | %-60s%n", "READONLY", e.isReadOnly()));
		sb.append(String.format("%20s | %-60s%n", "VISIBILITY", e
				.getVisibility()));
		if (e.getKeys().iterator().hasNext()) {
			sb.append(String.format("%20s | %-20s%-20s%-20s%n", "KEYS", "ID", "NAME",
					"VALUE"));
			for (Iterator<Key> i = e.getKeys().iterator(); i.hasNext();) {
				Key k = i.next();
				sb.append(String.format("%20s | %-20s%-20s%-20s%n", "", k.getId(), k.getName(),
						k.getValue()));
			}
		}
		return sb.toString();
	}

	/**
	 * Each option is printed through its toString on its own row under an OPTIONS label; with no
	 * options, no OPTIONS row is written.
	 */
	public static String print(ControlTypeEntry e) {
		StringBuffer sb = new StringBuffer();
		print(sb, e);
		sb.append(String.format("%20s | %-60s%n", "CONTROL TYPE", e
				.getControlType()));
		sb.append(String.format("%20s | %-60s%n", "DISPLAY TYPE", e
				.getDisplayType()));
		sb.append(String.format("%20s | %-60s%n", "READONLY", e.isReadonly()));
		sb.append(String.format("%20s | %-60s%n", "REQUIRED", e.isRequired()));
		sb.append(String.format("%20s | %-60s%n", "COMMENTS?", e
				.isCommentEnabled()));
		if (e.getOptions().size() > 0) {
			sb.append(String.format("%20s | %-60s%n", "OPTIONS", ""));
			for (ControlTypeEntry.Option o : e.getOptions()) {
				sb.append(String.format("%20s | %-60s%n", "", o));
			}
		}
		return sb.toString();
	}

	/**
	 * Application entries get only the common rows.
	 */
	public static String print(ApplicationEntry e) {
		StringBuffer sb = new StringBuffer();
		print(sb, e);
		return sb.toString();
	}

	/**
	 * User entries get only the common rows.
	 */
	public static String print(UserEntry e) {
		StringBuffer sb = new StringBuffer();
		print(sb, e);
		return sb.toString();
	}

	/**
	 * Rows are numbered from 1 in entry order for the loaded page only, and these numbers are the
	 * indexes findByIndex accepts.
	 */
	public static <F extends BaseFeed<F, E>, E extends BaseEntry<E>> String print(
			F feed) {
		StringBuffer sb = new StringBuffer();
		if (feed.getSelfLink() != null)
			sb.append(String.format("%3s ! %-60s%n", "URL", feed.getSelfLink()
					.getHref()));
		sb.append(String.format("%3s | %-40s | %-40s%n", "#", "NAME",
				"DESCRIPTION"));
		for (int i = 0; i < feed.getEntries().size(); i++) {
			E e = feed.getEntries().get(i);
			sb.append(String.format("%3d | %-40s | %-40s%n", i + 1, getName(e),
					getDescription(e)));
		}

		return sb.toString();
	}

	/**
	 * The NAMESPACE column comes from getNameSpace, which fetches each schema's document-type
	 * feed, so printing makes one service request per entry and can throw the exceptions declared
	 * here.
	 */
	public static String print(SchemaFeed feed) throws MalformedURLException,
			IOException, ServiceException {
		StringBuffer sb = new StringBuffer();
		if (feed.getSelfLink() != null)
			sb.append(String.format("%3s ! %-60s%n", "URL", feed.getSelfLink()
					.getHref()));
		sb.append(String.format("%3s | %-40s | %-40s | %-80s%n", "#", "NAME",
				"DESCRIPTION", "NAMESPACE"));
		for (int i = 0; i < feed.getEntries().size(); i++) {
			SchemaEntry e = feed.getEntries().get(i);
			sb.append(String.format("%3d | %-40s | %-40s | %-80s%n", i + 1,
					getName(e), getDescription(e), getNameSpace(e)));
		}

		return sb.toString();
	}

	/**
	 * Writes the common rows itself rather than through the shared routine, then adds the
	 * namespace, which needs a service request.
	 */
	public static String print(SchemaEntry entry)
			throws MalformedURLException, IOException, ServiceException {
		StringBuffer sb = new StringBuffer();
								
		sb.append(String.format("%20s | %-60s%n", "ID", entry.getId()));
		if (entry.getSelfLink() != null)
			sb.append(String.format("%20s | %60s%n", "URL", entry.getSelfLink()
					.getHref()));
		if (entry.getPublished() != null)
			sb.append(String.format("%20s | %-60s%n", "PUBLISHED", entry
					.getPublished()));
		sb.append(String.format("%20s | %-60s%n", "UPDATED", entry.getUpdated()));
		sb.append(String.format("%20s | %-60s%n", "NAME", getName(entry)));
		sb.append(String.format("%20s | %-60s%n", "DESCRIPTION", getDescription(entry)));
		sb.append(String.format("%20s | %-60s%n", "NAMESPACE", getNameSpace(entry)));

		return sb.toString();
	}

	/**
	 * Prints every page with no row limit.
	 */
	public static String print(SubmissionFeed feed) throws ServiceException {
		return print(feed, null);
	}
	
	/**
	 * Walks the page chain from this feed through getNext until a page is null or empty, twice.
	 * The first pass collects distinct key names in order of first appearance and adds one
	 * 15-character header column per name. The second pass writes one row per entry with a running
	 * number, id, dates, kind, state, whether a snapshot link exists, and one cell per collected
	 * key.
	 */
	public static String print(SubmissionFeed feed, Integer maxRecordsToPrint) throws ServiceException {
		StringBuffer sb = new StringBuffer();
		if (feed.getSelfLink() != null)
			sb.append(String.format("%3s ! %-60s%n", "URL", feed.getSelfLink()
					.getHref()));
		sb.append(String.format("%3s | %-23s | %-23s | %-23s | %-6s | %-10s | %4s", "#",
				"ID", "CREATED", "UPDATED", "KIND", "STATE", "PDF?"));
		// A key name's position in this list decides its column, so the header and every row use
		// the same order.
		List<String> columns = new ArrayList<String>();
		for (SubmissionFeed page = feed; page != null && page.getEntries().size() > 0; page = page
				.getNext()) {
			for (int i = 0; i < page.getEntries().size(); i++) {
				SubmissionEntry e = page.getEntries().get(i);
				for (Key k : e.getKeys()) {
					if (!columns.contains(k.getName())) {
						sb.append(String.format(" | %-15s ",
								k.getName().toUpperCase()));
						columns.add(k.getName());
					}
				}
			}
		}
		sb.append("\n");
		int entriesPrinted = 0;
		// count numbers rows across all pages, unlike the feed printers that number each page from
		// 1.
		int count = 0;
		for (SubmissionFeed page = feed; page != null && page.getEntries().size() > 0; page = page
				.getNext()) {
			for (int i = 0; i < page.getEntries().size(); i++) {
				// The counter runs only when a limit is set; with a limit of 2 the third entry
				// brings it to 3 and the break leaves the loop over that page's entries.
				if (maxRecordsToPrint != null) {
					entriesPrinted++;
					if (entriesPrinted > maxRecordsToPrint)
						break;
				}
				SubmissionEntry e = page.getEntries().get(i);
				// PDF? is true when a snapshot link of any content type exists.
				boolean hasSnapshot = (getSubmissionSnapshotLink(e) != null);
				sb.append(String.format("%3d | %-23s | %-23s | %-23s | %-6s | %-10s | %4s",
						++count, e.getId(), e.getPublished(), e.getUpdated(), e.getKind(), e
								.getState(), hasSnapshot));

				// A row gets a cell for every column, empty where the entry has no such key, so
				// values stay under their headers. Values are cut to the 15-character column;
				// "abcdefghijklmnopqrstuvwxyz" prints as "abcdefghijklmno".
				for (int j = 0; j < columns.size(); j++) {
					String col = columns.get(j);
					String value = "";
					for (Key k : e.getKeys()) {
						if (col.equals(k.getName())) {
							value = k.getValue().substring(0,
									Math.min(k.getValue().length(), 15));
						}
					}
					sb.append(String.format(" | %-15s ", value));
				}
				sb.append("\n");
			}
		}
		return sb.toString();
	}

	/**
	 * Rows are numbered per loaded page and each line ends with a newline appended after the
	 * formatted text.
	 */
	public static String print(TaskFeed feed) {
		StringBuffer sb = new StringBuffer();
		if (feed.getSelfLink() != null)
			sb.append(String.format("%3s ! %-60s%n", "URL", feed.getSelfLink()
					.getHref()));
		sb.append(String.format("%3s | %-23s | %-23s | %-23s | %-6s | %-10s | %-6s", "#",
				"ID", "CREATED", "UPDATED", "KIND", "STATE", "NAME"))
				.append("\n");
		for (int i = 0; i < feed.getEntries().size(); i++) {
			TaskEntry e = feed.getEntries().get(i);
			sb.append(String.format("%3d | %-23s | %-23s | %-23s | %-6s | %-10s | %-6s",
					i + 1, e.getId(), e.getPublished(), e.getUpdated(), e.getKind(), e
							.getState(), getName(e))).append("\n");
		}

		return sb.toString();
	}

	/**
	 * One row per form type with update time, kind, read-only flag, visibility and name.
	 */
	public static String print(FormTypeFeed feed) {
		StringBuffer sb = new StringBuffer();
		if (feed.getSelfLink() != null)
			sb.append(String.format("%3s ! %-60s%n", "URL", feed.getSelfLink()
					.getHref()));
		sb.append(String.format("%3s | %-30s | %-6s | %-8s | %-15s | %-40s%n", "#",
				"UPDATED", "KIND", "READONLY", "VISIBILITY", "NAME"));
		for (int i = 0; i < feed.getEntries().size(); i++) {
			FormTypeEntry e = feed.getEntries().get(i);
			sb.append(String.format(
					"%3d | %-30s | %-6s | %-8s | %-15s | %-40s%n", i + 1, e
							.getUpdated(), e.getKind(), e.isReadOnly(), e
							.getVisibility(), getName(e)));
		}

		return sb.toString();
	}

	/**
	 * One row per control with its control and display types, the read-only, required and comment
	 * flags, and its name.
	 */
	public static String print(ControlTypeFeed feed) {
		StringBuffer sb = new StringBuffer();
		if (feed.getSelfLink() != null)
			sb.append(String.format("%3s ! %-60s%n", "URL", feed.getSelfLink()
					.getHref()));
		sb
				.append(String
						.format(
								"%3s | %-18s | %-13s | %-10s | %-10s | %-10s | %-30s%n",
								"#", "CONTROL TYPE", "DISPLAY TYPE", "READONLY",
								"REQUIRED", "COMMENTS?", "NAME"));
		for (int i = 0; i < feed.getEntries().size(); i++) {
			ControlTypeEntry e = feed.getEntries().get(i);
			sb
					.append(String
							.format(
									"%3d | %-18s | %-13s | %-10s | %-10s | %-10s | %-30s%n",
									i + 1, e.getControlType(), e
											.getDisplayType(),
									e.isReadonly(), e.isRequired(), e
											.isCommentEnabled(), getName(e)));
		}
		return sb.toString();
	}

	/**
	 * Works for any list of ILink, such as an entry's document links, numbering rows from 1.
	 */
	public static <L extends ILink> String print(List<L> links) {
		StringBuffer sb = new StringBuffer();
		sb.append(String.format("%3s | %-24s | %-30s | %-60s%n", "#", "REL",
				"TYPE", "HREF"));
		for (int i = 0; i < links.size(); i++) {
			L l = links.get(i);
			sb.append(String.format("%3d | %-24s | %-30s | %-60s%n", i + 1, l
					.getRel(), l.getType(), l.getHref()));
		}
		return sb.toString();
	}

	/**
	 * Resolves the entry URL from the class and id, then fetches it; a missing resource gives null
	 * instead of an exception, while other service errors still propagate to the caller.
	 */
	public static <E extends BaseEntry<E>> E getEntry(FormsService s,
			Class<E> entryCls, String entryId) throws IOException,
			ServiceException {
		try {
			URL entryUrl = s.getEntryURL(entryCls, entryId);
			return s.getEntry(entryUrl, entryCls);
		} catch (ResourceNotFoundException e) {
			return null;
		}
	}

	/**
	 * entryIndex is 1-based to match the printed row numbers; 0, negatives and values past the
	 * loaded page give null, so index 3 on a page of 2 entries returns null.
	 */
	public static <F extends BaseFeed<F, E>, E extends BaseEntry<E>> E findByIndex(
			F f, int entryIndex) {
		if (entryIndex < 1 || entryIndex > f.getEntries().size())
			return null;
		return f.getEntries().get(entryIndex - 1);
	}

	/**
	 * Linear search of the loaded page by exact id; a null id or no match gives null, and with
	 * duplicate ids the first entry wins.
	 */
	public static <F extends BaseFeed<F, E>, E extends BaseEntry<E>> E findById(
			F f, String id) {
		if (id == null)
			return null;
		for (E e : f.getEntries()) {
			if (id.equals(e.getId()))
				return e;
		}
		return null;
	}

	/**
	 * Moves the query forward by one page size taken from the feed: start 26 and size 25 set
	 * start-index 51. The query is changed in place and returned; whether that page exists is not
	 * checked.
	 */
	public static <F extends BaseFeed<F, E>, E extends BaseEntry<E>, Q extends Query> Q nextPage(
			F feed, Q query) {
		int start = getStartIndex(feed);
		int max = getMaxResults(feed);
		query.setStartIndex(start + max);
		return query;
	}

	/**
	 * Moves the query back by one page size, changing and returning the same query object.
	 */
	public static <F extends BaseFeed<F, E>, E extends BaseEntry<E>, Q extends Query> Q previousPage(
			F feed, Q query) {
		int start = getStartIndex(feed);
		int max = getMaxResults(feed);
		// The start index is clamped at 1, the first entry, so the first page cannot go below it;
		// with start 11 and size 25 the query is set to 1.
		query.setStartIndex(Math.max(1, start - max));
		return query;
	}

	public static <F extends BaseFeed<F, E>, E extends BaseEntry<E>> int getCurrentPage(
			F feed) {
		int start = getStartIndex(feed);
		int max = getMaxResults(feed);
		// With start 26 and size 25 this gives 25/25 + 1 = 2. The size comes from getMaxResults,
		// which falls back to the entry count, so a feed with no max-results and no entries is
		// on page 1.
		if (max <= 0)
			return 1;
		return Math.max((start - 1) / max + 1, 1);
	}

	/**
	 * Reads start-index from the self link href and defaults to 1 when it is absent; a value that
	 * is not a number makes Integer.valueOf throw NumberFormatException.
	 */
	public static <F extends BaseFeed<F, E>, E extends BaseEntry<E>> int getStartIndex(
			F feed) {
		Link self = feed.getSelfLink();
		Pattern p = Pattern.compile("start-index=([^&]+)");
		Matcher m = p.matcher(self.getHref());
		if (m.find())
			return Integer.valueOf(m.group(1));
		return 1;
	}

	/**
	 * Reads max-results the same way; without it the page size is the number of entries loaded, so
	 * an unpaged feed of 12 entries counts as size 12.
	 */
	public static <F extends BaseFeed<F, E>, E extends BaseEntry<E>> int getMaxResults(
			F feed) {
		Link self = feed.getSelfLink();
		Pattern p = Pattern.compile("max-results=([^&]+)");
		Matcher m = p.matcher(self.getHref());
		if (m.find())
			return Integer.valueOf(m.group(1));
		return feed.getEntries().size();
	}

	/**
	 * Fetches the task feed through a default query built on the service's task feed URL.
	 */
	public static TaskFeed getTaskFeed(FormsService service)
			throws IOException, ServiceException {
		URL feedUrl = service.getFeedURL(TaskFeed.class);
		TaskQuery query = new TaskQuery(feedUrl);
		return service.getFeed(query, TaskFeed.class);
	}

	/**
	 * With an owner form type its own submission feed is returned; otherwise the service-wide
	 * submission feed is fetched.
	 */
	public static SubmissionFeed getSubmissionFeed(FormsService service,
			FormTypeEntry owner) throws IOException, ServiceException {
		URL feedUrl = service.getFeedURL(SubmissionFeed.class);
		SubmissionQuery query = new SubmissionQuery(feedUrl);
		if (owner != null)
			return owner.getSubmissionFeed();
		return service.getFeed(query, SubmissionFeed.class);
	}

	/**
	 * An owner's own application feed takes precedence over the service-wide one.
	 */
	public static ApplicationFeed getApplicationFeed(FormsService service,
			UserEntry owner) throws IOException, ServiceException {
		if (owner != null)
			return owner.getApplicationFeed();
		URL feedUrl = service.getFeedURL(ApplicationFeed.class);
		return service.getFeed(feedUrl, ApplicationFeed.class);
	}

	/**
	 * An owner's own schema feed takes precedence over the service-wide one.
	 */
	public static SchemaFeed getSchemaFeed(FormsService service,
			ApplicationEntry owner) throws IOException, ServiceException {
		if (owner != null)
			return owner.getSchemaFeed();
		URL feedUrl = service.getFeedURL(SchemaFeed.class);
		return service.getFeed(feedUrl, SchemaFeed.class);
	}

	/**
	 * Any kind other than FORM or FLOW, including null, returns the unfiltered form-type feed and
	 * ignores the owner. For FORM or FLOW an owner's dedicated form or flow feed is used; without
	 * an owner the service-wide feed is queried with a category filter whose term is the kind.
	 */
	public static FormTypeFeed getFormTypeFeed(FormsService service,
			ApplicationEntry owner, String kind) throws IOException,
			ServiceException {
		if (!"FORM".equals(kind)
				&& !"FLOW".equals(kind)) {
			URL feedUrl = service.getFeedURL(FormTypeFeed.class);
			return service.getFeed(feedUrl, FormTypeFeed.class);
		}
		if (owner != null) {
			if ("FORM".equals(kind))
				return owner.getFormTypeFeed();
			else
				return owner.getFlowTypeFeed();
		}
		URL feedUrl = service.getFeedURL(FormTypeFeed.class);
		FormTypeQuery query = new FormTypeQuery(feedUrl);
		Query.CategoryFilter kindFilter = new Query.CategoryFilter();
		Category kindCategory = new Category(kind);
		kindFilter.addCategory(kindCategory);
		query.addCategoryFilter(kindFilter);
		return service.getFeed(query, FormTypeFeed.class);
	}

	/**
	 * Builds the entry from the feed and inserts it through the feed, returning the inserted
	 * entry; a null or empty name or description leaves the title or summary unset.
	 */
	public static ApplicationEntry createApplicationEntry(
			FormsService service, ApplicationFeed feed, String name,
			String description) throws ServiceException, IOException {
		ApplicationEntry entry = feed.createEntry();
		if (name != null && name.length() > 0)
			entry.setTitle(new PlainTextConstruct(name));
		if (description != null && description.length() > 0)
			entry.setSummary(new PlainTextConstruct(description));
		return feed.insert(entry);
	}

	/**
	 * Same as creating an application: title and summary are set only when non-empty, and the
	 * inserted entry is returned.
	 */
	public static FormTypeEntry createFormTypeEntry(FormsService service,
			FormTypeFeed feed, String name, String description)
			throws ServiceException, IOException {
		FormTypeEntry entry = feed.createEntry();
		if (name != null && name.length() > 0)
			entry.setTitle(new PlainTextConstruct(name));
		if (description != null && description.length() > 0)
			entry.setSummary(new PlainTextConstruct(description));
		return feed.insert(entry);
	}

	/**
	 * The stream is sent as application/zip media and the entry created from it is returned.
	 */
	public static FormTypeEntry uploadNewFormType(FormsService service,
			FormTypeFeed feed, InputStream is) throws ServiceException,
			IOException {
		MediaStreamSource ms = new MediaStreamSource(is, "application/zip");
		return feed.insert(ms);
	}

	/**
	 * Schemas are uploaded the same way as form types, as application/zip media.
	 */
	public static SchemaEntry uploadNewSchema(FormsService service,
			SchemaFeed feed, InputStream is) throws ServiceException,
			IOException {
		MediaStreamSource ms = new MediaStreamSource(is, "application/zip");
		return feed.insert(ms);
	}

	/**
	 * Casts the entry content to MediaContent, which throws ClassCastException for entries whose
	 * content is not media, fetches that media and passes its input stream and os to
	 * Helper.readStream.
	 */
	private static <E extends BaseEntry<E>> void download(FormsService fs, E e,
			OutputStream os) throws IOException, ServiceException {
		MediaContent mc = (MediaContent) e.getContent();
		MediaSource ms = fs.getMedia(mc);
		Helper.readStream(ms.getInputStream(), os);
	}

	public static void downloadFormType(FormsService service,
			FormTypeEntry entry, OutputStream os) throws IOException,
			ServiceException {
		download(service, entry, os);
	}

	public static void downloadApplication(FormsService service,
			ApplicationEntry entry, OutputStream os) throws IOException,
			ServiceException {
		download(service, entry, os);
	}

	/**
	 * Fetches the page named by the feed's next link; null when there is no next link, which tells
	 * a caller walking the pages to stop.
	 */
	public static <F extends BaseFeed<F, E>, E extends BaseEntry<E>> F next(
			FormsService service, F feed, Class<F> feedCls) throws IOException,
			ServiceException {
		Link nextLink = feed.getNextLink();
		if (nextLink == null)
			return null;
		URL nextUrl = new URL(nextLink.getHref());
		return service.getFeed(nextUrl, feedCls);
	}

	/**
	 * Fetches the page named by the feed's previous link, or returns null on the first page.
	 */
	public static <F extends BaseFeed<F, E>, E extends BaseEntry<E>> F previous(
			FormsService service, F feed, Class<F> feedCls) throws IOException,
			ServiceException {
		Link previousLink = feed.getPreviousLink();
		if (previousLink == null)
			return null;
		URL previousUrl = new URL(previousLink.getHref());
		return service.getFeed(previousUrl, feedCls);
	}

	public static Link getFormTypeEditLink(FormTypeEntry entry)
			throws ServiceException {
		return entry.getFormTypeEditorLink(null /* parms */);
	}

	/**
	 * Requests the popup link with the read-only flag passed under the _readonly parameter.
	 */
	public static Link getSubmissionUseLink(SubmissionEntry entry,
			boolean readonly) throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("_readonly", readonly);
		return entry.getFormTypePopupLink(params);
	}

	public static Link getFormTypeUseLink(FormTypeEntry entry)
			throws ServiceException {
		return entry.getFormTypeLink(null /* parms */);
	}

	/**
	 * Picks the snapshot link whose type is PDF.
	 */
	public static Link getFormTypeSnapshotLink(FormTypeEntry entry) {
		return entry.getSnapshotLink("application/pdf");
	}

	public static Link getSubmissionSnapshotLink(SubmissionEntry entry) {
		return getSubmissionSnapshotLink(entry, null);
	}

	/**
	 * Returns the first document link whose type carries the snapshot marker and, when contentType
	 * is given, also contains that content type; a null contentType accepts a snapshot of any
	 * type.
	 */
	public static Link getSubmissionSnapshotLink(SubmissionEntry entry,
			String contentType) {

		List<Link> documentLinks = entry.getDocumentLinks();
		for (Link l : documentLinks) {
			if (l.getType().contains("obvefen-snapshot=true")) {
				if (contentType == null || l.getType().contains(contentType))
					return l;
			}
		}
		return null;
	}

	public static SubmissionFeed getFormTypeSubmissions(FormTypeEntry entry)
			throws MalformedURLException, IOException, ServiceException {
		return entry.getSubmissionFeed();
	}

	public static DocumentTypeFeed getFormTypeDocTypeFeed(FormTypeEntry entry)
			throws MalformedURLException, IOException, ServiceException {
		return entry.getDocumentTypeFeed();
	}

	public static ControlTypeFeed getFormTypeControls(FormTypeEntry entry)
			throws MalformedURLException, IOException, ServiceException {
		return entry.getControlTypeFeed();
	}

	/**
	 * Searches only the first loaded page of the service-wide form-type feed for an exact,
	 * case-sensitive title match; a null name throws NullPointerException at the equals call.
	 */
	public static FormTypeEntry getFormTypeByName(FormsService service,
			String name) throws MalformedURLException, IOException,
			ServiceException {
		URL formTypesUrl = service.getFeedURL(FormTypeFeed.class);
		FormTypeFeed formTypes = service.getFeed(formTypesUrl,
				FormTypeFeed.class);
		for (FormTypeEntry formType : formTypes.getEntries()) {
			if (name.equals(getName(formType))) {
				return formType;
			}
		}
		return null;
	}

	/**
	 * Sets the flag on the local entry, then sends it with update and returns the entry that
	 * update gives back.
	 */
	public static FormTypeEntry setReadonly(FormTypeEntry entry, boolean value)
			throws IOException, ServiceException {
		entry.setReadOnly(value);
		return entry.update();
	}

	/**
	 * Keeps only ASCII letters, digits, underscore and hyphen, so "My Form (v2).zip" becomes
	 * "MyFormv2zip"; null stays null.
	 */
	public static String nameToFileName(String name) {
		if (name == null)
			return null;
		return name.replaceAll("[^0-9a-zA-Z_-]", "");
	}

	public static void submitFormInstance(FormsService service,
			URL formInstanceUrl) throws ServiceException {
		Helper.submitInstance(service, formInstanceUrl);
	}

	public static void cancelFormInstance(FormsService service,
			URL formInstanceUrl) throws ServiceException {
		Helper.cancelInstance(service, formInstanceUrl);
	}

	/**
	 * Kinds are compared exactly, so a lowercase "flow" is neither a flow nor a form.
	 */
	public static boolean isFlow(FormTypeEntry entry) {
		return "FLOW".equals(entry.getKind());
	}

	public static boolean isForm(FormTypeEntry entry) {
		return "FORM".equals(entry.getKind());
	}

	/**
	 * Wraps the field data under the _data parameter and passes the documents along; the returned
	 * URL is the kind of instance URL the submit and cancel helpers take.
	 */
	public static URL createFormInstance(FormsService service,
			FormTypeEntry entry, Map<String, Object> data,
			List<MediaSource> documents) throws ServiceException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("_data", data);
		return entry.createFormInstance(params, documents);
	}

	/**
	 * The user id is the username up to the first @, so "name@host" looks up "name"; an unknown
	 * user gives null through getEntry.
	 */
	public static UserEntry getUserEntry(FormsService service)
			throws IOException, ServiceException {
		String username = service.getUsername();
		if (username.contains("@"))
			username = username.split("@")[0];
		return getEntry(service, UserEntry.class, username);
	}

	/**
	 * Appends a random UUID to the prefix so each call names a distinct folder under the system
	 * temp directory, creating any missing parent folders.
	 */
	public static File createTempFolder(String prefix) {
		prefix = prefix + UUID.randomUUID().toString();
		File f = new File(System.getProperty("java.io.tmpdir"), prefix);
		if (!f.exists())
			f.mkdirs();
		return f;
	}

	public static String getNameSpace(SchemaEntry schemaEntry)
			throws MalformedURLException, IOException, ServiceException {
		// The namespace is the text before the first "#" in the title of the schema's first
		// document type; a schema with no document types has none.
		DocumentTypeFeed types = schemaEntry.getDocumentTypeFeed();
		if (types.getEntries().isEmpty())
			return null;
		// split keeps the whole title when there is no "#", and a title "a#b" gives "a".
		return types.getEntries().get(0).getTitle()
				.getPlainText().split("#")[0];
	}
}
