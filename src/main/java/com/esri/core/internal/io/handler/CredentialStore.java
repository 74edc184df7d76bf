package com.esri.core.internal.io.handler;

import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.io.UserCredentials.AuthenticationType;

import java.io.Serializable;
import java.security.KeyStore;
import java.util.Objects;

/**
 * The values behind a UserCredentials: account, domain, token and how a service wants them.
 * Two stores are equal when all of these are equal; a UserCredentials is compared through the
 * values it reports, so it equals its own store.
 */
public class CredentialStore implements Serializable {
	private static final long serialVersionUID = 1L;

	private String userName;

	private String password;

	private String domain;

	private String token;

	/** -1 when the token has no known expiry. */
	private long tokenExpiry = -1;

	private String referer;

	private String tokenServiceUrl;

	private boolean sslRequired;

	/**
	 * NONE until set; setUserToken with a non-null token switches it to TOKEN.
	 */
	private AuthenticationType authenticationType = AuthenticationType.NONE;

	public CredentialStore() {
	}

	/**
	 * Every field is immutable or primitive, so the copy shares nothing that can change with the
	 * original.
	 */
	public CredentialStore(CredentialStore other) {
		this.userName = other.userName;
		this.password = other.password;
		this.domain = other.domain;
		this.token = other.token;
		this.tokenExpiry = other.tokenExpiry;
		this.referer = other.referer;
		this.tokenServiceUrl = other.tokenServiceUrl;
		this.sslRequired = other.sslRequired;
		this.authenticationType = other.authenticationType;
	}

	/**
	 * The stores are used by the shared client for every https connection.
	 */
	public static void setTrustStore(KeyStore clientStore, String privateKeyPassword, KeyStore trustStore)
			throws EsriSecurityException {
		HttpRequestUtils.setTrustStoreWithPassword(clientStore, privateKeyPassword, trustStore);
	}

	/**
	 * Asks the service itself (see HttpRequestUtils.detectAuthenticationType).
	 */
	public static AuthenticationType getServiceAuthenticationType(String serviceUrl) {
		return HttpRequestUtils.detectAuthenticationType(serviceUrl);
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * Both are replaced together, so a null password clears the previous one.
	 */
	public void setUserAccount(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * A token is only sent to services whose authentication type is TOKEN, so setting one
	 * switches the type to TOKEN.
	 */
	public void setUserToken(String token, long tokenExpiry, String referer) {
		this.token = token;
		this.tokenExpiry = tokenExpiry;
		this.referer = referer;
		// Clearing the token with null leaves the authentication type as it was.
		if (token != null) {
			this.authenticationType = AuthenticationType.TOKEN;
		}
	}

	public void setTokenServiceUrl(String tokenServiceUrl) {
		this.tokenServiceUrl = tokenServiceUrl;
	}

	public String getToken() {
		return token;
	}

	public long getTokenExpiry() {
		return tokenExpiry;
	}

	public String getReferer() {
		return referer;
	}

	public String getTokenServiceUrl() {
		return tokenServiceUrl;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public boolean isSSLRequired() {
		return sslRequired;
	}

	public void setSSLRequired(boolean sslRequired) {
		this.sslRequired = sslRequired;
	}

	public AuthenticationType getAuthenticationType() {
		return authenticationType;
	}

	public void setAuthenticationType(AuthenticationType authenticationType) {
		this.authenticationType = authenticationType;
	}

	/**
	 * Empty when there is neither an account nor a token to send.
	 */
	public boolean isEmpty() {
		// Domain and token service URL don't count, and an empty string counts as absent, like
		// null.
		return isBlank(userName) && isBlank(password) && isBlank(token);
	}

	private static boolean isBlank(String s) {
		return s == null || s.length() == 0;
	}

	@Override
	public int hashCode() {
		// Hashes a subset of the fields that equals compares, so equal stores always hash alike.
		return Objects.hash(userName, password, domain, token, tokenServiceUrl, authenticationType);
	}

	@Override
	public boolean equals(Object obj) {
		// Read through the getters, so a UserCredentials subclass is compared by the values it
		// reports.
		if (obj instanceof UserCredentials) {
			UserCredentials other = (UserCredentials) obj;
			return same(other.getUserName(), other.getPassword(), other.getDomain(), other.getToken(),
					other.getTokenExpiry(), other.getReferer(), other.getTokenServiceUrl(), other.isSSLRequired(),
					other.getAuthenticationType());
		} else if (obj instanceof CredentialStore) {
			CredentialStore other = (CredentialStore) obj;
			return same(other.userName, other.password, other.domain, other.token, other.tokenExpiry,
					other.referer, other.tokenServiceUrl, other.sslRequired, other.authenticationType);
		}
		return false;
	}

	private boolean same(String userName, String password, String domain, String token, long tokenExpiry,
			String referer, String tokenServiceUrl, boolean sslRequired, AuthenticationType authenticationType) {
		// Every field takes part, including token expiry, referer and the SSL flag.
		return Objects.equals(this.userName, userName) && Objects.equals(this.password, password)
				&& Objects.equals(this.domain, domain) && Objects.equals(this.token, token)
				&& this.tokenExpiry == tokenExpiry && Objects.equals(this.referer, referer)
				&& Objects.equals(this.tokenServiceUrl, tokenServiceUrl) && this.sslRequired == sslRequired
				&& this.authenticationType == authenticationType;
	}

	/**
	 * The password and token are never written out.
	 */
	@Override
	public String toString() {
		return "UserCredentials [userName=" + userName + ", domain=" + domain + ", authenticationType="
				+ authenticationType + ", tokenServiceUrl=" + tokenServiceUrl + ", hasToken=" + (token != null) + "]";
	}
}
