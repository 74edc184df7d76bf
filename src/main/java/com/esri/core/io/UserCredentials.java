package com.esri.core.io;

import com.esri.core.internal.io.handler.CredentialStore;
import com.esri.core.internal.io.handler.RequestContext;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.KeyStore;

/**
 * Serializable wrapper that forwards every call to a CredentialStore; the trust store and
 * authentication-type lookups are static and shared.
 */
public class UserCredentials implements Serializable {

  /**
   * The authentication types that is supported by a service.
   */
  public enum AuthenticationType {
	/** No authentication required */
    NONE,
    /** ArcGIS token-based authentication required */
    TOKEN,
    /** Basic HTTP authentication required */
    HTTP,
    /** Client certificate required */
    CERTIFICATE,
    /** Unknown authentication type */
    UNKNOWN
  }

  private static final long serialVersionUID = 5661154003751399898L;

  /**
   * Chooses the deserialization path in readObject. It is static, so it affects every instance
   * being read.
   */
  private static boolean defaultReadObject = false;

  private CredentialStore credentials;
  /**
   * Constructor.
   */
  public UserCredentials() {
    this.credentials = new CredentialStore();
  }

  /**
   * Copy Constructor.
   * @param uc1
   */
  public UserCredentials(UserCredentials uc1){
    // Builds a new store from uc1's store through the CredentialStore copy constructor, so later
    // setters on this object act only on its own store.
    this.credentials = new CredentialStore(uc1.credentials);
  }

  /**
   * Return a copy of this instance.
   * @return
   */
  public UserCredentials getCopy(){
    return new UserCredentials(this);
  }

  /**
   * Sets the trust-store so that secure communication can be established SSL communication.
   *
   * @param trustStore the key store received when a service proposes an authentication
   * @throws EsriSecurityException
   */
  public static void setTrustStore(KeyStore trustStore) throws EsriSecurityException {
    setTrustStore(null, null, trustStore);
  }

  /**
   * Sets the client-store to connect to a client-certificate dependent Web service.
   *
   * @param clientStore	the client-store must be created with the client certificate and the correlated client key.
   * @param privateKeyPassword	the password to the keystore
   * @param trustStore	the key server-certificate
   * @throws EsriSecurityException	at initialization failure
   */
  public static void setTrustStore(KeyStore clientStore, String privateKeyPassword, KeyStore trustStore) throws EsriSecurityException {
    CredentialStore.setTrustStore(clientStore, privateKeyPassword, trustStore);
  }

  /**
   * Gets the domain name for the given user. A domain is needed in order to use NTLM
   * authentication. A null value is allowed when no authentication is needed.
   * @return the domain
   */
  public String getDomain() {
    return credentials.getDomain();
  }

  /**
   * Sets the domain name for the given user. A domain is needed in order to use NTLM
   * authentication. A null value is allowed when no authentication is needed.
   * @param domain the domain to set
   */
  public void setDomain(String domain) {
    credentials.setDomain(domain);
  }

  /**
   * Sets the user account and password for username/password authentication.
   *
   * @param userName The user's name.
   * @param password The user's password.
   */
  public void setUserAccount(String userName, String password) {
    this.credentials.setUserAccount(userName, password);
  }

  /**
   * Sets the user name (alias) for user-password for a client-certificate authentication.
   *
   * @param userName
   */
  public void setUserName(String userName) {
    this.credentials.setUserName(userName);
  }

  /**
   * Sets a token that will be passed to a token-based secure service.
   *
   * @param token The token string that eas returned from a call to the token service.
   * @param referer The referer URL when the token was generated.
   */
  public void setUserToken(String token, String referer) {
    // An expiry of -1 is passed when no expiry is given.
    setUserToken(token, -1, referer);
  }

  /**
   * Sets a token that will be passed to a token-based secure service.
   *
   * @param token The token string that eas returned from a call to the token service.
   * @param tokenExpiry The clock value when the token expires.
   * @param referer The referer URL when the token was generated.
   */
  public void setUserToken(String token, long tokenExpiry, String referer) {
    this.credentials.setUserToken(token, tokenExpiry, referer);
  }

  /**
   * Sets the URL of this secure service's token service.
   *
   * @param tokenServiceUrl
   */
  public void setTokenServiceUrl(String tokenServiceUrl) {
    this.credentials.setTokenServiceUrl(tokenServiceUrl);
  }

  /**
   * Gets the token retrieved by a call to the token service.
   * @return Token value as a string.
   */
  public String getToken() {
    return credentials.getToken();
  }

  /**
   * Gets the token's expiration datetime.
   * @return The expiration datetime of the token.
   */
  public long getTokenExpiry() {
    return credentials.getTokenExpiry();
  }

  /**
   * Gets the name of the referring web page.
   * @return The referring web page as a string.
   */
  public String getReferer() {
    return credentials.getReferer();
  }

  /**
   * Gets the token service URL.
   * @return The URL of the token service for this secured service.
   */
  public String getTokenServiceUrl() {
    return credentials.getTokenServiceUrl();
  }

  /**
   * Gets the user's name.
   * @return The user's name.
   */
  public String getUserName() {
    return credentials.getUserName();
  }

  /**
   * Gets the user's password.
   * @return The user's password.
   */
  public String getPassword() {
    return credentials.getPassword();
  }

  /**
   * Gets the flag that defines if SSL (HTTPS) communication is to be used.
   * @return Is SSL required for communication?
   */
  public boolean isSSLRequired() {
    return credentials.isSSLRequired();
  }

  /**
   * Defines if SSL communication must be used.
   * @param isSSLRequired (SSL enabled or not)
   */
  public void setSSLRequired(boolean isSSLRequired) {
    this.credentials.setSSLRequired(isSSLRequired);
  }

  /**
   * Gets the authentication type for the given service URL.
   *
   * @param serviceUrl the service url
   * @return the service authentication type
   */
  public static AuthenticationType getServiceAuthenticationType(String serviceUrl) {
    return CredentialStore.getServiceAuthenticationType(serviceUrl);
  }

  /**
   * Clears the credentials that have been associated with a service.
   *
   * @param serviceUrl the service url
   */
  public static void clearCachedCredentials(String serviceUrl) throws EsriSecurityException {
    RequestContext.clearCachedCredentials(serviceUrl);
  }

  /**
   * Gets the authentication type for this credentials.
   * @return The authentication type.
   */
  public AuthenticationType getAuthenticationType() {
    return credentials.getAuthenticationType();
  }

  /**
   * Sets the authentication type for this credentials.
   * @param authenticationType	The authentication type.
   */
  public void setAuthenticationType(AuthenticationType authenticationType) {
    credentials.setAuthenticationType(authenticationType);
  }

  /**
   * Checks whether the credentials are empty.
   * @return
   */
  public boolean isEmpty(){
    return credentials.isEmpty();
  }

  /**
   * hashCode, equals and toString all use the wrapped store.
   */
  @Override
  public int hashCode() {
    return credentials.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    // The argument is passed as is, not unwrapped, so comparing two UserCredentials depends on how
    // CredentialStore.equals treats a UserCredentials argument.
    return credentials.equals(obj);
  }

  @Override
  public String toString() {
    return credentials.toString();
  }

  public static boolean isDefaultReadObject() {
    return defaultReadObject;
  }

  public static void setDefaultReadObject(boolean defaultReadObject) {
    UserCredentials.defaultReadObject = defaultReadObject;
  }

  /**
   * Only the store object is written; no default field data is written.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeObject(credentials);
  }

  /**
   * Must mirror writeObject: by default it reads back the single store object. Set
   * defaultReadObject only for streams written with default field serialization.
   */
  private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
    if (defaultReadObject)
      in.defaultReadObject();
    else
      this.credentials = (CredentialStore) in.readObject();
  }
}
