package com.google.gdata.client.http;

/**
 * Reads the value of a {@link GoogleGDataRequest.GoogleCookie}, whose getter is package-private.
 */
public class GoogleCookieHelper {

	/**
	 * Lives in the gdata package so it can call the package-private getter; a null cookie throws
	 * NullPointerException.
	 */
	public static String getValue(GoogleGDataRequest.GoogleCookie cookie) {
		return cookie.getValue();
	}
}
