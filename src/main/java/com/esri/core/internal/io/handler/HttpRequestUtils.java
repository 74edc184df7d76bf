/*
 * Shared static HTTP plumbing. A static initializer builds one Apache HttpClient with a
 * thread-safe connection pool, gzip handling, lenient cookie parsing, a route planner that honors
 * proxies, and request and response interceptors. Public helpers build GET and POST requests, run
 * them, and turn error statuses into service or security exceptions. Token-secured calls go from
 * fetchStream to getAuthToken, then to getToken and generateToken, which finds a token endpoint
 * and stores the token on the credentials; checkServiceError lets callers refresh and retry up to
 * MAX_RETRIES times. Hosts that use HTTP authentication are recorded by setCredentials2 and later
 * read by detectAuthenticationType.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.HttpRequestHandler;
import com.esri.core.io.HttpRequestListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.io.UserCredentials.AuthenticationType;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.Serializable;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.cookie.SetCookie;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicExpiresHandler;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Every member is static and nothing here creates an instance, so all the state below is shared by
 * every caller and thread in the process.
 */
public abstract class HttpRequestUtils implements Serializable {
	
	/**
	 * Used to URL-encode query and form parameters, and as the content charset of the shared
	 * client.
	 */
	public static final String ENCODING_UTF8 = "UTF-8";
	
	/**
	 * The retry cap that checkServiceError and generateToken compare against; a caller starting at
	 * loopCount 0 gets token refreshes on loops 0, 1 and 2, and an error on loop 3.
	 */
	public static final int MAX_RETRIES = 3;
	
	public static final int SOCKET_BUFFER_SIZE = 8 * 1024;
	
	/**
	 * Applied to the shared client and to each connection from openPostConnection;
	 * setConnectionTimeout later changes only the client's copy.
	 */
	public static final int CONNECTION_TIMEOUT_MS = 20 * 60 * 1000; // 20 minute connection timeout.
	
	/**
	 * Set on the shared client only; openPostConnection sets no read timeout of its own.
	 */
	public static final int SO_TIMEOUT_MS = 20 * 60 * 1000; // 20 minutes to wait for data.
	
	/**
	 * buildRequest switches a GET to a form POST once the encoded GET URI reaches this many
	 * characters.
	 */
	private static final int MAX_URL_LENGTH = 2000; 
	
	/**
	 * Separator and path markers that getHostKey uses to decide how much of a URL path identifies
	 * an authenticated site.
	 */
	private static final String PATH_SEPARATOR = "/";

	private static final String SHARING_REST_PATH = "/sharing/rest/";

	private static final String SERVICES_SEGMENT = "services";

	private static final String MOBILE_SEGMENT = "mobile";

	private static final String SHARING_SEGMENT = "sharing";

	private static final String ARCGIS_OUTPUT_SEGMENT = "arcgisoutput";
			
	private static final long serialVersionUID = 1L;

	protected static final List<String> authenticatedHosts = new ArrayList<String>();
	
	/**
	 * Sent as "ref." plus this value in the clientid of token requests, as the referer of
	 * generateToken calls, and passed to setUserToken.
	 */
	private static String clientName = "ArcGIS_AndroidSDK";

	/**
	 * Base user agent; buildUserAgent prefixes it with appName when one has been set.
	 */
	private static String userAgent = com.esri.core.internal.util.EsriRuntime.productName;
	
	/**
	 * Null or empty means the user agent carries no application prefix.
	 */
	private static String appName = null;

	/**
	 * Used only by openPostConnection for HTTPS connections; it stays null if creation fails in
	 * the static initializer, and those connections then keep their default factory.
	 */
	private static SSLSocketFactory sslSocketFactory = null;
	
    protected static final ClientConnectionManager connectionManager;
    
    /**
     * The single client that every request in this class runs through; its params, credentials,
     * route planner and scheme registry are changed in place by the static setters.
     */
    protected static final DefaultHttpClient httpClient; 

	static {
        // Create and initialize HTTP parameters 
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, ENCODING_UTF8);
        // Pooled connections are checked for staleness before reuse, which matters with the long
        // timeouts above.
        HttpConnectionParams.setStaleCheckingEnabled(params, true);
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT_MS);
        HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);
        // Client-wide redirects are off, so a 301 or 302 reaches checkResponse, which throws it
        // with the target location; executeGet turns redirects back on for its own request.
        HttpClientParams.setRedirecting(params, false);
        // set user agent
        HttpProtocolParams.setUserAgent(params, userAgent);
        
        // Create and initialize scheme registry 
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // The https scheme starts with a key-store factory built with default arguments;
        // setTrustStoreWithPassword later replaces this registration.
        SocketFactory kSocketFactory = new KeyStoreSocketFactory();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https",kSocketFactory , 443));
        
        // A failure here is only printed, leaving sslSocketFactory null while static
        // initialization goes on.
        try {
            sslSocketFactory = SslContextFactory.createSslContext().getSocketFactory();
        } catch (IOException e) {
            e.printStackTrace();
        }
            
            // Create an HTTP client with the ThreadSafeClientConnManager. This connection manager must be used if more than one thread will
            // be using the HttpClient.
            connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
            httpClient = new DefaultHttpClient(connectionManager, params);
            // RetryHandler decides whether a failed request is retried.
            httpClient.setHttpRequestRetryHandler(new RetryHandler());
            // Registering the NTLM scheme lets the client use the NTCredentials that
            // setCredentials2 stores.
            httpClient.getAuthSchemes().register("ntlm", new NtlmSchemeFactory());
            
            // Routes follow the JVM's default ProxySelector until setProxyWithScheme installs a
            // fixed proxy.
            httpClient.setRoutePlanner(new ProxySelectorRoutePlanner(httpClient
                    .getConnectionManager().getSchemeRegistry(), ProxySelector
                    .getDefault()));

            // The override only calls the default handler and returns its location unchanged.
            httpClient.setRedirectHandler(new DefaultRedirectHandler() {
                
                @Override
                public URI getLocationURI(HttpResponse response,
                        HttpContext context) throws ProtocolException {
                    URI newURI = super.getLocationURI(response, context);
                    return newURI;
                }
                
            });
            
            // Requests gzip unless the caller already set Accept-Encoding; the response
            // interceptor below unwraps gzip bodies.
            httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
                public void process(
                        final HttpRequest request,
                        final HttpContext context) {
                    if (!request.containsHeader("Accept-Encoding")) {
                        request.addHeader("Accept-Encoding", "gzip");
                    }
                }
                
            });
            // Lets the listener registered with HttpRequestHandler inspect or change every
            // outgoing request; with no listener, nothing happens.
            httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
                public void process(
                        final HttpRequest request,
                        final HttpContext context) {
                	
        			HttpRequestListener httpRequestListener = HttpRequestHandler.getInstance().getHttpRequestListener();
        			if (httpRequestListener != null) {
        				httpRequestListener.onRequestInterception(request, context);
        			}
                }
            });
            
            // Registers the lenient cookie spec and makes it the client's cookie policy, so the
            // extra expiry date formats are accepted.
            httpClient.getCookieSpecs().register("lenient", new CookieSpecFactory() {
                public CookieSpec newInstance(final HttpParams params) {
                    return new LenientCookieSpec();
                }
            });
            HttpClientParams.setCookiePolicy(httpClient.getParams(), "lenient");

            // This JVM-wide cookie handler serves HttpURLConnection traffic such as
            // openPostConnection. It accepts every cookie, and a cookie whose max-age is 0 or
            // negative is kept with the largest possible max-age instead.
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(new CookiePolicy() {
                @Override
                public boolean shouldAccept(URI uri, HttpCookie cookie) {
                    if (cookie.getMaxAge() < 1) {
                        cookie.setMaxAge(Long.MAX_VALUE);
                    }
                    return true;
                }
                
            });
            // Replaces any default CookieHandler that was installed before, for the whole JVM.
            CookieHandler.setDefault(cookieManager);
            
            httpClient.addResponseInterceptor(new HttpResponseInterceptor() {

                public void process(final HttpResponse response, final HttpContext context) {
                    StatusLine status = response.getStatusLine();
                    
                    if(status.getStatusCode() == 302){
                        Header[] headers = response.getHeaders("Location");
                        if(headers != null){
                            for(Header header : headers){
                                if(header.getValue().contains("GPServer") && header.getValue().contains("job")){
                                    // The target host is read from the context attribute that
                                    // HttpClient fills while running the request.
                                    HttpHost targetHost = (HttpHost)context.getAttribute("http.target_host");
                                    response.setReasonPhrase(targetHost.getSchemeName()+
                                                             "://"+
                                                             targetHost.getHostName()+
                                                             (targetHost.getPort() != -1 ? ":"+targetHost.getPort() : "")+
                                                             header.getValue());
                                }
                            }
                        }
                    }
                    
                    // A gzip-encoded body is wrapped so callers read decompressed bytes; the
                    // return after the first match keeps it from being wrapped twice.
                    HttpEntity entity = response.getEntity();
                    Header contentEncoding = entity.getContentEncoding();
                    if (contentEncoding != null) {
                        HeaderElement[] codecs = contentEncoding.getElements();
                        for (int i = 0; i < codecs.length; i++) {
                            if (codecs[i].getName().equalsIgnoreCase("gzip")) {
                                response.setEntity(
                                        new GzipResponseEntity(response.getEntity()));
                                return;
                            }
                        }
                    }
                }
                
            });
            
    }
    
    /**
     * Changes only the shared client's params, so it affects new connections made by that client
     * and not HttpURLConnection requests.
     */
    public static void setConnectionTimeout(int timeout) {
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeout);
    }
    
	/**
	 * Stores the new base and pushes the combined string to the client at once; openPostConnection
	 * calls buildUserAgent on each call, so it picks up the change too.
	 */
	public static void setUserAgent(String userAgent) {
		
		HttpRequestUtils.userAgent = userAgent;
		HttpProtocolParams.setUserAgent(httpClient.getParams(), buildUserAgent());
	}
	
	/**
	 * For example, appName "MyApp" with base "X" gives the user agent "MyApp/X"; passing null or
	 * "" goes back to the bare base.
	 */
	public static void setApplicationName(String appName) {
		
		HttpRequestUtils.appName = appName;
		HttpProtocolParams.setUserAgent(httpClient.getParams(), buildUserAgent());
	}
	
	private static String buildUserAgent() {
		return StringUtil.isEmpty(appName) ? userAgent : appName + "/" + userAgent;
	}
		
	/**
	 * Returns an unconnected POST connection; the caller writes the body, then checks the status
	 * and reads the reply. Chunked streaming mode sends the body in 64 KiB chunks with no
	 * Content-Length, so it is not buffered in memory first.
	 */
	static HttpURLConnection openPostConnection(String url, String contentType, String referer) throws IOException {
		
        HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();
        connection.setConnectTimeout(HttpRequestUtils.CONNECTION_TIMEOUT_MS);
        // This static setter turns off redirect following for every HttpURLConnection created
        // afterwards in the JVM, not only this one.
        HttpURLConnection.setFollowRedirects(false);
        connection.setRequestProperty("User-Agent", buildUserAgent());
        connection.setRequestMethod("POST");
        connection.setChunkedStreamingMode(65536);
        connection.setRequestProperty	("Accept-Encoding", "gzip");
        if (contentType != null) {
        	connection.setRequestProperty("Content-Type", contentType);
        }
        if (referer != null) {
        	connection.setRequestProperty("Referer", referer);
        }
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        // The custom SSL factory is applied only to HTTPS connections, and only if one was
        // created.
        if ((connection instanceof HttpsURLConnection) && (sslSocketFactory != null)) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
        }
		return connection;
	}
	
	/**
	 * Reads the whole body as UTF-8 text. It gunzips only when Content-Encoding is exactly "gzip",
	 * and reads 1024 characters at a time into a growing buffer. An empty body gives "".
	 */
	static String readResponseString(HttpURLConnection connection) throws IOException {		
        String contentEncoding = connection.getContentEncoding();
        InputStream instream = "gzip".equals(contentEncoding) ? new GZIPInputStream(connection.getInputStream()) : connection.getInputStream(); 

		CharArrayBuffer buffer = new CharArrayBuffer(4096);
		Reader reader = null;
        try {
    		reader = new InputStreamReader(instream, "UTF-8"); 
            char[] tmp = new char[1024];
            int l;
            while((l = reader.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }
        } finally {
            // Closing the reader also closes the wrapped stream, even when decoding fails.
            if (reader != null) {
                reader.close();
            }
        }
        return buffer.toString();
	}

	/**
	 * Runs a request and hands back the raw body stream. The caller owns that stream and must
	 * close it so the pooled connection is released. Credentials come from the context: token auth
	 * adds a "token" parameter, and HTTP auth registers the username and password with the client
	 * first.
	 */
	public static final InputStream fetchStream(String baseUrl, 
			Map<String, String> params,
			RequestContext context) throws Exception {
        try {
        	// The context may rewrite the URL with its own credential parameters; with a null
        	// context the URL is used as given.
        	String url = appendCredentials(baseUrl, context);        	
    		UserCredentials.AuthenticationType authenticationType = 
    				(context != null && context.credentials != null) ? context.credentials.getAuthenticationType() : null;
    		
    		if (authenticationType == AuthenticationType.TOKEN) {
    			String token = HttpRequestUtils.getAuthToken(context);
    			if (token != null) {
            		// If the caller passed a map, the token is put into that same map; a new map
            		// is made only when none was given.
            		if (params == null) {
            			params = new HashMap<String, String>();
            		}
    				params.put("token", token);
            	}        			
    		} else if (authenticationType == AuthenticationType.HTTP) {
    			// The HTTP type is only possible with a non-null context and credentials, so
    			// context.credentials can be read here directly.
    			setCredentials2(baseUrl, context.credentials);    		}
            // GET is preferred, and buildRequest falls back to POST when the query makes the URL
            // too long.
            HttpUriRequest request = buildRequest(url, params, getReferer(context), false);
    		HttpResponse response = httpClient.execute(request );
    		// Throws after draining the body for any status of 400 or more, a missing entity, or a
    		// 301 or 302.
    		checkResponse(response);
            return response.getEntity().getContent();
    		
        } catch (SSLException e) {
            // SSL failures become a security exception with code -10004 that names the base URL.
            throw new EsriSecurityException(-10004, "Untrusted server certificate from " + baseUrl, e);
        } catch (HttpResponseException e) {
			if (e.getMessage().contains("Unauthorized")) {
				throw new EsriSecurityException(-10001,
						"Invalid or missing user credentials",
						e);
			} else {
				throw e;
			}
		} catch (EsriServiceException e) {
			// A 401 code or "Unauthorized" in the reason phrase is reported as missing or invalid
			// credentials; every other service error is rethrown unchanged.
			if (e.getCode() == 401 || e.getMessage().trim().contains("Unauthorized")) {
				throw new EsriSecurityException(-10001,
						"Invalid or missing user credentials",
						e);
			} else {
				throw e;
			}
        } 
	}
	
	/**
	 * Turns redirect following back on for this request only, overriding the client-wide setting.
	 * The response is returned without checkResponse, so the caller must read the status and
	 * consume the entity.
	 */
	public static HttpResponse executeGet(String baseUrl,
            List<NameValuePair> params,
			String referer) throws ClientProtocolException, IOException {
        HttpGet httpGet = buildGetRequest(baseUrl, params, referer);
        httpGet.getParams().setParameter("http.protocol.handle-redirects", true);
        HttpResponse response = httpClient.execute(httpGet);
        return response;
	}
	
	public static HttpGet buildGetRequest(String baseUrl,
            List<NameValuePair> params,
			String referer) {

        baseUrl = normalizeUrl(baseUrl);
		
        String url = baseUrl;
        if (params != null && !params.isEmpty()) {
            boolean hasPath = baseUrl.contains("?");
            url += (hasPath ? "&" : "?") + URLEncodedUtils.format(params, ENCODING_UTF8);
        }

        HttpGet httpGet = new HttpGet(url); 
        if (referer != null) {
            httpGet.addHeader("Referer", referer);
        }
        return httpGet;
	}
	
	/**
	 * The non-empty parameters go into a UTF-8 form-encoded body; with none, the POST is sent with
	 * no entity.
	 */
	public static HttpPost buildPostRequest(String url,
            List<NameValuePair> params,
			String referer) throws Exception {

        HttpPost httpPost = new HttpPost(normalizeUrl(url));
        if (params != null && !params.isEmpty()) {
            HttpEntity entity = new UrlEncodedFormEntity(params, ENCODING_UTF8);
            httpPost.setEntity(entity);
        }
        if (referer != null) {
            httpPost.addHeader("Referer", referer);
        }
        return httpPost;        
	}
	
    /**
     * Sends the JSON text as a UTF-8 string body; a null or empty string gives a POST with no
     * body.
     */
    public static HttpPost buildJsonPostRequest(String url, String json) throws IOException {

        HttpPost httpPost = new HttpPost(normalizeUrl(url));
        if (StringUtil.isNotEmpty(json)) {
            HttpEntity entity = new StringEntity(json, HTTP.UTF_8);
            httpPost.setEntity(entity);
        }
        return httpPost;
    }

	/**
	 * With post false, a GET is built and kept only if its encoded URI is shorter than
	 * MAX_URL_LENGTH. For example, 1999 characters stays a GET, while 2000 or more is rebuilt as a
	 * POST with the same parameters in the body. With post true, a POST is always built.
	 */
	public static HttpUriRequest buildRequest(String url, Map<String, String> params,
				String referer, 
				boolean post) throws Exception {
	     List<NameValuePair> formParams = new ArrayList<NameValuePair>();
	     addParams(params, formParams);	
	     if (!post) {
	    	 HttpGet httpGet = buildGetRequest(url, formParams, referer);
	    	 
	    	 if (httpGet.getURI().toASCIIString().length() < MAX_URL_LENGTH) {
	    		 return httpGet;
	    	 }
	     }
	     return buildPostRequest(url, formParams, referer);
	}
    
    /**
     * Appends to formParams without clearing it. Entries with a null or empty key or a null value
     * are dropped, while an empty-string value is kept.
     */
    public static final void addParams(Map<String, String> params, List<NameValuePair> formParams) throws Exception {
    	if (params != null && (params.isEmpty() == false)) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (!isEmptyString(key) && value != null) {
                    formParams.add(new BasicNameValuePair(key, value));
                }
            }    		
        }
    }

    private static final boolean isEmptyString(String s) {
        return s == null || s.length() < 1;
    }
    
    /**
     * Sets a trust store only, with no client key store or password.
     */
    public static void setTrustStore(KeyStore trustStore) throws EsriSecurityException {
        setTrustStoreWithPassword(null, null, trustStore);
    }

    /**
     * Two things are replaced in this order: the client's https registration on port 443, then the
     * socket factory used by openPostConnection. Any failure along the way is wrapped in a
     * security exception.
     */
    public static void setTrustStoreWithPassword(KeyStore keyStore, String password, KeyStore trustStore) throws EsriSecurityException {
        try {
            SocketFactory kSocketFactory = new KeyStoreSocketFactory(keyStore, password, trustStore); 
            httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", kSocketFactory, 443));
            sslSocketFactory = SslContextFactory.createSslContext(keyStore, password, trustStore).getSocketFactory();
        } catch (Exception e) {
            throw new EsriSecurityException(e);
        }
    }
    
    /**
     * Checks a response body for a service error and tells the caller how to go on. It returns a
     * URL to retry, either the same one after refreshing the token or an https version. It returns
     * null when there is no error or when the error was stored in hasError[0]. It throws the
     * parsed service exception for any other error.
     */
    final static String checkServiceError(String response, JsonParser parser, String url, EsriSecurityException[] hasError, int loopCount, RequestContext context)
            throws Exception {
        // Only the first 15 characters are searched, so "{\"error\":{\"code..." counts as an
        // error; a body of 14 characters or fewer is never treated as one.
        if (response.length() > 14 && response.substring(0, 15).indexOf("\"error\"") > -1) {
            EsriServiceException e = EsriServiceException.fromJson(parser);
            String msg = e.getMessage();
            int code = e.getCode();
            // A token retry needs the token endpoint that generateToken cached on the context, and
            // loopCount must still be under MAX_RETRIES.
            if (msg.trim().contains("Invalid token") || code == 498) {
                if (getRequestUrl(context) != null && loopCount < HttpRequestUtils.MAX_RETRIES) {
                    if(Thread.currentThread().isInterrupted()){
                        throw new InterruptedException();
                    }
                    // getToken refreshes the token held by the context's credentials; its return
                    // value is not used here, and the caller retries with the same URL.
                    HttpRequestUtils.getToken(context, loopCount + 1);
                    return url;
                } else {
                    hasError[0] = new EsriSecurityException(-10002, "Invalid token used to access a secure service - " + url);
                }
            } else if (msg.trim().contains("Unauthorized access") || code == 401 || code == 499|| code == 403) {
            	if (code == 403 && msg.trim().toLowerCase().contains("ssl") && !url.startsWith("https")) {
            		url = url.replace("http", "https");
            		return url;
            	}
            	// For code 499, the credentials are switched to token auth before the refresh, so
            	// later calls through fetchStream or applyAuthentication take the token path.
            	if (code == 499 && context != null && context.credentials != null) {
            		context.credentials.setAuthenticationType(AuthenticationType.TOKEN);
            	}
                // This branch needs the context's service URL rather than the cached token URL
                // before it refreshes.
                if (HttpRequestUtils.getServiceUrl(context) != null && loopCount < HttpRequestUtils.MAX_RETRIES) {
                    if(Thread.currentThread().isInterrupted()){
                        throw new InterruptedIOException();
                    }
                    HttpRequestUtils.getToken(context, loopCount + 1);
                    return url;
                } else {
                    hasError[0] = new EsriSecurityException(-10001,
                            "Unauthorized access to a secure service - " + url);
                }
            } else {
                throw e;
            }
            return null;
        }
        return null;
    }

    /**
     * Draining the body before throwing frees the pooled connection. For a 301 or 302, the reason
     * phrase is used as the location when it has a "?", as the GPServer job rewrite in the
     * response interceptor can produce; otherwise the Location header is used.
     */
    final static void checkResponse(HttpResponse response) {
        StatusLine status = response.getStatusLine();
        // A status below 400 with no entity is also rejected, using its own status code and reason
        // phrase.
        if (status.getStatusCode() >= 400 || response.getEntity() == null) {
            release(response);
            throw new EsriServiceException(status.getStatusCode(), status.getReasonPhrase());
        } else if (status.getStatusCode() == 302 || status.getStatusCode() == 301) {
            String location = status.getReasonPhrase();
            if(!location.contains("?")){
                Header header = response.getFirstHeader("Location");
                if(header != null)
                    location = header.getValue();
            }
            release(response);
            throw new EsriServiceException(status.getStatusCode(), location);
        }
    }

    /**
     * Consumes the body of a refused response, so that its pooled connection is released.
     */
    private static void release(HttpResponse response) {
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            try {
                // A failure while draining is dropped, so the caller sees the status exception
                // that checkResponse throws instead.
                entity.consumeContent();
            } catch (IOException ignored) {
            }
        }
    }
    
    /**
     * Applies the same status rules as checkResponse to an HttpURLConnection, without draining
     * anything. An IOException while reading the status is rethrown unchecked.
     */
    final static void checkConnectionResponse(HttpURLConnection response) {
        try {
            if (response.getResponseCode() >= 400) {
                throw new EsriServiceException(response.getResponseCode(), response.getResponseMessage());
            } else if (response.getResponseCode() == 302 || response.getResponseCode() == 301) {
                String location = response.getResponseMessage();
                if(!location.contains("?")){
                    String field = response.getHeaderField("Location");
                    if(field != null)
                        location = field;
                }
                throw new EsriServiceException(response.getResponseCode(), location);
            }
        } catch (IOException e) {
           throw new RuntimeException(e);
        }
        
    }
    
    /**
     * Sets proxy host name to use for HTTP/HTTPS requests. Proxy port is
     * required to be set as well.
     * 
     * @param host
     *            Proxy server host name.
     * @param port
     *            Proxy server port.
     */
    public static void setProxy(String host, int port) {
    	// Uses HttpHost's default scheme, which is "http".
    	setProxyWithScheme(host, port, HttpHost.DEFAULT_SCHEME_NAME);
    }

	public static void setProxyWithScheme(String host, int port, String scheme) {
		final HttpHost proxy = new HttpHost(host, port, scheme);
		httpClient.setRoutePlanner(new HttpRoutePlanner() {

			@Override
            public HttpRoute determineRoute(final HttpHost target, final HttpRequest request, final HttpContext context) {
				final HttpParams params = request.getParams();
				final InetAddress local = ConnRouteParams.getLocalAddress(params);
				// The route is marked secure for https targets, whether or not it goes through the
				// proxy.
				final boolean secured = "https".equalsIgnoreCase(target.getSchemeName());
				if (target.getHostName().equals("127.0.0.1") || target.getHostName().equalsIgnoreCase("localhost")) {
					return new HttpRoute(target, local, secured);
				}
				return new HttpRoute(target, local, proxy, secured);
			}

		});
	}
	
	/**
	 * TokenCredentials produce their own token and ignore itry; every other credential type goes
	 * through the token-service exchange in generateToken.
	 */
	public static String getToken(final RequestContext context, final int itry) throws EsriSecurityException {
				
		if (context.credentials instanceof TokenCredentials) {
			return getTokenFromCredentials(context, itry);
		} else {
			return generateToken(context, itry);
		}
	}
	
	/**
	 * Refreshes and then reads the token. Any failure is printed and gives "", or no change if
	 * only the refresh fails after the token was read; getAuthToken treats "" as present because
	 * it checks only for null.
	 */
	private static String getTokenFromCredentials(final RequestContext context, int itry) {
		String auth = "";
		TokenCredentials tokenCreds = (TokenCredentials) context.credentials;
		try {
			tokenCreds.refresh();
			auth = tokenCreds.getToken();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return auth;
	}
	
	/**
	 * The token endpoint is the context's cached URL if there is one. Otherwise it is found from
	 * the server's info resource: owningSystemUrl wins, then authInfo.tokenServicesUrl, then the
	 * REST base plus "/tokens". The credentials are posted to that endpoint, and the reply is read
	 * as JSON or as plain text. The token and its expiry are stored on the credentials.
	 */
	private static String generateToken(final RequestContext context, int itry) throws EsriSecurityException {
		String tokenResult = null;
		long expires = 0;

		URL url = null;
		UserCredentials creds = context.credentials;
		String serviceUrl = context.serviceUrl;
		try {
			String tokenUrl = null;
				
			if (context.getUrl() != null) {
				url = new URL(context.getUrl());
			}
			if (url == null) {
				
				String infoURL = serviceUrl;
				if (serviceUrl.contains("rest/")) {
					int index = serviceUrl.lastIndexOf("rest/");
					infoURL = serviceUrl.substring(0, index + 5) + "info";
				} else if (serviceUrl.contains("rest")) {
					int index = serviceUrl.lastIndexOf("rest");
					infoURL = serviceUrl.substring(0, index+ 4) + "/info";
				}
								
				List<NameValuePair> formParams = new ArrayList<NameValuePair>();
				
				Map<String, String> params = new HashMap<String, String>();
				params.put("f", "json");
				addParams(params, formParams);
				
				String infoRes = null;				
				try {
					HttpRequest httpRequest = buildGetRequest(infoURL, formParams, getReferer(context));
					// BasicResponseHandler throws for statuses of 300 or more, which leaves
					// infoRes null and so uses the "/tokens" fallback.
					infoRes = httpClient.execute((HttpUriRequest)httpRequest, new BasicResponseHandler());
				} catch (Exception e1) {
					System.err.println("Server does not support the info operation " + infoURL);
				}
				
				if (infoRes != null) {						
					if (infoRes.length() > 14 && infoRes.substring(0, 15).indexOf("\"error\"") > -1) {
						int index = serviceUrl.lastIndexOf(getRestBasePath(serviceUrl));
						tokenUrl = serviceUrl.substring(0, index) + "/tokens";
					} else {				
						JsonParser parser = null;
						try {
							String ownSysURL = null;
							parser = EsriJsonUtils.createParser(infoRes);
							parser.nextToken();
							
							// Only the top-level fields owningSystemUrl and
							// authInfo.tokenServicesUrl are kept, and everything else is skipped
							// with skipChildren.
							if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
								while(parser.nextToken() != JsonToken.END_OBJECT) {
									String fieldName = parser.getCurrentName();
									parser.nextToken();
									if (fieldName.equals("owningSystemUrl")) {
										ownSysURL = parser.getText();
									} else if (fieldName.equals("authInfo")) {
										if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
											while (parser.nextToken() != JsonToken.END_OBJECT) {
												fieldName = parser.getCurrentName();
												parser.nextToken();
												if (fieldName.equals("tokenServicesUrl")) {
													tokenUrl = parser.getText();
												} else {
													parser.skipChildren();
												}
											}
										}
									} else {
										parser.skipChildren();
									}
								}
							} else {
								tokenUrl = null;
								ownSysURL = null;
							}
							parser.close();
							
							// a portal-federated server generates its tokens through the owning portal
							if (ownSysURL != null && ownSysURL.length() > 0){
								String httpsURL = ownSysURL.replace("http:", "https:");
								tokenUrl = httpsURL + "/sharing/generateToken";
							}
						} catch (JsonParseException e) {
							// A body that is not valid JSON falls back to the same "/tokens"
							// endpoint.
							int index = serviceUrl.lastIndexOf(getRestBasePath(serviceUrl));
							tokenUrl = serviceUrl.substring(0, index) + "/tokens";
						}
					}
				} else {
					int index = serviceUrl.lastIndexOf(getRestBasePath(serviceUrl));
					tokenUrl = serviceUrl.substring(0, index) + "/tokens";
				}
				url = new URL(tokenUrl);
				// Caching the endpoint lets later calls skip discovery, and it is what
				// checkServiceError's getRequestUrl check looks for.
				context.setUrl(url.toExternalForm());
			}
					
			boolean serverCredential = false;
			if (creds != null) {				
				serverCredential = (creds instanceof ServerTokenCredentials);				
			}			
			ServerTokenCredentials serverCreds = (ServerTokenCredentials) (serverCredential ? creds : null);
			List<NameValuePair> formParams = new ArrayList<NameValuePair>();
			Map<String, String> params = new HashMap<String, String>();
			// Plain credentials always send a username and password; server credentials send them
			// only when their server URL ends with the suffix tested here, and otherwise they rely
			// on the token added below.
			if (!serverCredential || (serverCredential && serverCreds != null && serverCreds.serverInfo.getUrl().endsWith("arcgis.com"))) {
				params.put("username", creds.getUserName());
				params.put("password", creds.getPassword());
			}						
			params.put("clientid", "ref." + clientName);
			params.put("_servicesUrl", "1");
			params.put("request", "gettoken");
			boolean infoOp = false;
            // Endpoints ending in generateToken take f=json and a referer, and server credentials
            // also pass their token and server URL. infoOp marks that the reply is JSON; other
            // endpoints reply with the bare token text.
            if(url.toExternalForm().endsWith("generateToken")) {
            	if (serverCredential) {
            		params.put("token",getCredentialsToken(creds));
            		params.put("serverUrl", serverCreds.getServerUrl());
            	}
                params.put("referer", clientName);
                params.put("f", "json");
                infoOp = true;
            }		
			// addParams drops null values, so a credential without a password sends no password
			// field.
			addParams(params, formParams);
            
			String responseWebPage = null;
			try {
				HttpRequest httpRequest = buildPostRequest(url.toExternalForm(), formParams, getReferer(context));
				responseWebPage = httpClient.execute((HttpUriRequest)httpRequest, new BasicResponseHandler());
			} catch (HttpResponseException e2) {
				if (tokenUrl != null) {
					if (e2.getStatusCode() == 401) {
						setCredentials2(tokenUrl, creds);
						try {
							HttpRequest httpRequest2 = buildPostRequest(tokenUrl, formParams, getReferer(context));
							responseWebPage = httpClient.execute((HttpUriRequest)httpRequest2, new BasicResponseHandler());
						} catch (HttpResponseException e) {
							throw new EsriSecurityException(-10001, "Error while generating a token from " + tokenUrl, e);	
						}
					}
				} else {
					if (e2.getStatusCode() == 404) {
						throw new EsriSecurityException(-10003,
								"Could not find a token service running on "
										+ url);
					} else if (e2.getStatusCode() == 401) {
						throw new EsriSecurityException(-10001, "Error while generating a token from " + url, e2);	
					}
				}
			}
			
			String responseText = (responseWebPage == null)?null:responseWebPage.trim();
            boolean validResponse = true;
			JsonParser parser;
			// Parsing the JSON reply sets the token, the context's SSL requirement and the expiry;
			// an "error" member either throws or tries a server-credential refresh.
			if (infoOp && EsriJsonUtils.atStartObject(parser = EsriJsonUtils.createParser(responseText))) {
                tokenResult = null;
                while (parser.nextToken() != JsonToken.END_OBJECT) {
					String fieldName = parser.getCurrentName();
                    parser.nextToken();
                    if (fieldName.equals("token")) {
                        tokenResult = parser.getText();
                    } else if (fieldName.equals("ssl")) {
                        context.setSslRequired(parser.getBooleanValue());
                    } else if (fieldName.equals("expires")) {
                        expires = parser.getLongValue();
                    } else if (fieldName.equals("error")) {
                        // Plain credentials, or server credentials that are out of retries, throw
                        // with the error's message and details. For example, details ["a","b"]
                        // give "Details: a, b".
                        if (!serverCredential || itry >= HttpRequestUtils.MAX_RETRIES) {
                            // handle error
                            String message = null;
                            String details = null;
                            while (parser.nextToken() != JsonToken.END_OBJECT) {
                                fieldName = parser.getCurrentName();
                                parser.nextToken();
                                if (fieldName.equals("message")) {
                                    message = parser.getText();
                                } else if (fieldName.equals("details")) {
                                    details = "";
                                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                                        details += parser.getText() + ", ";
                                    }
                                    if (details.endsWith(", ")) {
                                        details = details.substring(0, details.lastIndexOf(", "));
                                    }
                                }
                            }
                            throw new EsriSecurityException(-10001, "Message: " + message + " Details: " + details);
                        } else {
							// A refreshed server token becomes the response text, so it is used as
							// the token if no "token" field was read; a null refresh marks the
							// result as not to be stored.
							String refreshedToken = serverCreds.refreshToken();
                            if (refreshedToken != null) {
                            	expires = serverCreds.getTokenExpiry();
                                responseText = refreshedToken;
                            } else {
                                validResponse = false;
                            }
                            parser.nextToken();
                        }
                    } else {
                        parser.skipChildren();
                    }
                }
                // A missing or empty "token" field falls back to the whole trimmed reply.
                if (tokenResult == null || "".equals(tokenResult)) {
                    tokenResult = responseText;
                }
			} else {
				tokenResult = responseText;
			}
			
			// A null result, or text containing a space such as an error message, is not a token.
			// Server credentials with retries left try a refresh; otherwise the text itself
			// becomes the exception message.
			if (tokenResult == null || tokenResult.contains(" ")) {
                boolean refreshToken = (serverCredential && itry < HttpRequestUtils.MAX_RETRIES);
                if (refreshToken) {
					String refreshedToken = serverCreds.refreshToken();
					if (refreshedToken != null) {
						expires = serverCreds.getTokenExpiry();
						tokenResult = refreshedToken;
                    } else {
                        validResponse = false;
                    }
                } else {
                    throw new EsriSecurityException(-10001, tokenResult);
                }
            }
            
            // The expiry is 0 unless the reply or the refresh reported one; when validResponse is
            // false, the token is returned but not stored on the credentials.
            if (validResponse) {				
				creds.setUserToken(tokenResult, expires, clientName);
			}
			
			return tokenResult;
		} catch (Exception e2) {
            // Security exceptions pass through as they are; SSL errors map to -10004, refused
            // connections to -10003, and anything else to -10001.
            if (e2 instanceof EsriSecurityException) {
                throw (EsriSecurityException) e2;
            } else if (e2 instanceof SSLException) {
                throw new EsriSecurityException(
                		-10004,
                        "Untrusted server certificate from " + url, e2);
            } else if (e2 instanceof HttpHostConnectException) {
                throw new EsriSecurityException(
                		-10003,
                        "Could not find a token service running on " + url);
            } else{
                throw new EsriSecurityException(
                		-10001,
                        "Error while generating a token", e2);
            }
		}
	}

	private static final String getRestBasePath(String url) {
		Pattern p = Pattern.compile(".*(/.*?rest/)"); 
		Matcher m = p.matcher(url); 
		String token =""; 
		while(m.find()) { 
			token = m.group(1); 
		} 
		return token;
	}
	
    /**
     * Uses the token of the wrapped user credentials when there are any, and otherwise the server
     * credentials' own token.
     */
    private static final String getCredentialsToken(final UserCredentials creds) {
        UserCredentials userCreds = ((ServerTokenCredentials) creds).getUserCredentials();
        return userCreds == null ? creds.getToken() : userCreds.getToken();
    }
	
    /**
     * Returns the token already held by the credentials. If there is none and token auth is in
     * use, one is fetched with itry 1, and a null result throws with code -10003. For other auth
     * types the result may be null.
     */
    final static String getAuthToken(RequestContext context) throws EsriSecurityException {
    	
		String authToken = (context != null && context.credentials != null) ? context.credentials.getToken() : null;
		if (authToken == null 
				&& (context != null && context.credentials != null && context.credentials.getAuthenticationType() == AuthenticationType.TOKEN)) {
			authToken = HttpRequestUtils.getToken(context, 1);
			if (authToken == null) {
				throw new EsriSecurityException(-10003);
			}
		}
		
		return authToken;
    }

    /**
     * The small context accessors below all return null or false for a null context, so callers
     * need no null checks of their own.
     */
    final static String getRequestUrl(RequestContext context) {
		return context != null ? context.getUrl() : null;
	}
	
	final static String getReferer(RequestContext context) {
		return (context != null && context.credentials != null) ? context.credentials.getReferer() : null;
	}

	final static String getServiceUrl(RequestContext context) {
		return context != null ? context.serviceUrl : null;
	}

	final static boolean requiresToken(RequestContext context) {
		return (context != null && context.credentials != null && context.credentials.getAuthenticationType() == AuthenticationType.TOKEN);
	}
	
    /**
     * Stores the username and password for the URL's host under any realm, once for any scheme and
     * once for NTLM with the credentials' domain. The URL's port is used, and -1, the value when
     * none is given, matches any port. A null creds clears both entries and forgets the host key.
     * A malformed URL throws -10001.
     */
    public static final void setCredentials2(String url, UserCredentials creds) throws EsriSecurityException {
        URL tempURL;
        try {
            tempURL = new URL(url);
        } catch (MalformedURLException e1) {
            throw new EsriSecurityException(-10001);
        }
        String key = getHostKey(tempURL);
        
        AuthScope authScope = new AuthScope(tempURL.getHost(), (tempURL
                .getPort() != -1 ? tempURL.getPort() : -1), AuthScope.ANY_REALM,
                AuthScope.ANY_SCHEME);
        AuthScope authScope2 = new AuthScope(tempURL.getHost(), (tempURL
                .getPort() != -1 ? tempURL.getPort() : -1), AuthScope.ANY_REALM,
                "ntlm");
        if (creds != null) {
            httpClient.getCredentialsProvider().setCredentials(
                    authScope,
                    new UsernamePasswordCredentials(creds.getUserName(), creds
                            .getPassword()));
            httpClient.getCredentialsProvider().setCredentials(
                    authScope2,
                    new NTCredentials(creds.getUserName(), creds.getPassword(), tempURL.getHost(), creds
                            .getDomain()));
            if (!authenticatedHosts.contains(key)) {
                authenticatedHosts.add(key);
            }
        } else {
            if (httpClient.getCredentialsProvider().getCredentials(authScope) != null) {
                httpClient.getCredentialsProvider().setCredentials(authScope, null);
            }
            if (httpClient.getCredentialsProvider().getCredentials(authScope2) != null) {
                httpClient.getCredentialsProvider().setCredentials(authScope2, null);
            }
            if (authenticatedHosts.contains(key)) {
                authenticatedHosts.remove(key);
            }
        }
        
    }

	/**
	 * Builds a key from the host plus at most one leading path segment. For example,
	 * "/x/rest/services/A" gives "host/x", "/a" gives "host/a", "/x/sharing/rest/c" gives
	 * "host/x", and an empty path gives just "host". Segments are taken from the lowercased path,
	 * but a short path is appended in its original case. A null URL gives null.
	 */
	private static String getHostKey(URL url) {
		String key = null;
        if (url != null && url.toExternalForm().length() != 0) {
            String path = url.getPath();
            String splitupPath[] = path.toLowerCase().split(PATH_SEPARATOR);

            StringBuilder keyBuilder = new StringBuilder(url.getHost());
            // Paths with fewer than three split parts, such as "" or "/a", are appended whole.
            if (splitupPath.length < 3) {
                if (!path.startsWith(PATH_SEPARATOR) && !path.isEmpty()) {
                    keyBuilder.append(PATH_SEPARATOR);
                }
                keyBuilder.append(path);
            } else if ((path.contains(SERVICES_SEGMENT) || path.contains(ARCGIS_OUTPUT_SEGMENT)) && !path.contains("/sharing/rest/")) {
                if (!splitupPath[1].startsWith(PATH_SEPARATOR) && !splitupPath[1].isEmpty()) {
                    keyBuilder.append(PATH_SEPARATOR);
                }
                keyBuilder.append(splitupPath[1]);
            } else if ((!path.contains(SHARING_SEGMENT) && splitupPath[2].equals(MOBILE_SEGMENT))
                    || (path.contains(SHARING_REST_PATH) && !splitupPath[1].equals(SHARING_SEGMENT))) {
                if (!splitupPath[1].startsWith(PATH_SEPARATOR) && !splitupPath[1].isEmpty()) {
                    keyBuilder.append(PATH_SEPARATOR);
                }
                keyBuilder.append(splitupPath[1]);
            }

            key = keyBuilder.toString();

        }
		return key;
	}
	
    /**
     * With a null context the URL is returned unchanged.
     */
    final static String appendCredentials(final String url, RequestContext context) {
        return context != null ? context.appendCredentials(url) : url;
    }
    
    /**
     * Rebuilds the URL through the multi-argument URI constructor so illegal characters get
     * percent-encoded, for example a space becomes %20. URLs that already contain "%" are left
     * alone so they are not encoded twice. Any parse failure returns the input unchanged, and null
     * stays null.
     */
    public static String normalizeUrl(String url) {
    	if (url != null && !url.contains("%")) {
    		try {
    			URL u = new URL(url);
    			URI uri = new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), u.getRef());
    			url = uri.toURL().toString();
    		} catch (Exception e) {
    		}
    	}
    	return url;
    }
       
    /**
     * Extends browser-compatible parsing with many more expiry date formats.
     */
    static final class LenientCookieSpec extends BrowserCompatSpec {
        /**
         * Tried in this order when parsing an expires attribute; the first pattern that parses the
         * value is used.
         */
        private static final String[] DATE_PATTERNS = { org.apache.http.impl.cookie.DateUtils.PATTERN_RFC1123, org.apache.http.impl.cookie.DateUtils.PATTERN_RFC1036, org.apache.http.impl.cookie.DateUtils.PATTERN_ASCTIME, "EEE, dd-MMM-yyyy HH:mm:ss z", "EEE, dd-MMM-yyyy HH-mm-ss z", "EEE, dd MMM yy HH:mm:ss z", "EEE dd-MMM-yyyy HH:mm:ss z", "EEE dd MMM yyyy HH:mm:ss z", "EEE dd-MMM-yyyy HH-mm-ss z", "EEE dd-MMM-yy HH:mm:ss z", "EEE dd MMM yy HH:mm:ss z", "EEE,dd-MMM-yy HH:mm:ss z", "EEE,dd-MMM-yyyy HH:mm:ss z", "EEE, dd-MM-yyyy HH:mm:ss z" };

        public LenientCookieSpec() {
            registerAttribHandler("expires", new BasicExpiresHandler(DATE_PATTERNS){
                @Override
                public void parse(SetCookie cookie, String value) throws MalformedCookieException {
                    // An empty or null expires value gives a cookie with no expiry date instead of
                    // a parse error.
                    if(value != null && value.length() > 0){
                        super.parse(cookie,value);
                    }else{
                        cookie.setExpiryDate(null);
                    }
                }
            });
        }
    }
    
    /**
     * Wraps a gzip-encoded entity so reading it gives decompressed bytes.
     */
    private static class GzipResponseEntity extends HttpEntityWrapper {
        
        public GzipResponseEntity(final HttpEntity entity) {
            super(entity);
        }
        
        @Override
        public InputStream getContent() throws IOException, IllegalStateException {            
            // Each call wraps the wrapped entity's current stream in a new gzip decoder.
            return new GZIPInputStream(wrappedEntity.getContent());
        }
        
        @Override
        public long getContentLength() {
            // The length is reported as unknown because the header length counts compressed bytes.
            return -1;
        }
        
    }

    /**
     * Probes the URL on a background thread and waits up to two minutes. A host key already in
     * authenticatedHosts gives HTTP with no request. Otherwise a GET with f=json maps 401 to HTTP
     * and 403 to CERTIFICATE; a 200 with an error body whose message or code is listed gives
     * TOKEN, and a 200 without one gives NONE. Any other outcome, a timeout or an IOException
     * leaves UNKNOWN.
     */
    public static UserCredentials.AuthenticationType detectAuthenticationType(final String url) {
    	if(url == null || url.length()==0){
    		throw new IllegalArgumentException("Must pass in a non-null, non empty string for service URL");
    	}
		// The credentials object only carries the result from the worker back to this method.
		final UserCredentials creds = new UserCredentials();
		creds.setAuthenticationType(AuthenticationType.UNKNOWN);
		// Probe the service in a background thread, waiting at most two minutes for the answer.
    	FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
    		public Void call() throws Exception {
    			JsonParser parser = null;	            
    			try {
    				String path = getHostKey(new URL(url));
    				if (authenticatedHosts.contains(path)) {
    					creds.setAuthenticationType(AuthenticationType.HTTP);
    					return null;
    				}

					String getUrl = url.contains("?") ? url + "&f=json" : url + "?f=json";		
    				HttpUriRequest request = buildGetRequest(getUrl, null, null);
					HttpResponse response =  httpClient.execute(request);
					int responseCode = response.getStatusLine().getStatusCode();
    				// Reading the whole body also releases the pooled connection, whatever the
    				// status.
    				final String responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
    				if (responseCode == 401) {
    					creds.setAuthenticationType(AuthenticationType.HTTP);
    				} else if (responseCode == 403) {
    					creds.setAuthenticationType(AuthenticationType.CERTIFICATE);
    				} else if (responseCode == 200) {
    					// Uses the same 15-character "error" test as checkServiceError.
    					if (responseBody.length() > 14 && responseBody.substring(0, 15).indexOf("\"error\"") > -1) {
    						parser = EsriJsonUtils.createParser(responseBody);
    						parser.nextToken();
    						EsriServiceException e = EsriServiceException.fromJson(parser);
    						int code = e.getCode();
    						if (e.getMessage().trim().contains("Unauthorized access") || code == 401 || code == 499 || code == 403 || code == 498) {
    	                        creds.setAuthenticationType(AuthenticationType.TOKEN);
    	                    }
    					} else {
    						creds.setAuthenticationType(AuthenticationType.NONE);
    					}
    				}
    			} catch (IOException e) {
    				e.printStackTrace(); 
    			} finally {
	    			try {
	    				if (parser != null)
	    					parser.close();
	    			} catch (Exception e) {
	    				e.printStackTrace(); 
	    			}
    			}
    			return null;
    		}
    	});
        new Thread(task).start();
        
        try {
            // A timeout or failure here is only printed, and the method returns whatever type the
            // probe had set by then.
            task.get(2 * 60, TimeUnit.SECONDS);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        return creds.getAuthenticationType();
   }
    
    /**
     * Token auth puts the token into queryParams, which must then be a non-null, mutable map. HTTP
     * auth installs a JVM-wide default Authenticator that answers challenges for HttpURLConnection
     * requests with the context's credentials.
     */
    public static void applyAuthentication(Map<String, String> queryParams, RequestContext info) throws EsriSecurityException {
    	
    	AuthenticationType authenticationType = info != null && info.credentials != null ? 
    			info.credentials.getAuthenticationType() : null;
    			
    	if (authenticationType == AuthenticationType.TOKEN) {       		
    		String authToken = HttpRequestUtils.getAuthToken(info);
        	if (authToken != null) {
        		queryParams.put("token", authToken);
        	}
        } else if (authenticationType == AuthenticationType.HTTP) {
            final RequestContext context = info;
            if (info == null) {
            	Authenticator.setDefault(null);
            } else {
            	// The default Authenticator is process-wide, so these credentials answer
            	// challenges for every HttpURLConnection until it is replaced.
            	Authenticator.setDefault(new Authenticator() {
            		@Override
            		protected PasswordAuthentication getPasswordAuthentication() {
            			// The NTLM domain system property is set again each time a challenge asks
            			// for credentials.
            			System.setProperty("http.auth.ntlm.domain", context.credentials.getDomain());
            			return new PasswordAuthentication(context.credentials.getUserName(), context.credentials.getPassword().toCharArray());
            		}
            	});
            }
    	}
    }
}
