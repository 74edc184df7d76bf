/*
 * Checks how RequestContext.create handles credentials whose token has expired and how it applies
 * an SSL requirement to request URLs. It also checks that TokenResponse rejects a token reply it
 * cannot parse.
 */
package com.esri.core.internal.io.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.esri.core.internal.tasks.oauth.TokenResponse;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

import org.junit.Test;

public class CredentialsTest {

	@Test
	public void expiredTokenIsDroppedOrRefused() throws Exception {
		UserCredentials withAccount = new UserCredentials();
		withAccount.setUserAccount("walker", "secret");
		// An expiry of 1000 counts as already passed. Because a user account is also set, create
		// keeps the credentials and clears only the token.
		withAccount.setUserToken("old", 1000L, null);
		RequestContext context = RequestContext.create("http://gis.test/arcgis/rest/services/Trails/MapServer", withAccount);
		assertNull(context.credentials.getToken());

		UserCredentials tokenOnly = new UserCredentials();
		// This is the same expired token with no user account, so create throws TOKEN_INVALID
		// instead of returning a context.
		tokenOnly.setUserToken("old", 1000L, null);
		try {
			RequestContext.create("http://gis.test/arcgis/rest/services/Trails/MapServer", tokenOnly);
			fail();
		} catch (EsriSecurityException e) {
			assertEquals(EsriSecurityException.TOKEN_INVALID, e.getCode());
		}

		UserCredentials ssl = new UserCredentials();
		ssl.setSSLRequired(true);
		// No token is set, so appendCredentials only switches the scheme from http to https.
		assertEquals("https://gis.test/a", RequestContext.create("http://gis.test/a", ssl).appendCredentials("http://gis.test/a"));
	}

	@Test(expected = org.codehaus.jackson.JsonParseException.class)
	public void aTokenResponseThatCantBeReadIsAnError() throws Exception {
		// expires_in must be numeric, so the text soon makes the constructor's read fail with
		// JsonParseException.
		new TokenResponse(EsriJsonUtils.createParser("{\"access_token\":\"t1\",\"expires_in\":\"soon\"}"));
	}
}
