/*
 * Static helpers for a forms client that talks to a server over HTTP. They build and rewrite link
 * URLs and query strings, turn parameter maps into a parenthesised data notation, and drive form
 * and flow instances through create, step, submit, save, cancel and control-update requests with
 * Commons HttpClient. Most request methods follow one path: strip the apikey parameter from the
 * URL, add query flags, set headers through setupHttpClientRequest, run the request on the
 * HttpClient taken from FormsService, read or capture the body, and release the connection in a
 * finally block. The remaining helpers pull ids out of instance and form-type URL paths with
 * regexes and search GData feeds for entries.
 */
package com.obvefen.forms.client;

import com.google.gdata.client.Service;
import com.google.gdata.data.BaseEntry;
import com.google.gdata.data.BaseFeed;
import com.google.gdata.data.Link;
import com.google.gdata.data.media.MediaSource;
import com.google.gdata.data.media.MediaStreamSource;
import com.google.gdata.util.ResourceNotFoundException;
import com.google.gdata.util.ServiceException;
import com.google.gdata.util.common.base.Charsets;
import com.google.gdata.util.common.net.UriEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.cookie.CookieSpec;
import org.apache.commons.httpclient.cookie.RFC2109Spec;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.ExpectContinueMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.MultipartPostMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.PartSource;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and no instance state exists. The shared fields are the constants, the
 * compiled patterns and the cookie spec, and this class never reassigns any of them.
 */
public class Helper {
	
	/*
	 * Helper class to contain commonly used constants and methods
	 */
	
	/*
	 * "apikey" parameter key
	 */
	public static final String APIKEY = "apikey";
	
	/*
	 * "application/xml" content type
	 */
	public static final String MEDIATYPE_APP_XML = "application/xml";
	/*
	 * "text/javascript" content type
	 */
	public static final String MEDIATYPE_TEXT_JAVASCRIPT = "text/javascript";
	/*
	 * "text/html" content type
	 */
	public static final String MEDIATYPE_TEXT_HTML = "text/html";
	/*
	 * "application/atom+xml" content type
	 */
	public static final String MEDIATYPE_APP_ATOM_XML = "application/atom+xml";
	/*
	 * "multipart/form-data" Mime type of submission response
	 */
	public static final String MEDIATYPE_SUBMISSION_MULTIPART = "multipart/form-data";

	/**
	 * content-type
	 */
	public static final String HEADER_CONTENT_TYPE = "content-type";

	/**
	 * The groups follow the path segments: 1 after /tn/, 2 after /user/, 3 after /app/, 4 is
	 * "form" or "flow", and 5 is the segment after that. For
	 * "/tn/t1/user/bob/app/a1/form/i9/state", find() gives group 5 = "i9"; the trailing "/state"
	 * is outside the match.
	 */
	public static final Pattern FORM_INSTANCE_URL_PATTERN = Pattern.compile("/tn/([^/]*)/user/([^/]*)/app/([^/]*)/(form|flow)/([^/]*)");
	/**
	 * Same layout with "/u/" in place of "/user/". The id extractors below try it only when the
	 * first pattern finds nothing.
	 */
	public static final Pattern FORM_INSTANCE_URL_PATTERN2 = Pattern.compile("/tn/([^/]*)/u/([^/]*)/app/([^/]*)/(form|flow)/([^/]*)");

	/**
	 * Returns the first link whose type starts with the given type and whose rel equals the given
	 * rel, or null when none matches. The prefix test lets "text/html" match a link typed
	 * "text/html;charset=utf-8". The reference checks let a null argument match a link whose field
	 * is also null.
	 */
	public static Link getFirstLink(List<Link> links, String rel, String type) {
		
		for(Link link : links) {
			if((link.getType() == type || (link.getType() != null && link.getType().startsWith(type)))
					&& (link.getRel() == rel || link.getRel().equals(rel))) {
				return link;
			}
		}
		return null;
	}
	
	/**
	 * A Map value is rendered with generateData, so an empty map gives null rather than "". Any
	 * other non-null value uses toString, and null becomes "".
	 */
	public static String getParameterValue(Object value) {

		if(value instanceof Map<?,?>) return Helper.generateData((Map<String,Object>)value);
		else 
			if(value != null) return value.toString();
			else return "";
	}

	/**
	 * Joins the pairs as key=value with '&' in the map's iteration order and returns "" for a null
	 * map. Only values are URL-encoded, and only when escape is true; keys are appended as they
	 * are. Example: {a:"x y"} with escape gives "a=x+y".
	 */
	public static String getQueryParameters(Map<String,Object> parameters, boolean escape) {

		StringBuilder query = new StringBuilder();
		if(parameters != null) {
			for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
				if (query.length() > 0) 
					query.append('&');

				String s = getParameterValue(parameter.getValue());
				query.append(parameter.getKey()).append('=').append(escape ? encode(s) : s);
			}
		}		
		
		return query.toString();
	}	
	
	/**
	 * A null name leaves the map null, so the other overload returns the link unchanged.
	 */
	public static Link setParameters(Link link, String parameterName, Object parameterValue) {

		Map<String,Object> parameters = null;
		if(parameterName != null) {
			parameters = new HashMap<String,Object>();
			parameters.put(parameterName, parameterValue);
		}
		
		return setParameters(link, parameters);		
	}

	public static Link setParameters(Link link, Map<String,Object> parameters) {

		if(link == null) return null;

		if(parameters == null || parameters.size() == 0) {
			return link;
		}

		// Works on a copy so that the caller's map is not filled with the href's pairs.
		parameters = new HashMap<String,Object>(parameters);
		try {
			String href = link.getHref();
			// The href is parsed only to read its query. A MalformedURLException is rethrown
			// unchecked.
			String query = new URL(link.getHref()).getQuery();
			if(query != null) {
				String[] nvp = query.split("&");
				for (int i = 0; i < nvp.length; ++i)
				{
					String[] var = nvp[i].split("=");
					if (var.length > 0 && !parameters.containsKey(var[0])) {
						parameters.put(var[0], var.length > 1 ? (var[1] != null ? decode(var[1]) : "" ) : null);
					}
				}							
				// The old query, after the '?', is replaced by the rebuilt one. Pair order follows
				// HashMap iteration, so it may differ from the input order.
				return new Link(link.getRel(), link.getType(), href.replace("?" + query, "?" + Helper.getQueryParameters(parameters, true)));             
			} 
			// The href had no query, so the encoded parameters are appended after a new '?'.
			return new Link(link.getRel(), link.getType(), href+"?"+Helper.getQueryParameters(parameters, true));             
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns null when the stream is null, when available() reports 0 bytes, or when the content
	 * type is null or empty. Otherwise the options are appended to the content type as URL-encoded
	 * ';name=value' parameters. Example: "application/zip", root "main.xsd", no schema name, false
	 * gives "application/zip;rootXSDFile=main.xsd;validate-schema-for-form=false".
	 */
	public static MediaSource toSchemaMediaSource(InputStream is, String documentContentType, String rootXSDFileName, String schemaName, boolean validateSchemaForForm) throws IOException {
		
		if(is == null || is.available() == 0 || documentContentType == null || documentContentType.length() == 0) return null;
		
		StringBuilder contentType = new StringBuilder(documentContentType);
		if(rootXSDFileName != null && rootXSDFileName.length() > 0) {
			contentType.append(";rootXSDFile=");
			contentType.append(URLEncoder.encode(rootXSDFileName, "utf-8"));
		}
		if(schemaName != null && schemaName.length() > 0) {
			contentType.append(";schemaName=");
			contentType.append(URLEncoder.encode(schemaName, "utf-8"));
		}
		contentType.append(";validate-schema-for-form=");
		contentType.append(validateSchemaForForm);
		return new MediaStreamSource(is, contentType.toString());
	}

	/**
	 * Same as the full overload, with schema validation for the form set to false.
	 */
	public static MediaSource toSchemaMediaSource(InputStream is, String documentContentType, String rootXSDFileName, String schemaName) throws IOException {
		return toSchemaMediaSource(is, documentContentType, rootXSDFileName, schemaName, false);
	}		
	
	public static String stripParameter(String url, String parameterName) {
		try {
			int i = url.indexOf('?');
			if (i < 0) return url;
			
			URL u = new URL(url);
			String query = u.getQuery();
			if (query == null) return url;
			Map<String,Object> parameters = new HashMap<String,Object>();
			String[] nvp = query.split("&");
			for (int n = 0; n < nvp.length; n++) {
				String[] var = nvp[n].split("=");
				// Values are decoded here because getQueryParameters encodes them again.
				if (var.length > 0 && !parameterName.equals(var[0])) parameters.put(var[0], 
						var.length > 1 ? (var[1] != null ? decode(var[1]) : "" ) : null);
			}

			return parameters.isEmpty() ? url.substring(0, i) :
				url.substring(0, i+1) + Helper.getQueryParameters(parameters, true);

		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * A null argument returns null. This uses form encoding, so a space becomes '+' rather than
	 * "%20".
	 */
	protected static String encode(String s) {
	    if (s == null) return null;      
	    try {
	      return URLEncoder.encode(s, "UTF-8");
	    } catch (UnsupportedEncodingException e) {
	      // Seriously? all JVMs must support UTF-8.. wtf?
	      throw new RuntimeException("UTF-8 is not supported by the JVM", e);
	    }
	  }	

	/**
	 * A null argument returns null. This reverses form encoding, so '+' becomes a space.
	 */
	protected static String decode(String s) {
		if (s == null) return null;      
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Seriously? all JVMs must support UTF-8.. wtf?
			throw new RuntimeException("UTF-8 is not supported by the JVM", e);
		}
	}	
	
	public static String appendParameter(String url, String key, String value) {

		if(url == null || key == null || key.length() <= 0) return url;
		return url + (url.contains("?") ? '&' : '?') + key + (value != null ? '=' + value : "" );
	}	

	/**
	 * Renders a map as "(key:value,...)" in the map's iteration order. CharSequence values are
	 * wrapped in single quotes, other values use toString, and a null value leaves nothing after
	 * ':'. Arrays become "!(" element list "!)" with the same quoting per element. Example:
	 * {name:"Ann", tags:["a",1]} gives "(name:'Ann',tags:!('a',1)!)". A null or empty map returns
	 * null.
	 */
	public static String generateData(Map<String, Object> data)  {
		if(data == null || data.size() == 0) return null;
		
		StringBuffer sb = new StringBuffer();
		sb.append('(');
		boolean first = true;
		for (Map.Entry<String,Object> entry : data.entrySet()) {
			if(!first) sb.append(',');
			sb.append(entry.getKey());
			sb.append(':');
			if(entry.getValue() != null && entry.getValue().getClass().isArray()) {
				// array values are written as !( ... !)
				sb.append("!(");
				boolean f = true;
				for(Object o : (Object[])entry.getValue()) {
					
					if(!f) sb.append(",");
					if(o instanceof CharSequence) sb.append('\'');
					if(o != null)
						sb.append(o.toString());
					if(o instanceof CharSequence) sb.append('\'');					
					f = false;
				}
				sb.append("!)");
			}
			else {
				if(entry.getValue() instanceof CharSequence) sb.append('\'');
				if(entry.getValue() != null)
					sb.append(entry.getValue().toString());
				if(entry.getValue() instanceof CharSequence) sb.append('\'');
			}
			first = false;
		}
		sb.append(')'); 						   
		return sb.toString(); 						   
	}	
	
	
	/**
	 * Matches an optional ';', any spaces and "filename=" followed by the value up to the next
	 * ';'. Group 1 is the value.
	 */
	private static Pattern FILENAME_PARAMETER = Pattern.compile(";?[ ]*filename=([^;]*)");

	/**
	 * Adds one FilePart per source; a null collection adds nothing. When the content type carries
	 * a filename= parameter, its trimmed value becomes the part's file name, MIME-encoded with
	 * encodeText, and the parameter is removed from the content type that is sent. Example:
	 * "text/xml; filename=a.xml;x=1" gives file name "a.xml" and content type "text/xml;x=1". The
	 * part's field name is still source.getName().
	 */
	public static void  addParts(MultipartPostMethod post, Collection<MediaSource> documents)
	throws IOException {
		if(documents == null) return;
		for(final MediaSource source : documents) {
			String fileName = source.getName();
			String contentType = source.getContentType();
			if(contentType != null && contentType.contains("filename=")) {
				Matcher m = FILENAME_PARAMETER.matcher(source.getContentType());
				if(m.find()) {
					fileName = m.group(1).trim();
					fileName = MimeUtility.encodeText(fileName);
					contentType = m.replaceAll("");
				}
			}
			PartSource ps = null;
			// A negative content length means the size is unknown. The part needs a length, so the
			// whole source is copied into memory. Otherwise the part streams from the source and
			// reports its declared length.
			if (source.getContentLength() < 0) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				MediaSource.Output.writeTo(source, baos);
				ps = new ByteArrayPartSource(fileName, baos.toByteArray());
			} else {
				final String _fileName = fileName;
				ps = new PartSource() {

					@Override
					public InputStream createInputStream() throws IOException {
						return source.getInputStream();
					}

					@Override
					public String getFileName() {
						return _fileName;
					}

					@Override
					public long getLength() {
						return source.getContentLength();
					}};
			}
			post.addPart(new FilePart(source.getName(),
					ps, contentType, "utf-8"));
		}
	}

	public static String extractFormId(URL fUrl) {
		String s = fUrl.toString();
		int begin = s.indexOf("/form/");
		int end = s.indexOf('?');
		
		if(begin < 0) return null;
		if(end < 0) return s.substring(begin + 6 /* /form/ */);
		return s
		.substring(begin + 6 /* /form/ */, end);
	}	
	
	/**
	 * Same as extractFormId, using the "/flow/" marker.
	 */
	public static String extractFlowId(URL fUrl) {
		String s = fUrl.toString();
		int begin = s.indexOf("/flow/");
		int end = s.indexOf('?');
		
		if(begin < 0) return null;
		if(end < 0) return s.substring(begin + 6 /* /flow/ */);
		return s
		.substring(begin + 6 /* /flow/ */, end);
	}	


	/**
	 * Sends no Authorization header and no explicit cookies.
	 */
	public static URL createFormInstance(Service service, Link link, Map<String,Object> linkParams, Collection<MediaSource> documents, boolean embed)
			throws ServiceException {
		return createFormInstance(service, link, linkParams, documents, embed, null, null);
	}
			
	/**
	 * The service must be a FormsService, otherwise the cast throws ClassCastException. Its
	 * HttpClient and CSRF token are passed to the client-based overload.
	 */
	public static URL createFormInstance(Service service, Link link, Map<String,Object> linkParams, Collection<MediaSource> documents, boolean embed, String oauthHdr, List<Cookie> cookies)
			throws ServiceException {
		return createFormInstance(((FormsService)service).getHttpClient(), link, linkParams, documents, embed, oauthHdr, 
				((FormsService)service).getCsrfToken(), cookies);
	}
	
	/**
	 * Posts to the link to create an instance and returns the URL from the redirect's Location
	 * header. The "_data" entry is taken out of the parameters, the rest are merged into the link
	 * query, and apikey is stripped. With no data and no documents the request is a url-encoded
	 * POST. Otherwise it is multipart with a "_data" part and the document parts. Only a 301 or
	 * 302 status with a Location header succeeds; any other status throws ServiceException.
	 */
	public static URL createFormInstance(HttpClient client, Link link, Map<String,Object> linkParams, Collection<MediaSource> documents, 
			boolean embed, String oauthHdr, String csrfToken, List<Cookie> cookies)
			throws ServiceException {

		ExpectContinueMethod post = null;

		if(embed) {
			// Embedding asks the server for a JavaScript reply, both through the _accept parameter
			// and the Accept header. The parameter goes into a copy, not the caller's map.
			linkParams = linkParams == null ? new HashMap<String,Object>() : new HashMap<String,Object>(linkParams);
			linkParams.put("_accept", MEDIATYPE_TEXT_JAVASCRIPT);
		}
		Map<String,Object> data = null;
		if (linkParams != null) {
			// The map is copied so that removing "_data" does not change the caller's map.
			linkParams = new HashMap<String,Object>(linkParams);
			data = (Map<String,Object>)linkParams.remove("_data");
			if (data != null && data.isEmpty()) data = null;
		}
		// The parameters go into the URL query here and, in the url-encoded branch, also into the
		// body.
		Link formTypeLink = setParameters(link, linkParams);
		String linkHRef = stripParameter(formTypeLink.getHref(), APIKEY);
		try {
			// A url-encoded body is enough only when there is neither structured data nor a file
			// to send.
			if(data == null && (documents == null || documents.size() == 0)) {
				
				PostMethod method = new PostMethod(linkHRef);
				// Redirects are not followed, so the 301/302 status and its Location header reach
				// the check below.
				method.setFollowRedirects(false);
				method.setRequestHeader("User-Agent", FormsService.getImplementationTitle());
				if(embed) method.setRequestHeader("Accept", MEDIATYPE_TEXT_JAVASCRIPT);
				// With null parameters this yields an empty body.
				String queryParams = getQueryParameters(linkParams, true);

				method.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
				method.setRequestBody(queryParams);
				
				post = method;
			} else {
				MultipartPostMethod method = new MultipartPostMethod(linkHRef);
				method.setFollowRedirects(false);
				method.setRequestHeader("User-Agent", FormsService.getImplementationTitle());
				if(embed) method.setRequestHeader("Accept", MEDIATYPE_TEXT_JAVASCRIPT);

				// An empty "_data" map was set to null earlier, so no empty part is ever added.
				if(data != null) method.addPart(new StringPart("_data", generateData(data)));
				addParts(method, documents);
				post = method;
			}
		} catch (IOException e) {
			throw new ServiceException("Could not create instance", e);
		}

		// This sets User-Agent again with the same value and adds the optional auth, cookie and
		// CSRF headers.
		setupHttpClientRequest(post, oauthHdr, csrfToken, cookies);
		try {
			int status = client.executeMethod(post);
			if(status == 301 || status == 302) {			
				Header location = post.getResponseHeader("Location");
				if(location == null) 
					throw new ServiceException("Could not instantiate form: no form url in location header");
				// The body is read and discarded before the finally block releases the connection.
				readStream(post.getResponseBodyAsStream(), null);				
				return new URL(location.getValue());
			} else {
				throw new ServiceException("Could not instantiate form: got wrong status="+status);
			}
		} catch (HttpException e) {
			throw new ServiceException(e);
		} catch (IOException e) {
			throw new ServiceException(e);
		} finally {
			// Runs on every path, including thrown exceptions.
			post.releaseConnection();
		}
	}
	/**
	 * Shared spec used only to format the explicit Cookie header.
	 */
	private static final CookieSpec COOKIE_SPEC = new RFC2109Spec();	
	
	/**
	 * Sets User-Agent, and sets Authorization, Cookie and X-CSRF-TOKEN only when their values are
	 * non-empty. When cookies are given, the method's own cookie handling is switched to
	 * IGNORE_COOKIES, so the formatted header is the Cookie header that is sent. Returns the same
	 * method for chaining.
	 */
	private static <M extends HttpMethodBase> M setupHttpClientRequest(M m, String oauthHdr, String csrfToken, List<Cookie> cookies) 
	{
		m.setRequestHeader("User-Agent", FormsService.getImplementationTitle());
		if(oauthHdr != null && oauthHdr.length() > 0)
			m.setRequestHeader("Authorization", oauthHdr);
		if(cookies != null && cookies.size() > 0) {
			m.getParams( ).setCookiePolicy( CookiePolicy.IGNORE_COOKIES );
			m.setRequestHeader("Cookie",COOKIE_SPEC.formatCookies(cookies.toArray(new Cookie[0])));
		}
		if(csrfToken != null && csrfToken.length() > 0) 
			m.setRequestHeader("X-CSRF-TOKEN",csrfToken);
		
		return m;
	}	

	/**
	 * Copies in 4096-byte chunks and stops at the first read that returns no bytes. A null output
	 * stream just drains the input. Neither stream is closed here.
	 */
	public static void readStream(InputStream is, OutputStream os)
			throws IOException {
		byte[] buffer = new byte[4096];
		int len = -1;
		while ((len = is.read(buffer)) > 0) {
			if (os != null) {
				os.write(buffer, 0, len);
			}
		}
	}

	/**
	 * Moves the instance forward: nextActivityTypeId=next goes in the URL and formAction=Submit in
	 * the form body. The status is not checked, and I/O errors are rethrown unchecked.
	 */
	public static void nextActivity(FormsService service, URL formUrl) {
		String url = stripParameter(formUrl.toString(), APIKEY);
		PostMethod method = new PostMethod(url + (url.contains("?") ? '&' : '?') + "nextActivityTypeId=next");
		method.addParameter("formAction", "Submit");
		method.setRequestHeader("User-Agent", FormsService.getImplementationTitle());
		setupHttpClientRequest(method, null, service.getCsrfToken(), null );
		HttpClient client = service.getHttpClient();
		try	{
			client.executeMethod(method);
			readStream(method.getResponseBodyAsStream(), null);
		} catch (HttpException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally	{
			method.releaseConnection();
		}		
	}	
	
	/**
	 * Same as nextActivity, with nextActivityTypeId=previous.
	 */
	public static void previousActivity(FormsService service, URL formUrl) {
		String url = stripParameter(formUrl.toString(), APIKEY);
		PostMethod method = new PostMethod(url + (url.contains("?") ? '&' : '?') + "nextActivityTypeId=previous");
		method.addParameter("formAction", "Submit");
		method.setRequestHeader("User-Agent", FormsService.getImplementationTitle());
		setupHttpClientRequest(method, null, service.getCsrfToken(), null );
		HttpClient client = service.getHttpClient();
		try	{
			client.executeMethod(method);
			readStream(method.getResponseBodyAsStream(), null);
		} catch (HttpException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally	{
			method.releaseConnection();
		}		
	}	
	
	
	/**
	 * Sends no Authorization header and no explicit cookies.
	 */
	public static void submitEditingInstance(Service service, URL formUrl, boolean finish) {
		submitEditingInstance(service, formUrl, finish, null, null);
	}
	
	/**
	 * Commits or cancels an editing session through actionType, whose value is already
	 * percent-encoded in the URL. A status of 400 or above throws RuntimeException; that exception
	 * is not caught by the catch clauses, and the finally block still releases the connection.
	 */
	public static void submitEditingInstance(Service service, URL formUrl, boolean finish, String oauthHdr, List<Cookie> cookies) {
		String url = stripParameter(formUrl.toString(), APIKEY);
		PostMethod method = new PostMethod(url + (url.contains("?") ? '&' : '?') + (finish ? "actionType=Commit%20Changes" : "actionType=Cancel%20Changes"));
		method.setRequestHeader("User-Agent", FormsService.getImplementationTitle());
		setupHttpClientRequest(method, oauthHdr, ((FormsService)service).getCsrfToken(), cookies);
		HttpClient client = ((FormsService)service).getHttpClient();
		try	{
			int status = client.executeMethod(method);
			if(status >= 400) throw new RuntimeException("Could not submit instance "+formUrl);
			readStream(method.getResponseBodyAsStream(), null);
		} catch (HttpException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally	{
			method.releaseConnection();
		}		
	}	

	/**
	 * Sends no Authorization header and no explicit cookies.
	 */
	public static DataSource submitInstance(Service service, URL formUrl)
			throws ServiceException {
		return submitInstance(service, formUrl, null, null);
	}

	/**
	 * Submits the instance with formAction=Submit and nextActivityTypeId=next appended raw to the
	 * URL. The body is a multipart entity with no parts. A status of 400 or above throws
	 * ServiceException. A multipart/form-data response is returned as a DataSource; any other
	 * response is drained and null is returned.
	 */
	public static DataSource submitInstance(Service service, URL formUrl, String oauthHdr, List<Cookie> cookies)
			throws ServiceException {
		String url = stripParameter(formUrl.toString(), APIKEY);
		url = appendParameter(url, "formAction", "Submit");
		url = appendParameter(url, "nextActivityTypeId", "next");
		PostMethod method = new PostMethod(url);
		method.setRequestHeader("User-Agent", FormsService.getImplementationTitle());
		method.setRequestEntity(new MultipartRequestEntity(new Part[0], method.getParams()));
		setupHttpClientRequest(method, oauthHdr, ((FormsService)service).getCsrfToken(), cookies);
		HttpClient client = ((FormsService)service).getHttpClient();
		try	{
			int status = client.executeMethod(method);
			if(status >= 400) throw new ServiceException("Could not submit instance: " + formUrl);
			// The response must be captured here, before the finally block releases the
			// connection.
			DataSource result = getMultipartResponse(method);
			if(result == null) readStream(method.getResponseBodyAsStream(), null);
			return result;
		} catch (HttpException e) {
			throw new ServiceException("Could not submit instance: " + formUrl, e);
		} catch (IOException e) {
			throw new ServiceException("Could not submit instance: " + formUrl, e);
		} catch (MessagingException e) {
			throw new ServiceException("Could not submit instance: " + formUrl, e);
		} finally	{
			method.releaseConnection();
		}		
	}

	/**
	 * ByteArrayDataSource reads the whole body into memory, so the result stays usable after the
	 * connection is released. The prefix test accepts "multipart/form-data; boundary=...". Any
	 * other or missing content type returns null.
	 */
	private static DataSource getMultipartResponse(PostMethod method)
	throws MessagingException, IOException {
		Header hd = method.getResponseHeader(HEADER_CONTENT_TYPE);
		if(hd != null && hd.getValue() != null && hd.getValue().startsWith( MEDIATYPE_SUBMISSION_MULTIPART)) {
			return new ByteArrayDataSource(method.getResponseBodyAsStream(), hd.getValue());
		}
		return null;
	}

	/**
	 * Disposes of the instance: nextActivityTypeId=dispose goes in the URL and formAction=Cancel
	 * in the body. The status is not checked.
	 */
	public static void cancelInstance(FormsService service, URL fUrl)	throws ServiceException {
		String url = stripParameter(fUrl.toString(), APIKEY);
		PostMethod method = new PostMethod(url + (url.contains("?") ? '&' : '?') + "nextActivityTypeId=dispose");
		method.addParameter("formAction", "Cancel");
		method.setRequestHeader("User-Agent", FormsService.getImplementationTitle());
		setupHttpClientRequest(method, null, service.getCsrfToken(), null);
		HttpClient client = service.getHttpClient();
		try {
			client.executeMethod(method);
			readStream(method.getResponseBodyAsStream(), null);
		} catch (HttpException e) {
			throw new ServiceException("Could not cancel instance: " + fUrl, e);
		} catch (IOException e) {
			throw new ServiceException("Could not cancel instance: " + fUrl, e);
		} finally	{
			method.releaseConnection();
		}		
	}

	/**
	 * Saves without terminating the instance.
	 */
	public static DataSource saveInstance(FormsService service, URL url)
			throws ServiceException {
		return saveInstance(service, url, false);
	}

	/**
	 * For a form URL the path gets "/save" and the query is "dispose=true" only when terminating.
	 * For a flow URL the path is kept and the query is "nextActivityTypeId=save", plus
	 * "&dispose=true" when terminating. The original query is dropped. Example:
	 * ".../form/f1?apikey=k" with terminate gives ".../form/f1/save?dispose=true". Only status 200
	 * succeeds.
	 */
	public static DataSource saveInstance(FormsService service, URL url, boolean terminateInstance)
			throws ServiceException {
		
		String query = null;
		String path = url.getPath();

		if(!url.getPath().contains("/flow/")) {
			path = path+"/save";
			if(terminateInstance) query = "dispose=true";
		} else {
			query = "nextActivityTypeId=save";
			if(terminateInstance) query += "&dispose=true";
		}		
		
		PostMethod method = null;
		HttpClient client = service.getHttpClient();
		try {
			method = new PostMethod(new URI(url.getProtocol(), null, url.getHost(), url.getPort(), path, query, null).toString());
			method.setRequestHeader("User-Agent", FormsService.getImplementationTitle());
			setupHttpClientRequest(method, null, service.getCsrfToken(), null );
			int status = client.executeMethod(method);
			// throwServiceException always throws, with the server's trimmed response text in the
			// message.
			if(status != 200) {
				throwServiceException(method, status, "Could not save form/flow instance");
			} 
			// The result is a multipart DataSource or null, as in submitInstance.
			DataSource result = getMultipartResponse(method);
			if(result == null)  readStream(method.getResponseBodyAsStream(), null);
			return result;
		} catch (HttpException e) {
			throw new ServiceException("Could not save instance: " + url, e);
		} catch (IOException e) {
			throw new ServiceException("Could not save instance: " + url, e);
		} catch (URISyntaxException e) {
			throw new ServiceException("Could not save instance: " + url, e);
		} catch (MessagingException e) {
			throw new ServiceException("Could not save instance: " + url, e);
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
		}
	}

	/**
	 * Uses the service's HttpClient.
	 */
	public static String getInstanceXHTML(FormsService service, URL url) {
		return getInstanceXHTML(service.getHttpClient(), url);
	}	
	/**
	 * Fetches the URL as given, query included, with Accept: text/html. The status is not checked,
	 * so an error page is returned like any other body. The body is decoded as UTF-8.
	 */
	public static String getInstanceXHTML(HttpClient client, URL url) {
		GetMethod method = null;
		try {
			method = new GetMethod(url.toString());
			method.addRequestHeader( "Accept", MEDIATYPE_TEXT_HTML );
			method.addRequestHeader("User-Agent", FormsService.getImplementationTitle());
			client.executeMethod( method );
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			readStream(method.getResponseBodyAsStream(), baos);
			return baos.toString("utf-8");
		} catch (HttpException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if(method != null)  method.releaseConnection();
		}
	}

	/**
	 * Uses the service's HttpClient.
	 */
	public static String getInstanceState(FormsService service, URL url) {
		return getInstanceState(service.getHttpClient(), url);
	}
	
	public static String getInstanceState(HttpClient client, URL url) {
		GetMethod method = null;
		try {
			String statePath = "/state";
			if(url.getPath().contains("/flow/")) statePath = "/current/state";
			method = new GetMethod(new URI(url.getProtocol(), null, url.getHost(), url.getPort(), url.getPath()+statePath, url.getQuery(), null).toString());
			method.setRequestHeader("User-Agent", FormsService.getImplementationTitle());
			int status = client.executeMethod( method );
			if(status != 200) throw new RuntimeException("Could not get state. Status "+status);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			readStream(method.getResponseBodyAsStream(), baos);
			return baos.toString("utf-8");
		} catch (HttpException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		} finally {
			if(method != null)  method.releaseConnection();
		}
	}
	
	/**
	 * Sends the state as a percent-encoded URL parameter on a POST with edit=true and _method=put,
	 * with no body. The result comes from doControlUpdate.
	 */
	public static String updateControlState(FormsService service, Link link, String state) 
	throws ServiceException 
	{
		String url = stripParameter(link.getHref(), APIKEY);
		PostMethod method = new PostMethod(url + (url.contains("?") ? '&' : '?') + "edit=true&_method=put&state=" + 
				UriEncoder.encode(state, Charsets.UTF_8));

		setupHttpClientRequest(method, null, service.getCsrfToken(), null );
		return doControlUpdate(service, link, method);
	}
	
	/**
	 * Wraps the single value in a one-element JSON array.
	 */
	public static String updateControlValue(FormsService service, Link link, String value) 
			throws ServiceException {
		return updateControlValues(service, link, value);
	}	

	/**
	 * Builds {"value":[...]} from the values, so ("a","b") gives {"value":["a","b"]}. "/type?" in
	 * the href becomes "?", which makes a link to a control's type path point at the control path.
	 * _valueUpdate=true is sent with the state.
	 */
	public static String updateControlValues(FormsService service, Link link, String... values) 
			throws ServiceException {
		JSONObject state = new JSONObject();
		JSONArray valuesArr = new JSONArray();
		for (String value : values) 
			valuesArr.put(value);
		try {
			state.put("value", valuesArr);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}	
		String url = stripParameter(link.getHref().replace("/type?", "?"), APIKEY);
		PostMethod method = new PostMethod(url + (url.contains("?") ? '&' : '?') + "_method=put&_valueUpdate=true&state=" +
				UriEncoder.encode(state.toString(), Charsets.UTF_8));
		setupHttpClientRequest(method, null, service.getCsrfToken(), null );
		return doControlUpdate(service, link, method);
	}
	
	/**
	 * Sends a fixed single-quoted state that marks the control as clicked.
	 */
	public static String clickControl(FormsService service, Link link) 
	throws ServiceException {
		String state = "{'clicked':'true'}";	
		String url = stripParameter(link.getHref(), APIKEY);
		PostMethod method = new PostMethod(url + (url.contains("?") ? '&' : '?') + "_method=put&state=" +
				UriEncoder.encode(state, Charsets.UTF_8));
		setupHttpClientRequest(method, null, service.getCsrfToken(), null );
		return doControlUpdate(service, link, method);
	}	

	//TODO: Should we return the updated ControlEntry?
	private static String doControlUpdate(FormsService service, Link link, PostMethod method) 
	throws ServiceException {
		// Shared executor for the three link-based updates. Only status 200 succeeds, and the body
		// is returned as UTF-8 text. Every exception, including the ServiceException thrown for a
		// bad status, is caught and wrapped in a new ServiceException.
		method.setRequestHeader("User-Agent", FormsService.getImplementationTitle());

		try {
			HttpClient client = service.getHttpClient();
			int status = client.executeMethod(method);
			if(status != 200) {
				throw new ServiceException("Could not update control using: " + link.getHref());
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			readStream(method.getResponseBodyAsStream(), baos);
			return baos.toString("utf-8");
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
		}
	}

	public static String updateControlValue(FormsService service, URL url,
			String id, String value) {
		HttpClient client = service.getHttpClient();

		PostMethod method = null;
		try	{
			value = new JSONObject().put("value", value).toString();
			String controlPath = "/control/"+id;
			if(url.getPath().contains("/flow/")) 
				controlPath = "/current/control/"+id;
			// The query is concatenated after the URI is built, so the URI constructor never
			// quotes it again.
			method = new PostMethod(new URI(url.getProtocol(), null, url.getHost(), url.getPort(), url.getPath()+controlPath, null, null).toString() +
					"?_method=put&_valueUpdate=true&state=" + UriEncoder.encode(value, Charsets.UTF_8));
			method.setRequestHeader("User-Agent", FormsService.getImplementationTitle());
			setupHttpClientRequest(method, null, service.getCsrfToken(), null );
			int status = client.executeMethod(method);
			if(status != 200) {
				throw new RuntimeException("Could not update control " + id + " with value " + value + " for form " + url);	
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			readStream(method.getResponseBodyAsStream(), baos);
			return baos.toString("utf-8");
		} catch (HttpException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
		}
	}
	
	/**
	 * Uploads a script as a multipart POST with edit=true&_method=post. There are two parts:
	 * "script-file" carries the whole stream, read into memory, and "action" carries the bytes of
	 * "Upload". Only a 302 status counts as success; everything else, including exceptions,
	 * becomes ServiceException.
	 */
	public static void updateScript(FormsService service, Link link, InputStream script) 
	throws ServiceException {
		String url = stripParameter(link.getHref(), APIKEY);
		PostMethod method = new PostMethod(url + (url.contains("?") ? '&' : '?') + 
				"edit=true&_method=post");
		try {
			HttpClient client = service.getHttpClient();
			setupHttpClientRequest(method, null, service.getCsrfToken(), null );
			FilePart fp = new FilePart("script-file", 
				new ByteArrayPartSource("script-file", IOUtils.toByteArray(script)), 
						"application/signature; obvefen-signature=true", "utf-8");
			// The part is declared with base64 transfer encoding.
			fp.setTransferEncoding("base64");
			
			FilePart action = new FilePart("action", 
					new ByteArrayPartSource("script-file", "Upload".getBytes("utf-8")));
			
			method.setRequestEntity(
					new MultipartRequestEntity(new Part[] {
							fp,
							action
					}, method.getParams())
			);
			int status = client.executeMethod(method);
			if(status != 302) {
				throw new ServiceException("Could not update script using: " + link.getHref());
			}
			readStream(method.getResponseBodyAsStream(), null);
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
		}
	}
	
	/**
	 * Sends an HTTP DELETE, also marked with _method=delete in the query. Only status 200
	 * succeeds.
	 */
	public static void deleteScript(FormsService service, Link link) 
	throws ServiceException {
		String url = stripParameter(link.getHref(), APIKEY);
		DeleteMethod method = new DeleteMethod(url + (url.contains("?") ? '&' : '?') + 
				"edit=true&_method=delete");
		try {
			HttpClient client = service.getHttpClient();
			setupHttpClientRequest(method, null, service.getCsrfToken(), null );
			int status = client.executeMethod(method);
			if(status != 200) {
				throw new ServiceException("Could not delete script using: " + link.getHref());
			}
			readStream(method.getResponseBodyAsStream(), null);
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
		}
	}	

	/**
	 * Returns group 5 of whichever instance pattern matches the path first. Example:
	 * "/tn/t1/u/bob/app/a1/form/i9" gives "i9". Returns null when neither pattern matches.
	 */
	public static String getSubmissionIdFromInstance(URL formInstanceUrl) {
		if(formInstanceUrl.getPath() == null) {
			return null;
		}
		
		Matcher m = FORM_INSTANCE_URL_PATTERN.matcher(formInstanceUrl.getPath());
		if(m.find())
			return m.group(5);
		else {
			m = FORM_INSTANCE_URL_PATTERN2.matcher(formInstanceUrl.getPath());
			if(m.find())
				return m.group(5);
		}
				
		return null;
	}
	
	/**
	 * Example: "/tn/t1/u/bob/app/a1/form/i9" gives "i9!a1!bob". Returns null when neither pattern
	 * matches.
	 */
	public static String getFormEntryIdFromInstance(URL formInstanceUrl) {
		if(formInstanceUrl.getPath() == null) {
			return null;
		}
		Matcher m = FORM_INSTANCE_URL_PATTERN.matcher(formInstanceUrl.getPath());
		if(m.find())
			// entry id is <instance>!<app>!<user>
			return m.group(5)+"!"+m.group(3)+"!"+m.group(2);
		else {
			m = FORM_INSTANCE_URL_PATTERN2.matcher(formInstanceUrl.getPath());
			if(m.find())
				return m.group(5)+"!"+m.group(3)+"!"+m.group(2);
		}
		return null;
	}
	
	/**
	 * Same result as getFormEntryIdFromInstance, but a path that matches neither pattern throws
	 * IllegalArgumentException instead of returning null.
	 */
	public static String extractFormEntryId(URL formInstanceUrl) {
		if(formInstanceUrl.getPath() == null) {
			return null;
		}
		Matcher m = FORM_INSTANCE_URL_PATTERN.matcher(formInstanceUrl.getPath());
		if(m.find())
			// entry id is <instance>!<app>!<user>
			return m.group(5)+"!"+m.group(3)+"!"+m.group(2);
		else {
			m = FORM_INSTANCE_URL_PATTERN2.matcher(formInstanceUrl.getPath());
			if(m.find())
				return m.group(5)+"!"+m.group(3)+"!"+m.group(2);
		}
		throw new IllegalArgumentException("The url is not a form instance url: "+formInstanceUrl);
	}	

	/**
	 * The last group stops at '/' or '?', so the pattern also works on a full href that still has
	 * its query.
	 */
	private static final Pattern FORM_TYPE_URL_PATTERN = Pattern.compile("/tn/([^/]*)/u/([^/]*)/app/([^/]*)/(formtype|flowtype)/([^/?]*)");
	/**
	 * The form type id is the single segment after "/api/formtype/".
	 */
	private static final Pattern API_FORM_TYPE_URL_PATTERN = Pattern.compile("/tn/([^/]*)/api/formtype/([^/?]*)");
	
	/**
	 * Example: ".../tn/t1/u/bob/app/a1/formtype/ft1?x=1" gives "ft1!a1!bob", and
	 * ".../tn/t1/api/formtype/ft1" gives "ft1". Null input returns null; any other unmatched URL
	 * throws IllegalArgumentException.
	 */
	public static final String extractFormTypeId(String formTypeUrl) {

		if(formTypeUrl == null) {
			return null;
		}

		Matcher m = FORM_TYPE_URL_PATTERN.matcher(formTypeUrl);
		if(m.find())
			// form type id is <formtype>!<app>!<user>
			return m.group(5)+"!"+m.group(3)+"!"+m.group(2);
		else {
			m = API_FORM_TYPE_URL_PATTERN.matcher(formTypeUrl);
			if(m.find())
				return m.group(2);				
		}
		throw new IllegalArgumentException("The url is not a form type url: "+formTypeUrl);		
	}
	
	/**
	 * A null link returns null.
	 */
	public static String extractFormTypeId(Link link) {
		if(link == null) {
			return null;
		}
		return extractFormTypeId(link.getHref());
	}
	
	/**
	 * Returns the part of the entry id before the first '!', which is the instance segment of the
	 * "<instance>!<app>!<user>" form: "i9!a1!bob" gives "i9". An id without '!' returns null.
	 */
	public static String getSubmissionIdFromFormEntry(FormEntry formEntry) {
		if(formEntry != null && formEntry.getId() != null) {
			int index = formEntry.getId().indexOf('!');
			if(index < 0) {
				return null;
			}
			return formEntry.getId().substring(0, index);
		}
		
		return null;
	}
	
	/**
	 * Rebuilds the URL from protocol, host, port and path only, so the query and fragment are
	 * dropped.
	 */
	public static URL removeQuery(URL url) {
		try {
			return new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getPath());
		} catch (MalformedURLException e) {
			// should never happen
			throw new RuntimeException(e);
		}		
	}
	
	/**
	 * Deletes the existing form type, if any, and then inserts the new one. A
	 * ResourceNotFoundException during lookup or delete is ignored, so a missing form type does
	 * not stop the insert. The form type feed is read before the delete.
	 */
	public static FormTypeEntry replaceFormType(FormsService fs, ApplicationEntry appEntry,
			String existingFormId, InputStream newForm) throws ServiceException, IOException {
		
		FormTypeFeed ftFeed = appEntry.getFormTypeFeed();

		try {
			URL existingFormUrl = fs.getEntryURL(FormTypeEntry.class, existingFormId);
			FormTypeEntry existingForm = fs.getEntry(existingFormUrl, FormTypeEntry.class);
			if(existingForm != null) {
				existingForm.delete();
			}
		} catch(ResourceNotFoundException ex) {
			// ignore
		}
		
		// The new form is sent as zip media with override=true.
		MediaStreamSource mediaSource = new MediaStreamSource(newForm, "application/zip;override=true");
		return ftFeed.insert(mediaSource);
	}

	/**
	 * MessageFormat pattern; {0} receives the URL-encoded owner.
	 */
	private static final String APPS_FEED_URL_FORMAT ="api/apps?ownerId={0}";
	
	public static URL getApplicationFeedURL(FormsService fs, String owner) throws MalformedURLException {
		URL baseURL = new URL(fs.getBaseUrl(), "web/tn/"+fs.getTenant()+"/");
		return new URL(baseURL, MessageFormat.format(APPS_FEED_URL_FORMAT, encode(owner)));
	}

	/**
	 * Posts a multipart request with "usersFile" (the CSV read fully into memory, base64 transfer
	 * encoding) and "notificationEmailAddress" (an empty string when null). The input stream is
	 * not closed here. Only status 200 succeeds.
	 */
	public static void uploadUsersCsv(FormsService service, Link link, InputStream userCsvData, String notificationEmailAddress) 
	throws ServiceException {
		String url = stripParameter(link.getHref(), APIKEY);
		PostMethod method = new PostMethod(url);
		try {
			HttpClient client = service.getHttpClient();
			setupHttpClientRequest(method, null, service.getCsrfToken(), null );
			
			StringPart emailPart = new StringPart("notificationEmailAddress", (notificationEmailAddress != null ? notificationEmailAddress : ""));
			
			FilePart fp = new FilePart("usersFile", 
				new ByteArrayPartSource("usersFile", IOUtils.toByteArray(userCsvData)), 
						"text/csv", "utf-8");
			fp.setTransferEncoding("base64");
			
			method.setRequestEntity(
					new MultipartRequestEntity(new Part[] {
							fp,
							emailPart
					}, method.getParams())
			);
			int status = client.executeMethod(method);
			if(status != 200) {
				throw new ServiceException("Could not upload users CSV data using: " + link.getHref());
			}
			readStream(method.getResponseBodyAsStream(), null);
		} catch (Exception e) {
			throw new ServiceException(e);
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
		}
	}
	
	/**
	 * A null rel or type argument matches anything. The link type loses any ";..." parameters
	 * before the comparison, but typeToMatch is only trimmed. Example: a link typed
	 * "application/atom+xml; type=feed" matches "application/atom+xml".
	 */
	public static boolean match(Link link, String relToMatch, String typeToMatch) {
		if(link == null) return false;
		
		if(typeToMatch != null) typeToMatch = typeToMatch.trim();
		
		String linkType = link.getType();
		if(linkType != null && linkType.indexOf(';') > 0) linkType = linkType.split(";")[0].trim();
		return (relToMatch == null || relToMatch.equals(link.getRel())) &&
		       (typeToMatch == null || typeToMatch.equals(linkType));
	}
	
	/**
	 * Returns the first control in the entry's control feed whose name equals the given name. A
	 * null name returns null.
	 */
	public static ControlEntry findControlEntry(FormEntry fEntry, String name) 
	throws MalformedURLException, IOException, ServiceException  {
		if(name == null)  return null;
		ControlFeed cFeed  = fEntry.getControlFeed();
		for (ControlEntry cEntry : cFeed.getEntries()) {
			if (name.equals(cEntry.getControlName())) {
				return cEntry;
			}
		}
		return null;
	}
	
	/**
	 * Matches both the name and the "index" field of the control state. optInt gives 0 when the
	 * field is missing, so index 0 also matches controls that carry no index. Controls with a null
	 * state are skipped.
	 */
	public static ControlEntry findControlEntry(FormEntry fEntry, String name, int index) 
	throws MalformedURLException, IOException, ServiceException  {
		if(name == null || index < 0)  return null;
		try {
			ControlFeed cFeed  = fEntry.getControlFeed();
			for (ControlEntry cEntry : cFeed.getEntries()) {
				JSONObject state = cEntry.getControlState();
				if(state != null) {
					int cIndex = state.optInt("index");
					if (name.equals(cEntry.getControlName()) && cIndex == index) {
						return cEntry;
					}				
				}
			}
			return null;		
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Compares only the part of each control id before the first '!'.
	 */
	public static ControlEntry findControlEntryById(FormEntry fEntry, String id) 
	throws MalformedURLException, IOException, ServiceException  {
		if(id == null)  return null;
		ControlFeed cFeed  = fEntry.getControlFeed();
		for (ControlEntry cEntry : cFeed.getEntries()) {
			if (cEntry.getId() != null && cEntry.getId().split("!")[0].equals(id)) {
				return cEntry;
			}
		}
		return null;
	}
	
	/**
	 * Deletes the entry with the given id if present and returns it, or null when there was none.
	 */
	public static <F extends BaseFeed<F, E>, E extends BaseEntry<E>> E deleteEntry(
			F feed, String id) throws Exception {
		E entry = findEntry(feed, id);
		if(entry != null) {
			entry.delete();
		}
		return entry;
	}
	
	/**
	 * Deletes the entry with the given title if present and returns it, or null when there was
	 * none.
	 */
	public static <F extends BaseFeed<F, E>, E extends BaseEntry<E>> E deleteEntryByTitle(
			F feed, String title) throws Exception {

		E entry = findEntryByTitle(feed, title);
		if(entry != null) {
			entry.delete();
		}
		return entry;
	}

	/**
	 * Linear scan that returns the first entry whose id equals the given id exactly. A null id
	 * returns null.
	 */
	public static <F extends BaseFeed<F, E>, E extends BaseEntry<E>> E findEntry(
			F feed, String id) {
		
		if(id != null)
			for(E entry : feed.getEntries()) {
				if(entry.getId() != null && entry.getId().equals(id)) {
					return entry;
				}
			}
		return null;
	}
	
	/**
	 * Compares the plain-text form of each title and returns the first exact match. A null title
	 * returns null.
	 */
	public static <F extends BaseFeed<F, E>, E extends BaseEntry<E>> E findEntryByTitle(
			F feed, String title) {
		
		if(title != null)
			for(E entry : feed.getEntries()) {
				if(entry.getTitle() != null && entry.getTitle().getPlainText() != null && 
						entry.getTitle().getPlainText().equals(title)) {
					return entry;
				}
			}
		return null;
	}
	
	/**
	 * Prints the name and content type. For a multipart content type it parses the source and
	 * prints one tab-indented line per part with its content type and all headers. A non-multipart
	 * source ends without a newline.
	 */
	public static void printDataSource(DataSource ds, PrintStream pw) throws MessagingException {
		pw.print("Name="+ds.getName());
		pw.print(", Content-Type="+ds.getContentType());
		if(ds.getContentType() != null && ds.getContentType().contains("multipart/")) {
			MimeMultipart mp = new MimeMultipart(ds);
			pw.println();
			for(int i = 0; i < mp.getCount(); i++) {
				BodyPart bp = mp.getBodyPart(i);
				pw.print("\tContentType="+bp.getContentType());
				pw.print(", ");
				pw.print("Headers=[");
				Enumeration<javax.mail.Header> headers = bp.getAllHeaders();
				while(headers.hasMoreElements()) {
					javax.mail.Header header = headers.nextElement();
					pw.print(header.getName());
					pw.print("=");
					pw.print(header.getValue());
					if(headers.hasMoreElements()) {
						pw.print(",");
					}
				}
				pw.print("]");
				pw.println();
			}
		}
	}

	/**
	 * Never returns normally. A non-empty trimmed response body is appended after ":\n" to the
	 * description.
	 */
	private static void throwServiceException(PostMethod method, int status, String descr) throws ServiceException, IOException 
	{
		String content = method.getResponseBodyAsString();
		content = content != null ? content.trim() : "";
		throw new ServiceException(descr+(content.length() > 0 ? ":\n"+content : ""));
	}
}
