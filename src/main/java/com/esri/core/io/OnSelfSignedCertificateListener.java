package com.esri.core.io;

import java.security.cert.X509Certificate;

/**
 * Asked when a server presents a certificate chain that the trust store does not trust; return
 * true to trust it (it is then remembered until SelfSignedCertificateHandler.clearTrustedCertificates).
 */
public interface OnSelfSignedCertificateListener {

	/**
	 * Returning false rejects the chain; authType is the key exchange algorithm, as in
	 * X509TrustManager.
	 */
	boolean checkServerTrusted(X509Certificate[] chain, String authType);
}
