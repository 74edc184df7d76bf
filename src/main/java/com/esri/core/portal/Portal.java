package com.esri.core.portal;

import com.esri.core.internal.io.handler.OAuthCredentials;
import com.esri.core.internal.io.handler.RequestContext;
import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ags.PortalGroupFinder;
import com.esri.core.internal.tasks.ags.PortalInfoGetter;
import com.esri.core.internal.tasks.ags.PortalItemFinder;
import com.esri.core.internal.tasks.ags.PortalRequestParameters;
import com.esri.core.internal.tasks.ags.PortalUserGetter;
import com.esri.core.internal.tasks.ags.PortalVersionGetter;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.internal.tasks.oauth.GetTokenTaskParameters;
import com.esri.core.internal.tasks.oauth.GetTokenTask;
import com.esri.core.internal.tasks.oauth.TokenResponse;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.JsonParser;

/**
 * <p>
 * Use {@link Portal} to connect to and perform operations in a specified
 * organization (in an external to your application manner). The {@link Portal}
 * object includes information that is used to access a single organization. To
 * store a user in the application for use with {@link PortalItem},
 * {@link PortalGroup}, and other objects, construct and populate it with the same
 * portal URL and (for secure access) credentials used to construct the
 * {@link Portal}. To help with the authorization process, use the
 * {@link #doOAuthDeviceAuthenticate(String, CallbackListener)} ,
 * {@link #doOAuthAppAuthenticate(String, String, CallbackListener)} , or
 * {@link #doOAuthUserAuthenticate(String, String, com.esri.core.portal.Portal.GetAuthCodeCallback, CallbackListener)}
 * methods.
 * </p>
 * 
 * <p>
 * Call the {@link #fetchVersion()} method to connect to the portal and
 * determine its version.
 * </p>
 * 
 * <p>
 * Use {@link #getCredentials()} to get the {@link UserCredentials} associated
 * with this {@link Portal} instance.
 * </p>
 * 
 */
public class Portal {

	static final String NOT_CONNECTED_MESSAGE = "This portal has not yet connected successfully. Please wait for the PortalListener callback before using this method.";

	private volatile String sharingUrl;
	volatile UserCredentials credentials;
	private final String portalUrl;
	private String version = null;
	private PortalUser user = null;
	private PortalInfo portalInfo = null;
	final AtomicBoolean preVersion162 = new AtomicBoolean(false);
	public static String DEFAULT_CULTURE;

	static {
		Locale locale = Locale.getDefault();
		if (locale != null) {
			String lang = locale.getLanguage();
			String region = locale.getCountry();
			if ((lang != null) && !("".equals(lang.trim())) && (region != null)
					&& !("".equals(region.trim()))) {
				DEFAULT_CULTURE = lang + "-" + region;
			} else {
				DEFAULT_CULTURE = null;
			}
		} else {
			DEFAULT_CULTURE = null;
		}
	}

	/**
	 * Constructs a {@link Portal} with the specified portal URL and credentials.
	 * This does not contact the portal. A null <code>credentials</code> assumes
	 * access for an unsecured portal using an anonymous user. A trailing slash
	 * in the URL is stripped off and ignored.
	 * 
	 * @param url
	 *            the portal URL
	 * @param credential
	 *            the credentials to access the portal
	 * @throws IllegalArgumentException
	 *             if the URL is null or empty
	 */
	public Portal(String url, UserCredentials credential) {
		super();

		if ((url == null) || url.trim().length() == 0) {
			throw new IllegalArgumentException("Portal URL == null");
		}
		this.portalUrl = url.endsWith("/") ? url.substring(0,
				url.length() - 1) : url;

		setCredentials(credential);
	}

	/**
	 * Returns the contents of the arcgismobile.txt file located on the portal
	 * site. Returns null if retrieving the contents is not successful.
	 * 
	 * @return InputStream the contents of the arcgismobile.txt file or null
	 * 
	 */
	public InputStream fetchTxtFileContents() {

		InputStream istream = null;

		try {
			String url = this.getUrl() + "/arcgismobile.txt";

			HttpGet getRequest = new HttpGet(url);

			// A new client is created on every call. Any failure, including a network error,
			// yields null, and the caller owns and must close the returned stream.
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(getRequest);
			int status = response.getStatusLine().getStatusCode();
			if (status < 200 || status >= 300) {
				return null;
			}

			HttpEntity entity = response.getEntity();
			istream = entity.getContent();

		} catch (Exception e) {
			// Failures are ignored and null is returned.
		}

		return istream;
	}

	/**
	 * Finds the portal items satisfying the specified query criteria.
	 * 
	 * @param queryParams
	 *            The property criteria used to complete the call.
	 * @return {@link PortalQueryResultSet} the portal items that satisfy the
	 *         specified query criteria.
	 * @throws Exception
	 */
	public PortalQueryResultSet<PortalItem> findItems(PortalQueryParams queryParams)
			throws Exception {

		PortalRequestParameters params = new PortalRequestParameters(this);

		params.setQueryParams(queryParams);

		PortalItemFinder retriever = new PortalItemFinder(
				params, this.findSharingUrl(), credentials);

		return retriever.execute();
	}

	/**
	 * Finds the portal groups that satisfy the specified query criteria.
	 * 
	 * @param queryParams
	 *            A {@link PortalQueryParams} object that includes query criteria
	 *            parameters to define the call.
	 */
	public PortalQueryResultSet<PortalGroup> findGroups(PortalQueryParams queryParams)
			throws Exception {

		PortalRequestParameters params = new PortalRequestParameters(this);

		params.setQueryParams(queryParams);

		PortalGroupFinder retriever = new PortalGroupFinder(params,
				this.findSharingUrl(), this.credentials);

		return retriever.execute();
	}

	/**
	 * Gets the current portal URL that the {@link Portal} object is using.
	 * 
	 * @return the current portal URL that the {@link Portal} object is using.
	 */
	public String getUrl() {
		return toSecureUrl(portalUrl);
	}

	/**
	 * Returns the sharing URL for the portal organization. If it is not yet
	 * known, the portal is contacted to determine it.
	 * 
	 * @return String The sharing URL for the portal.
	 * @throws EsriSecurityException 
	 * @throws Exception 
	 */
	public String findSharingUrl() throws EsriSecurityException, Exception {

		// The null check is done outside the lock, which is why sharingUrl is volatile. Once the
		// version is loaded, the token service URL is derived from the sharing URL.
		if (sharingUrl == null) {
			synchronized (this.preVersion162) {
				try {
					this.fetchVersion();
				} catch (Exception e) {
					
					// Any exception is rethrown unchanged.
					throw e;
				}

				updateTokenServiceUrl();
			}
		}
		return toSecureUrl(sharingUrl);
	}

	/**
	 * Gets the user's credentials associated with this {@link Portal} instance.
	 * The user credentials represent a copy of the {@link UserCredentials} object
	 * supplied to the constructor. The credentials could be null if none were
	 * supplied.
	 * 
	 * @return {@code UserCredentials} Returns the {@link UserCredentials} associated
	 *         with this {@link Portal} instance.
	 */
	public UserCredentials getCredentials() {
		return credentials == null ? null : credentials.getCopy();
	}

	/**
	 * Sets the credentials used for accessing the portal.
	 * 
	 * @param credentials
	 *            the user credentials used for accessing the portal.
	 */
	private void setCredentials(UserCredentials credentials) {
		// The token URL update runs before the copy is stored, while credentials is still null at
		// construction, so it returns without effect there. The caller's object is never kept,
		// only its copy.
		if (credentials == null) {
			this.credentials = credentials;
		} else {
			updateTokenServiceUrl();
			this.credentials = credentials.getCopy();
		}
	}

	private void updateTokenServiceUrl() {
		if (credentials == null || credentials.getTokenServiceUrl() != null
				|| sharingUrl == null) {
			return;
		}

		String tokenUrl = sharingUrl.replace("http://", "https://");

		credentials.setTokenServiceUrl(tokenUrl + "/generateToken");
	}

	/**
	 * Gets the user of this {@link Portal} if user credentials with a user name
	 * are set. The user is fetched once and then cached.
	 * 
	 * @return the user of this {@link Portal}, or null if no user name is set.
	 * @throws Exception
	 */
	public PortalUser fetchUser() throws Exception {
		// Only credentials that carry a user name fetch a user. The cached user is not reset when
		// credentials change.
		if (user == null && credentials != null
				&& credentials.getUserName() != null) {

			PortalRequestParameters params = new PortalRequestParameters(this);

			user = new PortalUserGetter(params, this.findSharingUrl(),
					credentials).execute();
		}
		return user;
	}

	/**
	 * Returns the properties of your portal. They are fetched once and then
	 * cached.
	 * 
	 * @return {@link PortalInfo} the portal properties.
	 * @throws Exception
	 */
	public PortalInfo fetchPortalInfo() throws Exception {

		if (portalInfo == null) {

			PortalRequestParameters params = new PortalRequestParameters(this);

			portalInfo = new PortalInfoGetter(params,
					this.findSharingUrl(), this.credentials).execute();
		}
		return portalInfo;
	}

	/**
	 * Gets the version of the portal, contacting the portal if it is not yet
	 * cached.
	 * 
	 * @return the version of the portal that is currently cached in the
	 *         {@link Portal}.
	 * @throws Exception
	 */
	public String fetchVersion() throws Exception {
		// The newer "/sharing/rest" endpoint is tried first. A security failure propagates, while
		// any other failure retries "/sharing/" and marks the portal as pre-1.6.2. If the retry
		// also fails, its exception propagates and sharingUrl stays null.
		if (version == null) {
			synchronized (this.preVersion162) {
				if (sharingUrl == null) {
					try {
						loadVersion(this.portalUrl + "/sharing/rest");

						this.sharingUrl = this.portalUrl + "/sharing/rest";
						this.preVersion162.set(false);
					} catch (Exception e) {
						if (e instanceof EsriSecurityException) {
							throw e;
						}
						
						// fall back to the older sharing URL.
						loadVersion(this.portalUrl + "/sharing/");

						this.sharingUrl = this.portalUrl + "/sharing/";
						this.preVersion162.set(true);
					}

				} else {
					loadVersion(this.sharingUrl);
				}
			}
		}
		return version;
	}

	private void loadVersion(String url) throws Exception {

		PortalRequestParameters params = new PortalRequestParameters(this);

		PortalVersionGetter worker = new PortalVersionGetter(params,
				url, credentials);

		version = worker.execute();

		// After a successful version load, credentials with type NONE are upgraded to TOKEN.
		if (credentials != null) {
			if (credentials.getAuthenticationType() == UserCredentials.AuthenticationType.NONE) {
				credentials.setAuthenticationType(UserCredentials.AuthenticationType.TOKEN);
			}
		}

	}

	/**
	 * Forms a RequestContext that includes credentials, if present, and sends a
	 * request to the REST API using the {@link RestRequestHandler}.
	 * 
	 * @param requestURL
	 *            the URL to get.
	 * @throws Exception
	 * @throws EsriSecurityException 
	 * 
	 */
	public JsonParser sendRequest(final String requestURL) throws EsriSecurityException, Exception {

			return RestRequestHandler.fetchJsonAuth(requestURL, null,
					RequestContext.create(requestURL, this.credentials)

			);
	}

	/**
	 * Returns true if this {@link Portal} uses the sharing URL of portal
	 * versions 1.6.2 or lower. Any failure to connect is ignored.
	 * 
	 * @return true if the portal uses the pre-1.6.2 sharing URL.
	 */
	public boolean isPreVersion162() {
		// Connecting may be needed to learn the flag. If it fails, the default false is returned.
		try {
			findSharingUrl();
		} catch (Exception e) {
		}

		return preVersion162.get();
	}

	/**
	 * Creates a RequestContext that includes credentials, if present, and posts
	 * a request using the {@link RestRequestHandler}.
	 * 
	 * @param requestURL
	 *            the REST API URL to request.
	 * @throws Exception
	 * @throws EsriSecurityException
	 * 
	 */
	public JsonParser postRequest(final String requestURL) throws EsriSecurityException, Exception {

		return RestRequestHandler.postJson(requestURL, null,
				true,
				RequestContext.create(requestURL, this.credentials)

		);
	}

	/**
	 * http is upgraded to https only once portal info has been fetched and reports httpsOnly.
	 */
	private String toSecureUrl(String portalUrl) {
		return (((portalInfo == null) ? false : portalInfo.httpsOnly) && portalUrl
				.startsWith("http:")) ? portalUrl.replace("http:", "https:")
				: portalUrl;
	}

	@Override
	public String toString() {
		return "Portal [portalUrl=" + portalUrl + ", sharingUrl=" + sharingUrl
				+ ", version=" + version + ", credentials=" + credentials
				+ ", currentuser=" + user + "]";
	}

	/**
	 * Verifies a user identity using OAuth with the default out-of-band
	 * redirect URI. Any failure is reported to the authorized callback.
	 * 
	 * @param clientSecret
	 *            The client secret of the registered application.
	 * @param clientId
	 *            The client id for the application.
	 * @param authcodeCallback
	 *            {@link GetAuthCodeCallback} getAuthcode() method to get the
	 *            authentication code.
	 * @param authorizedCallback
	 *            Listener to get an authorized callback from the server.
	 *            There is no guarantee with which thread the callback is made on.
	 */

	public void doOAuthUserAuthenticate(final String clientSecret,
			final String clientId, final GetAuthCodeCallback authcodeCallback,
			final CallbackListener<Portal> authorizedCallback) {
		doOAuthUserAuthenticate(clientSecret, clientId,
				"urn:ietf:wg:oauth:2.0:oob", authcodeCallback,
				authorizedCallback);
	}

	/**
	 * Verifies a user identity using OAuth. The authorize URL is passed to
	 * {@link GetAuthCodeCallback#getAuthcode(String)}, which returns the
	 * authorization code used to request a token. Any failure is reported
	 * to the authorized callback.
	 * 
	 * @param clientSecret
	 *            The client secret of the registered application.
	 * @param clientId
	 *            The client id for the application.
	 * @param redirectUri
	 *            Redirect URI for the OAuth process.
	 * @param authcodeCallback
	 *            {@link GetAuthCodeCallback} getAuthcode() method to get the
	 *            authentication code.
	 * @param authorizedCallback
	 *            Listener to get an authorized callback from the server.
	 *            There is no guarantee with which thread the callback is
	 *            made on.
	 */
	public void doOAuthUserAuthenticate(final String clientSecret,
			final String clientId, final String redirectUri,
			final GetAuthCodeCallback authcodeCallback,
			final CallbackListener<Portal> authorizedCallback) {
		// Any failure, including one thrown by the callback, is passed to authorizedCallback.
		try {

			String authcode = authcodeCallback.getAuthcode(GetTokenTaskParameters
					.buildAuthorizeUrl(this.findSharingUrl(), clientId, redirectUri));

			final GetTokenTaskParameters taskParams = new GetTokenTaskParameters(authcode,
					clientSecret, clientId, redirectUri);

			doOAuthAuthenticate(clientSecret, clientId, authorizedCallback, taskParams);
		} catch (Exception e) {
			authorizedCallback.onError(e);
			return;
		}

	}

	/**
	 * Verifies an application identity using OAuth.
	 * 
	 * @param clientSecret
	 *            The client secret of the registered application.
	 * @param clientId
	 *            The client id for the application.
	 * @param authorizedCallback
	 *            Listener to get an authorized callback from the server.
	 *            There is no guarantee with which thread the callback is
	 *            made on.
	 * @throws EsriSecurityException 
	 * @throws Exception 
	 */

	public void doOAuthAppAuthenticate(final String clientSecret,
			final String clientId, final CallbackListener<Portal> authorizedCallback)
			throws Exception {

		final GetTokenTaskParameters taskParams = new GetTokenTaskParameters(clientSecret,
				clientId);
		doOAuthAuthenticate(clientSecret, clientId, authorizedCallback, taskParams);

	}

	/**
	 * Initiates the verification process for a device using OAuth. No client
	 * secret is used.
	 * This method replaces the {@link UserCredentials} of this portal with
	 * ones holding the OAuth token.
	 *
	 * @param clientId
	 *            The client id for the application.
	 * @param authorizedCallback
	 *            {@link CallbackListener} to get an authorized callback from the
	 *            server.
	 * @throws EsriSecurityException 
	 * @throws Exception 
	 */

	public void doOAuthDeviceAuthenticate(final String clientId,
			final CallbackListener<Portal> authorizedCallback) throws Exception {
		final GetTokenTaskParameters taskParams = new GetTokenTaskParameters(clientId);
		doOAuthAuthenticate(null, clientId, authorizedCallback, taskParams);

	}

	private void doOAuthAuthenticate(final String clientSecret, final String clientId,
			final CallbackListener<Portal> authorizedcb,
			final GetTokenTaskParameters taskParams) throws Exception {
		// The token request always goes over https. On success the portal's credentials are
		// replaced from a pool thread before the callback runs.
		final String url = this.findSharingUrl().replace("http://", "https://");

		GetTokenTask task = new GetTokenTask(taskParams, url,
				new TaskListener() {

					@Override
					public void onCompletion(short statusCode, Object response) {
						onOAuthToken(statusCode, (TokenResponse) response);
					}

					@Override
					public void onError(Throwable e) {
						authorizedcb.onError(e);
					}

					public void onOAuthToken(short statusCode,
							TokenResponse response) {
						credentials = OAuthCredentials.create(url, clientSecret, clientId,
								response);
						authorizedcb.onCallback(Portal.this);

					}

				});
		ThreadPools.ioPool.submit(task);
	}

	/**
	 * Callback to get authcode.
	 * 
	 */
	public interface GetAuthCodeCallback {

		/**
		 * Implement this method to let the user authorize the application at
		 * the given URL and return the resulting authorization code.
		 * 
		 * @param url
		 *            The authorize URL.
		 * @return the authorization code.
		 */
		String getAuthcode(String url);
	}

}
