package com.esri.core.internal.io.handler;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

/**
 * NTLM authentication for the library's HTTP client (registered as "ntlm").
 */
public class NtlmSchemeFactory implements AuthSchemeFactory {

	public AuthScheme newInstance(HttpParams params) {
		// A new scheme each time, because an NTLM scheme keeps the state of its own handshake.
		return new NTLMScheme();
	}
}
