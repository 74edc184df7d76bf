/*
 * Builds a TLS SSLContext. Its key managers come from an optional client key store, and its single
 * trust manager wraps the first X509 trust manager of the given or system trust store. Server
 * checks go through SelfSignedCertificateState, so a chain the store rejects can still be
 * accepted, while client checks and accepted issuers go straight to the store. Security failures
 * surface as IOException.
 */
package com.esri.core.internal.io.handler;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS contexts for the library's connections: an optional client certificate store, a trust
 * store (the system's when null) and the self-signed certificate rules of
 * SelfSignedCertificateState.
 */
public final class SslContextFactory {

	private SslContextFactory() {
	}

	public static SSLContext createSslContext() throws IOException {
		return createSslContext(null, null, null);
	}

	public static SSLContext createSslContext(KeyStore clientStore, String privateKeyPassword, KeyStore trustStore)
			throws IOException {
		try {
			KeyManager[] keyManagers = null;
			if (clientStore != null) {
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				// A null password is passed on as null rather than as an empty char array.
				kmf.init(clientStore, privateKeyPassword != null ? privateKeyPassword.toCharArray() : null);
				keyManagers = kmf.getKeyManagers();
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null trust store makes the factory use the platform's default trust store.
			tmf.init(trustStore);
			X509TrustManager store = null;
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					store = (X509TrustManager) tm;
					break;
				}
			}
			if (store == null) {
				throw new IOException("No X509 trust manager available");
			}
			final X509TrustManager trust = store;
			SSLContext context = SSLContext.getInstance("TLS");
			// The null third argument selects the default SecureRandom.
			context.init(keyManagers, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					trust.checkClientTrusted(chain, authType);
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					SelfSignedCertificateState.checkServerTrusted(trust, chain, authType);
				}

				public X509Certificate[] getAcceptedIssuers() {
					return trust.getAcceptedIssuers();
				}
			} }, null);
			return context;
		} catch (GeneralSecurityException e) {
			// GeneralSecurityException covers unavailable algorithms and unreadable key stores;
			// callers only ever see IOException.
			throw new IOException(e);
		}
	}
}
