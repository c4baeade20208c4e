/*
 * Holds an OAuth credential: access token with its expiry, refresh token, token endpoint URI,
 * client id and secret, and host, port, realm and scheme, each set once by the constructor and
 * read through getters.
 */
package com.obvefen.forms.client.util;

import java.util.Date;

/**
 * An OAuth credential handed to the server when signing in as a user (FormsService.loginAs).
 */
public class OAuthCredential {

	private final String accessToken;
	/**
	 * The Date is stored and returned as given, so changing it outside alters this credential's
	 * expiry too.
	 */
	private final Date accessTokenExpiresOn;
	private final String refreshToken;
	private final String accessTokenUri;
	private final String clientId;
	private final String clientSecret;
	private final String host;
	private final int port;
	private final String realm;
	private final String scheme;

	/**
	 * No argument is checked; nulls are kept and returned as null.
	 */
	public OAuthCredential(String accessToken, Date accessTokenExpiresOn, String refreshToken, String accessTokenUri,
			String clientId, String clientSecret, String host, int port, String realm, String scheme) {
		this.accessToken = accessToken;
		this.accessTokenExpiresOn = accessTokenExpiresOn;
		this.refreshToken = refreshToken;
		this.accessTokenUri = accessTokenUri;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.host = host;
		this.port = port;
		this.realm = realm;
		this.scheme = scheme;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public Date getAccessTokenExpiresOn() {
		return accessTokenExpiresOn;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public String getAccessTokenUri() {
		return accessTokenUri;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getRealm() {
		return realm;
	}

	public String getScheme() {
		return scheme;
	}
}
