/*
 * Static accessors over process-wide state held in SelfSignedCertificateState: a listener, a flag
 * for trusting all signers, and a collection of trusted certificates. Each setter changes that
 * shared state for every caller.
 */
package com.esri.core.io;

import com.esri.core.internal.io.handler.SelfSignedCertificateState;

public final class SelfSignedCertificateHandler {

	public static final OnSelfSignedCertificateListener getOnSelfSignedCertificateListener() {
		return SelfSignedCertificateState.listener;
	}

	public static final void setOnSelfSignedCertificateListener(
	        OnSelfSignedCertificateListener onSelfSignedCertificateListener) {
		SelfSignedCertificateState.listener = onSelfSignedCertificateListener;
	}
	
	public static final boolean isTrustAllSigners() {
		return SelfSignedCertificateState.trustAllSigners;
	}
	
	public static final void setTrustAllSigners(boolean accept) {
		SelfSignedCertificateState.trustAllSigners = accept;
	}
	
	public static final void clearTrustedCertificates() {
		// Empties the shared trusted-certificate collection.
		SelfSignedCertificateState.trustedCertificates.clear();
	}
}
