/*
 * Supplies commons-httpclient with TLS sockets from one lazily built SSLContext, whose trust
 * manager accepts a one-certificate chain that is currently valid and verifies with its own public
 * key, and otherwise defers to the JVM's default trust manager. Every createSocket variant goes
 * through getSSLContext, so the context is built on first use and then shared by the instance.
 */
package com.obvefen.forms.client.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * An HttpClient socket factory whose SSL context accepts, besides the certificates the JVM
 * trusts, a server's self-signed certificate.
 */
public class EasySSLProtocolSocketFactory implements SecureProtocolSocketFactory {

	private SSLContext sslContext;

	private static SSLContext createSSLContext() throws IOException {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			// The factory is initialised with a null keystore, so its first trust manager uses the
			// JVM's default trust store.
			final X509TrustManager standard = (X509TrustManager) tmf.getTrustManagers()[0];
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new X509TrustManager() {

				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					standard.checkClientTrusted(chain, authType);
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					// a self-signed certificate is a chain of one, signed by its own key
					if (chain != null && chain.length == 1) {
						// An expired or not yet valid certificate throws here, before the
						// signature check, so it is rejected rather than passed on.
						chain[0].checkValidity();
						try {
							chain[0].verify(chain[0].getPublicKey());
							return;
						} catch (GeneralSecurityException e) {
							// not self-signed: left to the standard check
						}
					}
					// Chains longer than one, and single certificates signed by another key, get
					// the default check.
					standard.checkServerTrusted(chain, authType);
				}

				public X509Certificate[] getAcceptedIssuers() {
					return standard.getAcceptedIssuers();
				}
			} }, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException("Could not create the SSL context", e);
		}
	}

	/**
	 * Synchronized so concurrent first calls build the context only once.
	 */
	private synchronized SSLContext getSSLContext() throws IOException {
		if (sslContext == null) {
			sslContext = createSSLContext();
		}
		return sslContext;
	}

	public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort) throws IOException {
		return getSSLContext().getSocketFactory().createSocket(host, port, clientHost, clientPort);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException {
		// No params or a timeout of 0 means no connect timeout, so the plain overload is used;
		// otherwise, e.g. 5000, an unconnected socket is bound and then connected within that many
		// milliseconds.
		int timeout = params != null ? params.getConnectionTimeout() : 0;
		if (timeout == 0) {
			return createSocket(host, port, localAddress, localPort);
		}
		Socket socket = getSSLContext().getSocketFactory().createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}

	public Socket createSocket(String host, int port) throws IOException {
		return getSSLContext().getSocketFactory().createSocket(host, port);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public boolean equals(Object obj) {
		// Every instance equals every other of this exact class, matching hashCode; a subclass
		// instance is never equal.
		return obj != null && obj.getClass().equals(EasySSLProtocolSocketFactory.class);
	}

	@Override
	public int hashCode() {
		return EasySSLProtocolSocketFactory.class.hashCode();
	}
}
