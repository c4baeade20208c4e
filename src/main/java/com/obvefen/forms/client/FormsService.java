/*
 * A GData media service client for a multi-tenant forms server. Constructors fix a base URL; init
 * then builds an HttpClient on a shared connection pool, installs a request factory that copies
 * stored headers into each request, and picks one of two auth token factories. The loginAs methods
 * send the login identity as JSON, store the credentials and query the tenant api endpoint,
 * caching the returned user info and a CSRF token that later requests re-send as a header. Feed
 * and entry URLs are built by reflection under a tenant-scoped base URL. Credentials, tenant,
 * cached info, headers and cookies are externalized so a service can be rebuilt, and close logs
 * out.
 */
package com.obvefen.forms.client;

import com.obvefen.forms.client.util.AutoLoginUserInfo;
import com.obvefen.forms.client.util.EasySSLProtocolSocketFactory;
import com.obvefen.forms.client.util.OAuthCredential;
import com.google.gdata.client.ClientLoginAccountType;
import com.google.gdata.client.GoogleAuthTokenFactory;
import com.google.gdata.client.Service.GDataRequest.RequestType;
import com.google.gdata.client.http.GoogleCookieHelper;
import com.google.gdata.client.http.GoogleGDataRequest;
import com.google.gdata.client.http.HttpAuthToken;
import com.google.gdata.client.http.HttpUrlConnectionSource;
import com.google.gdata.client.media.MediaService;
import com.google.gdata.data.BaseEntry;
import com.google.gdata.data.BaseFeed;
import com.google.gdata.data.MediaContent;
import com.google.gdata.data.media.MediaSource;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.ContentType;
import com.google.gdata.util.ServiceException;
import com.google.gdata.util.common.util.Base64;
import com.google.gdata.util.common.xml.XmlNamespace;

import java.io.Closeable;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * obvefen Forms service, represents the latest obvefen cloud/on premise edition.
 * 
 */
public class FormsService extends MediaService implements Externalizable, Closeable {

	/**
	 * String constant containing the charset encoding.
	 */
	public static final String CHARSET = "UTF-8";

	/**
	 * Tenant returned by getTenant when no tenant was set and the username has no text after '@'.
	 */
	public static final String DEFAULT_TENANT = "d";

	/**
	 * The package implementation version is string-concatenated, so when the manifest carries no
	 * version the result ends in the text null.
	 */
	public static final String OBVEFEN_SERVICE_VERSION = "obvefen/" + FormsService.class.getPackage().getImplementationVersion();
	
	/**
	 * Zero is passed to both connect and read timeouts; the JDK URL connection and HttpClient 3
	 * both treat zero as waiting without limit.
	 */
	public static final int DEFAULT_TIMEOUT = 0;
	public static final String DEFAULT_CONTEXT_PATH = "/obvefen/";
    /**
     * Only this exact value for authTokenFactoryStr makes init install ContainerAuthTokenFactory;
     * writeExternal writes it back for container-authenticated services.
     */
    public static final String CONTAINER_AUTH_TOKEN_FACTORY = "obvefen.container.auth.token.factory";
    
	/**
	 * HttpClient connection manager.
	 */
	protected static MultiThreadedHttpConnectionManager HTTP_CONNECTION_MANAGER;
	static {
		// Static, so the HttpClient of every FormsService instance draws from this one pool.
		HTTP_CONNECTION_MANAGER = new MultiThreadedHttpConnectionManager();
		// Both limits are 100, so all instances together hold at most 100 connections, and a
		// single host may use all of them.
		HTTP_CONNECTION_MANAGER.getParams().setDefaultMaxConnectionsPerHost(100);
		HTTP_CONNECTION_MANAGER.getParams().setMaxTotalConnections(100);

		// Don't retry.
		HTTP_CONNECTION_MANAGER.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler(0, false));
		
		try {
			// Loads and initializes GoogleGDataRequest now, so any static setup it does runs
			// before the default cookie handler is wrapped below; the class is referenced
			// directly, so the ignored exception is not expected.
			Class.forName(GoogleGDataRequest.class.getName(), true, GoogleGDataRequest.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			// ignore
		}

		// Wrap the default cookie handler so that the Set-Cookie header is also found case-insensitively.
		CookieHandler current = CookieHandler.getDefault();
		// When no default handler exists at class load, nothing is wrapped, and a handler
		// installed later is not wrapped either.
		if (current != null) {
			CookieHandler.setDefault(new CookieHandler() {
				
				@Override
				public void put(URI uri, final Map<String, List<String>> responseHeaders) throws IOException {
					// Only the header map passed on is changed: it is a read-only view over the
					// original response headers with a lenient get.
					current.put(uri, new AbstractMap<String, List<String>>() {

						@Override
						public List<String> get(Object key) {
							// AbstractMap.get scans entrySet with equals, so an exact-case key is
							// found first.
							List<String> value = super.get(key);
							if (value != null) {
								return value;
							}
							// The fallback applies to the key Set-Cookie alone, so a header sent
							// as set-cookie is still found; any other missing key returns null.
							if ("Set-Cookie".equals(key)) {
								for (Entry<String, List<String>> entry : this.entrySet()) {
									if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("Set-Cookie")) {
										return entry.getValue();
									}
								}
							}
							return null;
						}
						
						@Override
						public Set<java.util.Map.Entry<String, List<String>>> entrySet() {
							// The view is backed directly by the response header set, so no copy
							// of the headers is made.
							return responseHeaders.entrySet();
						}
					});
				}

				@Override
				public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders)
						throws IOException {
					return current.get(uri, requestHeaders);
				}
			});
		}
	}

	/**
	 * Every request made through the service is created here; the user agent is fixed once in the
	 * constructor, while the outer requestHeaders map is read on each createRequest call.
	 */
	class ObvefenGDataRequestFactory extends GoogleGDataRequest.Factory {
		
		public ObvefenGDataRequestFactory() {
			setHeader("User-Agent", FormsService.getImplementationTitle());
		}

		@Override
		protected GDataRequest createRequest(RequestType type, URL requestUrl, ContentType contentType)
				throws IOException, ServiceException {
			// authToken, headerMap, privateHeaderMap and connectionSource are the inherited
			// factory state, so requests carry whatever credentials were last set on this factory
			// instance.
			GDataRequest request = new ObvefenGDataRequest(type, requestUrl, contentType, authToken, headerMap,
					privateHeaderMap, connectionSource);
			// Runs per request, so headers added after the factory was built, such as X-CSRF-TOKEN
			// after login, reach all later requests.
			for (String key : requestHeaders.keySet()) {
				request.setHeader(key, requestHeaders.get(key));
			}
			return request;
		}
	}

	class ObvefenGDataRequest extends GoogleGDataRequest {

		protected ObvefenGDataRequest(RequestType requestType, URL requestUrl, ContentType contentType,
				HttpAuthToken authToken, Map<String, String> headerMap, Map<String, String> privateHeaderMap,
				HttpUrlConnectionSource connectionSource) throws IOException {
			super(requestType, requestUrl, contentType, authToken, headerMap, privateHeaderMap, connectionSource);
		}

		@Override
		public final ContentType getResponseContentType() {
			// A response without a content type yields ContentType.ANY instead of null, so code
			// that inspects the response type never gets null.
			ContentType result = super.getResponseContentType();
			if (result == null) {
				result = ContentType.ANY;
			}
			return result;
		}

	}

	
    /**
     * Implements authentication with a container supplied token, which is sent
     * unchanged as the authorization header.
     */
	class ContainerAuthTokenFactory extends GoogleAuthTokenFactory {

		public ContainerAuthTokenFactory(String serviceName, String applicationName, String serviceHost,
				String domainName, TokenListener tokenListener) {
			super(serviceName, applicationName, serviceHost, domainName, tokenListener);
		}

		@Override
		public void setUserToken(String token) {
			// Wraps the supplied token so that it is sent as the whole authorization header.
			setAuthToken(new GoogleAuthTokenFactory.UserToken(token) {
				public String getAuthorizationHeader(URL requestUrl, String requestMethod) {
					// Returns the token verbatim for every URL and method.
					return token;
				}
			});
		}
	}
	
	
    /**
     * Implements authentication to obvefen by wrapping our own token with the HttpAuthToken
     * interface. The authorization header has the form "obvefen &lt;token&gt;", so
     * {@link GoogleAuthTokenFactory.UserToken} is overridden.
     */
	class ObvefenAuthTokenFactory extends GoogleAuthTokenFactory {

		/**
		 * MessageFormat pattern whose {0} is replaced by the token, giving the fixed scheme word,
		 * a space, then the token.
		 */
		private static final String AUTH_TOKEN = "obvefen {0}";
		
		public ObvefenAuthTokenFactory(String serviceName, String applicationName, String serviceHost,
				String domainName, TokenListener tokenListener) {
			super(serviceName, applicationName, serviceHost, domainName, tokenListener);
		}

		@Override
		public void setUserToken(String token) {
			setAuthToken(new GoogleAuthTokenFactory.UserToken(token) {
				public String getAuthorizationHeader(URL requestUrl, String requestMethod) {
					return MessageFormat.format(AUTH_TOKEN, token);
				}
			});
		}

		/**
		 * Makes no network call: it records the user and password on the outer service and returns
		 * Base64 of user:password in UTF-8; e.g. user a and password b give YTpi. With loginAs,
		 * user is the JSON payload, so the token carries the whole identity.
		 */
		@Override
		public String getAuthToken(String user, String password, String captchaToken, String captchaAnswer,
				String serviceName, String applicationName, ClientLoginAccountType accountType)
				throws AuthenticationException {
			username = user;
			authUser = user;
			FormsService.this.password = password;
			try {
				// UTF-8 is always present in the JDK, but getBytes with a charset name forces the
				// checked exception to be handled.
				return Base64.encode((user + ':' + password).getBytes(CHARSET));
			} catch (UnsupportedEncodingException e) {
				throw new AuthenticationException("Could not generate authentication token: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Prints the user agent string, showing which version and revision were found at run time.
	 */
	public static void main(String[] args) {
		System.out.println(getImplementationTitle());
	}
	
	/**
	 * Used as the User-Agent header: OS name, architecture, OS version and language, then version
	 * and revision, each replaced by DEV when unknown.
	 */
	public static String getImplementationTitle() {
		return "Obvefen/formsAPI (" + System.getProperty("os.name") + "; " + System.getProperty("os.arch") + "; "
				+ System.getProperty("os.version") + "; " + System.getProperty("user.language") + "; Java) "
				+ (getImplementationVersion() != null ? getImplementationVersion() : "DEV") + "-r"
				+ (getImplementationRevision() != null ? getImplementationRevision() : "DEV");
	}

	/**
	 * An empty version is treated as missing and reported as null.
	 */
	public static String getImplementationVersion() {
		String version = FormsService.class.getPackage().getImplementationVersion();
		if (version == null || version.length() == 0) {
			return null;
		}
		return version;
	}

	/**
	 * Reads the Implementation-Revision attribute from the manifest of the jar holding this class;
	 * returns null when the class is not loaded from a jar, when the manifest cannot be read or
	 * when the attribute is absent.
	 */
	public static String getImplementationRevision() {
		try {
			String className = '/' + FormsService.class.getName().replace('.', '/') + ".class";
			URL classUrl = FormsService.class.getResource(className);
			if (classUrl == null) {
				return null;
			}
			String classJar = classUrl.toString();
			if (!classJar.startsWith("jar:")) {
				return null;
			}
			// Swaps the class path for the manifest path inside the same jar, e.g.
			// jar:file:/x.jar!/com/obvefen/forms/client/FormsService.class becomes
			// jar:file:/x.jar!/META-INF/MANIFEST.MF.
			URL mfUrl = new URL(classJar.replace(className, "/META-INF/MANIFEST.MF"));
			try (InputStream mf = mfUrl.openStream()) {
				Manifest manifest = new Manifest(mf);
				Attributes attrs = manifest.getMainAttributes();
				return attrs.getValue("Implementation-Revision");
			}
		} catch (MalformedURLException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/** The relative login URL. */
	public static final String LOGIN_URL = "web/login";
	/** The relative logout URL. */
	public static final String LOGOUT_URL = "web/logout";
	/**
	 * Property key checked by createClient; its value must be the exact string true.
	 */
	public static final String ACCEPT_SELF_SIGNED_CERT_PROPPERTY = "obvefen.client.selfsigned-certificates";

	public static final String OBVEFEN_SCHEMA = "http://schemas.obvefen.com/fdata/2008";
	public static final String OBVEFEN_SCHEMA_ALIAS = "fd";
	
	/**
	 * Category scheme whose terms are the FORM and FLOW values below.
	 */
	public static final String OBVEFEN_KIND_SCHEME = OBVEFEN_SCHEMA + "#kind";
	public static final String SCHEME_KIND_FORM = "FORM";
	public static final String SCHEME_KIND_FLOW = "FLOW";
	
	/**
	 * Category scheme for submission state, with the SAVED, PENDING and SUBMITTED terms below.
	 */
	public static final String OBVEFEN_STATE_SCHEME = OBVEFEN_SCHEMA + "#submissionstate";
	public static final String SCHEME_STATE_SAVED = "SAVED";
	public static final String SCHEMA_STATE_PENDING = "PENDING";
	public static final String SCHEMA_STATE_SUBMITTED = "SUBMITTED";
	
	/**
	 * Private request header that carries the container-login JSON in getAutoLoginUserInfo.
	 */
	public static final String AUTH_TOKEN_HEADER = "obvefen.auth.token";

	/**
	 * Namespace under the fd alias, built from the schema URI and alias above.
	 */
	public static final XmlNamespace OBVEFEN_SCHEMA_NS = new XmlNamespace(OBVEFEN_SCHEMA_ALIAS, OBVEFEN_SCHEMA);

	private URL baseUrl;
	/**
	 * May hold the full user@tenant form; getUsername and getTenant split it on demand.
	 */
	private String username;
	private String tenant;
	/**
	 * Set by ObvefenAuthTokenFactory.getAuthToken and written out by writeExternal so credentials
	 * can be rebuilt.
	 */
	private String password;
	/** The user name the auth token is made of: the JSON payload of a loginAs. */
	private String authUser;
	/**
	 * Created in init; it stays null during the no-argument constructor, which is why the timeout
	 * setters check for null.
	 */
	private HttpClient client;
	private Properties properties;
	
	/**
	 * Taken from the _csrf response header of the api call, mirrored into the X-CSRF-TOKEN request
	 * header, and restored from that header map after deserialization.
	 */
	private String csrfToken;
    
	/**
	 * Timeout used when reading data from the Obvefen Server
	 */
	private int readTimeout;

	/**
	 * Constructs a new FormsService for the latest obvefen cloud edition.
	 */
	public FormsService() {
		// Only the service name is given; init installs the auth token factory that carries the
		// protocol and host.
		super("obvefen", null, null, null);
		// The client does not exist yet, so only the superclass timeout changes here.
		setConnectTimeout(DEFAULT_TIMEOUT);
		setReadTimeout(DEFAULT_TIMEOUT);
		// no chunked media uploads
		setChunkedMediaUpload(NO_CHUNKED_MEDIA_REQUEST);
		// Declares the extensions of each listed feed and entry type on the shared extension
		// profile, so responses parse into those types' extension elements.
		new UserFeed().declareExtensions(getExtensionProfile());
		new UserEntry().declareExtensions(getExtensionProfile());
		new ApplicationFeed().declareExtensions(getExtensionProfile());
		new ApplicationEntry().declareExtensions(getExtensionProfile());
		new FormTypeFeed().declareExtensions(getExtensionProfile());
		new FormTypeEntry().declareExtensions(getExtensionProfile());
		new FormEntry().declareExtensions(getExtensionProfile());
		new LocaleFeed().declareExtensions(getExtensionProfile());
		new LocaleEntry().declareExtensions(getExtensionProfile());
		new ControlTypeFeed().declareExtensions(getExtensionProfile());
		new ControlTypeEntry().declareExtensions(getExtensionProfile());
		new SchemaFeed().declareExtensions(getExtensionProfile());
		new SchemaEntry().declareExtensions(getExtensionProfile());
		new SubmissionFeed().declareExtensions(getExtensionProfile());
		new SubmissionEntry().declareExtensions(getExtensionProfile());
		new TaskFeed().declareExtensions(getExtensionProfile());
		new TaskEntry().declareExtensions(getExtensionProfile());
		new DocumentTypeFeed().declareExtensions(getExtensionProfile());
		new DocumentTypeEntry().declareExtensions(getExtensionProfile());
		new StyleEntry().declareExtensions(getExtensionProfile());
	}

	/**
	 * Constructs a new FormsService instance to communicate with a obvefen
	 * cloud or on premise edition service.
	 * @param hostname
	 *            The host on which obvefen is deployed
	 * @param port
	 *            The port on which obvefen is deployed
	 * @throws MalformedURLException
	 */
	public FormsService(String hostname, int port) throws MalformedURLException {
		// Delegates with no properties, giving plain http on the default context path.
		this(hostname, port, null);
	}

	/**
	 * Constructs a new FormsService instance to communicate with a obvefen
	 * cloud or on premise edition service.  with properties
	 * @param hostname
	 *            The host on which obvefen is deployed
	 * @param port
	 *            The port on which obvefen is deployed
	 * @param props
	 *            The service configuration properties
	 * @throws MalformedURLException
	 */
	public FormsService(String hostname, int port, Properties props) throws MalformedURLException {
		this(null, hostname, port, props);
	}

	/**
	 * Constructs a new obvefen service instance with custom configurational properties.
	 * @param protocol - The protocol to use, http if null
	 * @param hostname - The host on which obvefen is deployed
	 * @param port - The port on which obvefen is deployed
	 * @param props  - The service configuration properties
	 * @throws MalformedURLException
	 */
	public FormsService(String protocol, String hostname, int port, Properties props) throws MalformedURLException {
		this(new URL(protocol == null ? "http" : protocol, hostname, port, DEFAULT_CONTEXT_PATH), props);
	}

	public FormsService(URL baseUrl, Properties props) throws MalformedURLException{
		this(baseUrl, props, null);
	}
	
	public FormsService(URL baseUrl, Properties props, String authTokenFactoryStr) throws MalformedURLException{
		// The no-argument constructor must run first to register extensions and timeouts before
		// init sets up the client and authentication.
		this();
		init(baseUrl, props, authTokenFactoryStr);
	}
	
	/**
	 * Shared by the URL constructor and readExternal, which rebuilds a service created through the
	 * public no-argument constructor that Externalizable requires.
	 */
	protected void init(URL baseUrl, Properties props, String authTokenFactoryStr) {
		this.baseUrl = baseUrl;
		// Must be set before createClient, which reads getProperties to decide on the https setup.
		this.properties = props != null ? props : new Properties();
		this.client = createClient(this.baseUrl);
		// Replaces the inherited request factory so requests get the user agent, stored headers
		// and the non-null response content type.
		this.requestFactory = new ObvefenGDataRequestFactory();
		
        // Any other value, including null, selects the Basic-style ObvefenAuthTokenFactory; both
        // get the base URL protocol and host:port.
        if(CONTAINER_AUTH_TOKEN_FACTORY.equals(authTokenFactoryStr)){
        	setAuthTokenFactory(new ContainerAuthTokenFactory("obvefen", "forms",
        	        baseUrl.getProtocol(), baseUrl.getHost() + ':' + baseUrl.getPort(), this));
        }
        else{
        	setAuthTokenFactory(new ObvefenAuthTokenFactory("obvefen", "forms",
        	        baseUrl.getProtocol(), baseUrl.getHost() + ':' + baseUrl.getPort(), this));
        }
	}
	
	@Override
	public boolean equals(Object other) {
		return super.equals(other);
	}

	@Override
	public void setConnectTimeout(int timeout) {
		super.setConnectTimeout(timeout);
		if (getHttpClient() != null) {
			getHttpClient().setConnectionTimeout(timeout);
		}
	}


	/**
	 * Sets the timeout for Form Data Reads
	 * 
	 * @param timeout
	 *            in milliseconds
	 */
	public void setReadTimeout(int timeout) {
		this.readTimeout = timeout;
		super.setReadTimeout(timeout);
		if (getHttpClient() != null) {
			getHttpClient().setTimeout(timeout);
		}
	}


	public URL getBaseUrl() {
		return this.baseUrl;
	}

	public String getServiceVersion() {
		return getImplementationTitle();
	}
	
	/**
	 * Gets the username for this obvefen service.
	 * @return the username for this obvefen service.
	 */
	public String getUsername() {
		// Strips the tenant part: u1@t1 gives u1, u1 stays u1, and null gives an empty string.
		if (this.username == null) {
			return "";
		}
		if (this.username.contains("@")) {
			return this.username.split("@", 2)[0];
		}
		return this.username;
	}
	
	public void setUserName(String username) {
		this.username = username;
	}

	/**
	 * An explicit non-empty tenant wins; otherwise the text after the first '@' in the username is
	 * used, else DEFAULT_TENANT. E.g. username u1@t1 gives t1, u1 gives d.
	 */
	public String getTenant() {
		if (this.tenant != null && this.tenant.length() > 0) {
			return this.tenant;
		}
		String tn = null;
		if (this.username != null && this.username.contains("@")) {
			tn = this.username.split("@", 2)[1];
		}
		if (tn == null || tn.length() == 0) {
			return DEFAULT_TENANT;
		}
		return tn;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	public Properties getProperties() {
		return this.properties;
	}

	public HttpClient getHttpClient() {
		return this.client;
	}

	/**
	 * A null URL returns null; otherwise the URL is wrapped in a MediaContent so the library's
	 * getMedia fetches it.
	 */
	public MediaSource getMedia(String mediaUrl) throws IOException, ServiceException {
		if (mediaUrl == null) {
			return null;
		}
		MediaContent content = new MediaContent();
		content.setUri(mediaUrl);
		return getMedia(content);
	}

	/**
	 * Login into obvefen as a tenant admin.
	 * 
	 * @param username
	 *            the tenant admin username in the form user@tenant
	 * @param password
	 *            the password for the tenant admin
	 * @throws ServiceException
	 */
	public synchronized void login(String username, String password) throws ServiceException {
		// The admin logs in as itself, so the admin user and the target user are the same.
		loginAs(username, username, password);
	}

	
	/**
	 * Login into obvefen as another user of the tenant, authenticated as the tenant admin.
	 * 
	 * @param loginAsUsername
	 *            the username of the tenant user
	 * @param adminUsername
	 *            the tenant admin username in the form user@tenant
	 * @param adminPassword
	 *            the password for the tenant admin
	 * @throws ServiceException
	 */
	public synchronized AutoLoginUserInfo loginAs(String loginAsUsername, String adminUsername, String adminPassword)
			throws ServiceException {
		return loginAs(loginAsUsername, adminUsername, adminPassword, false, null, null, null, null, null, null);
	}
	
	public synchronized AutoLoginUserInfo loginAs(String loginAsUsername,
            String adminUsername, String adminPassword,
            boolean virtual, List<String> roles, 
            String firstname, String lastname, String email,
            Map<String, String> customParams) throws ServiceException {
		return loginAs(loginAsUsername, adminUsername, adminPassword, virtual, roles, firstname, lastname, email, customParams, null);
	}
	
	public synchronized AutoLoginUserInfo loginAs(String loginAsUsername,
            String adminUsername, String adminPassword,
            boolean virtual, List<String> roles, 
            String firstname, String lastname, String email,
            Map<String, String> customParams, OAuthCredential cred) throws ServiceException {
		// The admin name must have user@tenant form; the target name loses everything from its
		// last '@', e.g. u1@t1 becomes u1.
		if (loginAsUsername == null) {
			throw new IllegalArgumentException("Invalid null username");
		}
		if (!adminUsername.contains("@")) {
			throw new IllegalArgumentException("Invalid tenant admin username: expecting <USER_ID>@<TENANT_ID>");
		}
		if (loginAsUsername.contains("@")) {
			loginAsUsername = loginAsUsername.substring(0, loginAsUsername.lastIndexOf("@"));
		}
		String tenant = null;
		if (adminUsername.contains("@")) {
			// The tenant is the segment after the first '@', e.g. admin@t1 gives t1.
			tenant = adminUsername.split("@")[1];
		}
		// Clears the cached info so the call below queries the server for this login instead of
		// returning the previous login's result.
		alui = null;
		try {
			// This JSON becomes the user name handed to the auth token factory, so with
			// ObvefenAuthTokenFactory the header encodes the JSON and the admin password.
			JSONObject jobj = new JSONObject();
            jobj.put("loginAsUsername", loginAsUsername);
            jobj.put("adminUsername", adminUsername);
            jobj.put("virtual", virtual);
            if(firstname != null){
            	jobj.put("firstname",firstname);
            }
            if(lastname != null){
            	jobj.put("lastname", lastname);
            }
            if(email != null){
            	jobj.put("email", email);
            }
            if (roles != null && !roles.isEmpty()) {
            	JSONArray jarr = new JSONArray();
                jobj.put("roles", jarr);
                for(String role:roles){
                	jarr.put(role);
                }
            }
            // Custom keys are put at the top level after the fixed fields, so a key such as email
            // replaces the value set above.
            if (customParams != null) {
            	for(String key:customParams.keySet()){
            		jobj.put(key, customParams.get(key));
            	}
            }
            // OAuth details travel as a nested credential object, with the expiry added only when
            // present.
            if (cred != null) {
            	JSONObject jcred = new JSONObject();
                jobj.put("credential", jcred);
                jcred.put("accessToken", cred.getAccessToken());
                if(cred.getAccessTokenExpiresOn() != null)
                	jcred.put("accessTokenExpiration", cred.getAccessTokenExpiresOn().getTime());
                jcred.put("refreshToken", cred.getRefreshToken());
                jcred.put("accessTokenUri", cred.getAccessTokenUri());
                jcred.put("clientId", cred.getClientId());
                jcred.put("clientSecret", cred.getClientSecret());
                jcred.put("host", cred.getHost());
                jcred.put("port", cred.getPort());
                jcred.put("realm", cred.getRealm());
                jcred.put("scheme", cred.getScheme());
            }
            
			// Order matters: setUserCredentials makes getAuthToken set username to the JSON, so
			// setUserName must follow to put the plain user name back.
			setUserCredentials(jobj.toString(), adminPassword);
			setUserName(loginAsUsername);
			setTenant(tenant);
			// getTenant returns the tenant just set, or falls back to DEFAULT_TENANT when none was
			// parsed.
			return getAutoLoginUserInfo(getTenant());
		} catch (JSONException e) {
			throw new ServiceException("Could not login " + adminUsername + " as " + loginAsUsername, e);
		} catch (IOException e) {
			throw new ServiceException("Could not login " + adminUsername + " as " + loginAsUsername, e);
		}
	}
	
    /**
     * Container variant: identity comes from the container token, and the profile JSON goes out in
     * a private header instead of the credentials.
     */
    public synchronized AutoLoginUserInfo loginAs(String tenantId, 
                 List<String> roles, String firstname, String lastname, 
                 String email, Map<String, String> customParams) throws ServiceException, IOException {
        
    	// The cache is cleared before the factory check, so a rejected call still drops the
    	// previous login's info.
    	alui = null;
        
    	if (!(getAuthTokenFactory() instanceof ContainerAuthTokenFactory)){
    		throw new IllegalArgumentException("Container authentication is required");
        }
    	
        setTenant(tenantId);
        
        JSONObject jobj = new JSONObject();
    	
    	try {
    		if(firstname != null){
    			jobj.put("firstname", firstname);
            }
            if(lastname != null){
              	jobj.put("lastname", lastname);
            }
            if(email != null){
              	jobj.put("email", email);
            }
            if (roles != null && !roles.isEmpty()) {
            	JSONArray jarr = new JSONArray();
                jobj.put("roles", jarr);
                for(String role:roles){
                	jarr.put(role);
                }
            }
            if (customParams != null) {
            	for(String key:customParams.keySet()){
            		jobj.put(key, customParams.get(key));
            	}
            }
		} catch (JSONException e) {
			throw new ServiceException(e);
		}
        // The JSON is at least an empty object, so the private header is always sent.
        return getAutoLoginUserInfo(tenantId, jobj.toString());
    }	

	/**
	 * Gets the {@link TenantFeed}.
	 * @return the {@link TenantFeed}.
	 * @throws ServiceException
	 * @throws IOException
	 */
    public TenantFeed getTenantFeed() throws ServiceException, IOException {
        // Null when TenantFeed has no static getFeedURL(URL); see getFeedURL.
        URL tnsUrl = getFeedURL(TenantFeed.class);
        return getFeed(tnsUrl, TenantFeed.class);
    }

    /**
     * Gets the {@link TenantEntry} for this obvefen service.
     * @return the {@link TenantEntry} for this obvefen service.
	 * @throws ServiceException
	 * @throws IOException
     */
    public TenantEntry getTenantEntry() throws ServiceException, IOException {
        // The tenant entry id is the resolved tenant, which may be the default.
        URL tnUrl = getEntryURL(TenantEntry.class, getTenant());
        return getEntry(tnUrl, TenantEntry.class);
    }

    /**
     * Gets the {@link UserFeed} for this obvefen service.
     * @return the {@link UserFeed} for this obvefen service.
     * @throws IOException
     * @throws ServiceException 
     */
	public UserFeed getUserFeed() throws IOException, ServiceException {
		URL usersUrl = getFeedURL(UserFeed.class);
		return getFeed(usersUrl, UserFeed.class);
	}
    
	/**
	 * Gets the {@link UserEntry} for this obvefen service.
	 * @return the {@link UserEntry} for this obvefen service.
	 * @throws IOException
	 * @throws ServiceException 
	 */
	public UserEntry getUserEntry() throws IOException, ServiceException {
		// The entry id is the user name without its tenant part.
		URL userUrl = getEntryURL(UserEntry.class, getUsername());
		return getEntry(userUrl, UserEntry.class);
	}

    public void putRequestCookie(String scheme, String serverName, String cookieName, String cookieValue)
            throws URISyntaxException {
        GoogleGDataRequest.GoogleCookie cookie = new GoogleGDataRequest.GoogleCookie(
                new URI(scheme + "://" + serverName), cookieName + "=" + cookieValue);
        addCookie(cookie);
    }

    /**
     * Copied into every request by ObvefenGDataRequestFactory and saved by writeExternal.
     */
    private Map<String, String> requestHeaders = new HashMap<String, String>();


    public void putRequestHeader(String key, String value) {
    	//The Content-Type header is left to the GData API
         if("Content-Type".equals(key)){
        	 return;
         }
         requestHeaders.put(key, value);
    }

    /**
     * Filled by getAutoLoginUserInfo and cleared by each loginAs and logout.
     */
    private AutoLoginUserInfo alui = null;

	/**
	 * writeUTF cannot take null, so null strings are written as this single NUL character and
	 * readUTF turns any string starting with NUL back into null.
	 */
	private static final String NULL = "\0";
    
    public AutoLoginUserInfo getAutoLoginUserInfo(String tenantId) throws ServiceException, IOException {
    	return getAutoLoginUserInfo(tenantId, null);
    }

    public AutoLoginUserInfo getAutoLoginUserInfo(String tenantId, String obvefenToken) throws ServiceException, IOException {
        // Once cached, later calls return the same object and ignore tenantId and the token until
        // a login or logout clears it.
        if(alui != null) return alui;
        URL urlToHit = new URL(baseUrl, "web/tn/" + tenantId + "/api");
        GDataRequest request = createRequest(RequestType.QUERY, urlToHit, ContentType.ANY);
        try {
        	if(obvefenToken != null && obvefenToken.length() > 0){
        		request.setPrivateHeader(AUTH_TOKEN_HEADER, obvefenToken);
        	}
            // If execute throws, alui stays null, so the next call tries again.
            request.execute();
            alui = new AutoLoginUserInfo();
            alui.apiKey = request.getResponseHeader("apikey.autologin");
            alui.designer = "true".equals(request.getResponseHeader("obvefen.designer"));
            alui.tenantId = request.getResponseHeader("obvefen.tenant");
            alui.userId = request.getResponseHeader("obvefen.subject.id");
            alui.securityManagerName = request.getResponseHeader("obvefen.security.manager");
            alui.edition = request.getResponseHeader("obvefen.edition");
            alui.version = request.getResponseHeader("obvefen.version");
            alui.revision = request.getResponseHeader("revision");
            // Integer.parseInt also throws NumberFormatException on null, so both a missing and a
            // non-numeric header give 0.
            try {
                alui.maxUsers = Integer.parseInt(request.getResponseHeader("obvefen.license.concurrent.users"));
            } 
            catch (NumberFormatException e) {
            	alui.maxUsers = 0;
            }
            
            try {
                alui.maxNamedUsers = Integer.parseInt(request.getResponseHeader("obvefen.license.max.users"));
            } 
            catch (NumberFormatException e) {
            	alui.maxNamedUsers = 0;
            }
            
            // Storing the token as a request header makes the request factory send it on every
            // later request.
            csrfToken = request.getResponseHeader("_csrf");
            putRequestHeader("X-CSRF-TOKEN", csrfToken);
    	}
        finally {
        	// Runs whether execute succeeded or not, so the request is always released.
        	request.end();
        }
		return alui;
    }

	/**
	 * Clears the cached info and POSTs to the logout URL, wrapping IO failures in
	 * ServiceException.
	 */
	public synchronized void logout() throws ServiceException {
		alui = null;
    	GDataRequest request = null;
        try {
        	URL logoutUrl = new URL(baseUrl, LOGOUT_URL);
            request = createRequest(RequestType.INSERT, logoutUrl, ContentType.JSON);
            request.execute();
		} catch (IOException ex) {
			throw new ServiceException("Logout failed: ", ex);
		}
        finally {
        	if (request != null) {
        		request.end();
        	}
        	// Runs even when logout fails; the fresh factory starts without the auth token and
        	// headers held by the old one, though requestHeaders, including the CSRF header, still
        	// applies.
        	setRequestFactory(new ObvefenGDataRequestFactory());
        }
	}
	
	/**
	 * Mirrors each GData cookie into the HttpClient state, so both HTTP stacks send it; the secure
	 * flag is always false.
	 */
	@Override
	public void addCookie(GoogleGDataRequest.GoogleCookie c) {
		super.addCookie(c);
		getHttpClient().getState().addCookie(new Cookie(
				c.getDomain(), 
				c.getName(), 
				GoogleCookieHelper.getValue(c), 
				c.getPath(), 
				c.getExpires(), 
				false));
	}

    public URL getFeedURL(Class<? extends BaseFeed> feedClass) {
        try {
        	Method getFeedUrl = feedClass.getMethod("getFeedURL", URL.class); 
            return (URL) getFeedUrl.invoke(null, new URL(baseUrl, "web/tn/" + getTenant() + "/"));
        } catch (NoSuchMethodException e) {
			return null;
		} catch (SecurityException e) {
			throw new RuntimeException("Unable to get feed url", e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException("Unable to get feed url", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Unable to get feed url", e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException("Unable to get feed url", e);
		} catch (MalformedURLException e) {
			throw new RuntimeException("Unable to get feed url", e);
		}
    }
    
    public URL getEntryURL(Class<? extends BaseEntry> entryClass, String entryId) {
    	// A null id fails here, before the reflective call.
    	if (entryId == null) {
    		throw new NullPointerException("entryId is null");
    	}
        try {
        	// Same pattern as getFeedURL, using the static getEntryURL(URL, String) with the entry
        	// id.
        	Method getEntryUrl = entryClass.getMethod("getEntryURL", URL.class, String.class); 
            return (URL) getEntryUrl.invoke(null, new URL(baseUrl, "web/tn/" + getTenant() + "/"), entryId);
        } catch (NoSuchMethodException e) {
			return null;
		} catch (SecurityException e) {
			throw new RuntimeException("Unable to get feed url", e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException("Unable to get feed url", e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Unable to get feed url", e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException("Unable to get feed url", e);
		} catch (MalformedURLException e) {
			throw new RuntimeException("Unable to get feed url", e);
		}
    }

	/**
	 * Closing logs out and turns a ServiceException into an IOException, so the service works in
	 * try-with-resources.
	 */
	@Override
	public void close() throws IOException {
		try {
			logout();
		} catch (ServiceException e) {
			throw new IOException("Could not close FormsService", e);
		}
	}

	private HttpClient createClient(URL baseUrl) {
		// All clients share the static pool; the https setup below applies only to an https base
		// URL with the property set to true.
		HttpClient c = new HttpClient(HTTP_CONNECTION_MANAGER);

		if ("https".equals(baseUrl.getProtocol()) && baseUrl != null && getProperties() != null
				&& "true".equals(getProperties().get(ACCEPT_SELF_SIGNED_CERT_PROPPERTY))) {
			// Port 443 is the default used when a URI gives no port.
			final Protocol protocol = new Protocol("https", new EasySSLProtocolSocketFactory(), 443);
			// Helper's calls use absolute URLs, whose host replaces this one: https keeps the protocol
			c.setHostConfiguration(new HostConfiguration() {
				@Override
				public synchronized void setHost(org.apache.commons.httpclient.URI uri) {
					try {
						// An https URI uses the custom protocol, any other scheme uses its
						// registered default, and a bad URI becomes IllegalArgumentException.
						setHost(uri.getHost(), uri.getPort(),
								"https".equals(uri.getScheme()) ? protocol : Protocol.getProtocol(uri.getScheme()));
					} catch (URIException e) {
						throw new IllegalArgumentException(e);
					}
				}
			});
			// Sets the base host up front, so requests given a relative path also use the custom
			// protocol.
			c.getHostConfiguration().setHost(baseUrl.getHost(), baseUrl.getPort(), protocol);
		}
		return c;
	}
	
	/**
	 * Reads fields in exactly the order writeExternal writes them; any change to one must be made
	 * in the other.
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		String baseUrl = readUTF(in);
		Properties properties = (Properties) in.readObject();
		String authTokenFactoryStr = readUTF(in);		
		// An absent factory name means the default token factory.
		init(new URL(baseUrl), properties, "".equals(authTokenFactoryStr) ? null : authTokenFactoryStr );
		setConnectTimeout(in.readInt());
		setReadTimeout(in.readInt());
		tenant = readUTF(in);
		String user = readUTF(in);
		password = readUTF(in);
		authUser = readUTF(in);
		try {
			// Re-running setUserCredentials rebuilds the auth token from the saved JSON and
			// password, but getAuthToken also overwrites username, which is why the saved user is
			// assigned afterwards.
			if (authUser != null) {
				setUserCredentials(authUser, password);
			}
		} catch (AuthenticationException e) {
			throw new IOException(e);
		}
		username = user;
		// Restoring the cached info means no server call is needed to reuse the login.
		alui = (AutoLoginUserInfo) in.readObject();
		requestHeaders = (Map<String, String>) in.readObject();
		csrfToken = requestHeaders.get("X-CSRF-TOKEN");
		// Each cookie is stored as domain, name, path and value; the path is read and discarded.
		int cookiesSize = in.readInt();
		for (int i=0; i < cookiesSize; i++) {
			String domain = in.readUTF();
			String name = readUTF(in);
			// the cookie path is not used
			readUTF(in);
			String value = readUTF(in);
			try {
				putRequestCookie(null, domain, name, value);
			} catch (URISyntaxException e) {
				throw new IOException(e);
			}
		}
	}

	/**
	 * Writes URL, properties, factory name, both timeouts, tenant, user, password, auth user,
	 * cached info, request headers, then a cookie count with each cookie.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		writeUTF(out, baseUrl.toString());
		out.writeObject(properties);
		// Null, written as the NUL sentinel, stands for the default factory.
		writeUTF(out, getAuthTokenFactory() instanceof ContainerAuthTokenFactory ? CONTAINER_AUTH_TOKEN_FACTORY : null );
		out.writeInt(connectTimeout);
		out.writeInt(readTimeout);
		writeUTF(out, tenant);
		writeUTF(out, username);
		writeUTF(out, password);
		writeUTF(out, authUser);
		out.writeObject(alui);
		out.writeObject(requestHeaders);
		// A null cookie collection is written as a count of zero, so readExternal reads no
		// cookies.
		if (getCookieManager().getCookies() != null) {
			out.writeInt(getCookieManager().getCookies().size());
			for (GoogleGDataRequest.GoogleCookie c : getCookieManager().getCookies()) {
				writeUTF(out, c.getDomain());		
				writeUTF(out, c.getName());
				writeUTF(out, c.getPath());
				writeUTF(out, GoogleCookieHelper.getValue(c));
			}
		} else {
			out.writeInt(0);
		}
	}
	
	/**
	 * Only a leading NUL marks null, so an empty string is returned as empty.
	 */
	private static String readUTF(ObjectInput in) throws IOException {
		String value = in.readUTF();
		if (value.length() > 0 && value.charAt(0) == 0) {
			value = null;
		}
		return value;
	}
	
	private static void writeUTF(ObjectOutput out, String value) throws IOException {
		out.writeUTF(value != null ? value : NULL);
	}

	/**
	 * Null until a login or deserialization has set it.
	 */
	public String getCsrfToken(){
		return csrfToken;
	}
}
