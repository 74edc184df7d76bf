package com.esri.core.internal.io.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.io.UserCredentials.AuthenticationType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class CredentialsTest {

	@Test
	public void credentialsAreKeptCopiedAndCompared() throws Exception {
		UserCredentials creds = new UserCredentials();
		creds.setUserAccount("walker", "secret");
		creds.setDomain("trails");
		UserCredentials copy = creds.getCopy();
		assertEquals(creds, copy);
		assertEquals(creds.hashCode(), copy.hashCode());

		// the copy has its own store
		copy.setUserAccount("walker", "other");
		assertNotEquals(creds, copy);
		assertEquals("secret", creds.getPassword());

		// a token is only sent to token services, so setting one switches the type
		assertEquals(AuthenticationType.NONE, creds.getAuthenticationType());
		creds.setUserToken("tok", 42L, "ref");
		assertEquals(AuthenticationType.TOKEN, creds.getAuthenticationType());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(creds);
		out.close();
		Object back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(creds, back);
	}

	@Test
	public void expiredTokenIsDroppedOrRefused() throws Exception {
		UserCredentials withAccount = new UserCredentials();
		withAccount.setUserAccount("walker", "secret");
		withAccount.setUserToken("old", 1000L, null);
		RequestContext context = RequestContext.create("http://gis.test/arcgis/rest/services/Trails/MapServer", withAccount);
		assertNull(context.credentials.getToken());

		UserCredentials tokenOnly = new UserCredentials();
		tokenOnly.setUserToken("old", 1000L, null);
		try {
			RequestContext.create("http://gis.test/arcgis/rest/services/Trails/MapServer", tokenOnly);
			fail();
		} catch (EsriSecurityException e) {
			assertEquals(EsriSecurityException.TOKEN_INVALID, e.getCode());
		}

		UserCredentials ssl = new UserCredentials();
		ssl.setSSLRequired(true);
		assertEquals("https://gis.test/a", RequestContext.create("http://gis.test/a", ssl).appendCredentials("http://gis.test/a"));
	}
}
