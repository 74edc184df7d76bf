package com.esri.core.internal.io.handler;

import com.esri.core.io.OnSelfSignedCertificateListener;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

/**
 * Process-wide handling of certificates the trust store rejects: trust all signers, trust the
 * certificates accepted before, or ask the listener.
 */
public final class SelfSignedCertificateState {

	public static volatile OnSelfSignedCertificateListener listener;

	/**
	 * Also turns off host name checking in KeyStoreSocketFactory.
	 */
	public static volatile boolean trustAllSigners;

	/**
	 * Each call on the set is synchronized, but iterating it still needs a lock on the set.
	 */
	public static final Set<X509Certificate> trustedCertificates = Collections.synchronizedSet(new HashSet<X509Certificate>());

	private SelfSignedCertificateState() {
	}

	/**
	 * The trust store decides first; a chain it rejects is still trusted as set out above.
	 */
	static void checkServerTrusted(X509TrustManager trustStore, X509Certificate[] chain, String authType)
			throws CertificateException {
		try {
			trustStore.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			// Only the leaf, chain[0], is matched, and an empty chain can't be accepted this way.
			if (trustAllSigners || (chain.length > 0 && trustedCertificates.contains(chain[0]))) {
				return;
			}
			// Read once into a local, so a concurrent change can't null it between the check and
			// the call.
			OnSelfSignedCertificateListener l = listener;
			if (l != null && chain.length > 0 && l.checkServerTrusted(chain, authType)) {
				// An accepted leaf is remembered, so the listener is asked once per certificate
				// for the life of the process.
				trustedCertificates.add(chain[0]);
				return;
			}
			// A rejected chain rethrows the trust store's own exception.
			throw e;
		}
	}
}
