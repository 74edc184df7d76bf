/*
 * Sends REST requests to JSON services and returns a Jackson parser already positioned on the
 * first token, or, for fetchTextWithHeaders, the raw response text. Most entry points first
 * resolve the request context's credentials: token authentication adds a token parameter or a
 * Bearer header, and HTTP authentication registers credentials for the URL. The form and query
 * requests also get f=json unless the caller set f. Each reply is then checked for a service
 * error; a retry URL or a refreshed token makes the method call itself with a higher attempt
 * count, and other failures are translated into security exceptions or rethrown.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials.AuthenticationType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParser;

/**
 * Helper class for making REST GET and POST requests.
 * 
 */
public class RestRequestHandler extends HttpRequestUtils {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Takes the buffered path through fetchJsonRetry with no request context, so no token or HTTP
	 * credentials are added; the attempt count starts at 1.
	 */
	public static final JsonParser fetchJson(String url, Map<String, String> params) throws Exception {
		return fetchJsonRetry(url, params, 1, null);
	}
	
	/**
	 * Same buffered path as fetchJson, but with the caller's context, so its credentials and
	 * referer are applied.
	 */
	public static final JsonParser fetchJsonAuth(String url, Map<String, String> params,
			RequestContext context) throws Exception {
		return fetchJsonRetry(url, params, 1, context);
	}
	/**
	 * Takes the streaming path with cancellation off; a retry URL returned by the service error
	 * check is still followed.
	 */
	public static final JsonParser fetchJsonNoRetry(String url, Map<String, String> params,
		RequestContext context) throws Exception {
	return fetchJsonInternal(url, params, 1, context, false);
}
	/**
	 * Takes the streaming path and passes the cancellation flag on to buildRequest.
	 */
	public static final JsonParser fetchJsonWithFlag(String url, Map<String, String> params,
			RequestContext context, boolean bCancellable) throws Exception {
		return fetchJsonInternal(url, params, 1, context, bCancellable);
	}
	/**
	 * @param url - a service end point or an item URL. Expecting JSON response
	 * @param params - query string parameters
	 * @param context - RequestContext
	 */
	private static final JsonParser fetchJsonInternal(String url, Map<String, String> params,
			int requestAttempts, RequestContext context, boolean bCancellable) throws Exception {
		
		JsonParser parser = null;
		// appendCredentials may rewrite the URL from the context. The rewritten form is what gets
		// requested and what appears in error messages, while setCredentials2 below is keyed on
		// the original url.
		String queryUrl = appendCredentials(url, context);
		try {
			AuthenticationType authType = context != null && context.credentials != null ? context.credentials
					.getAuthenticationType() : null;
			// The token is put into the caller's own map, so the caller's params change. A retry
			// reuses that map, and put replaces the old token.
			if (authType == AuthenticationType.TOKEN) {
				String token = getAuthToken(context);
				if (token != null) {
					if (params == null)
						params = new HashMap<>();
					params.put("token", token);
				}
			} else if (authType == AuthenticationType.HTTP) {
				setCredentials2(url, context.credentials);
			}

			// regular JSON call: parsing the JSON via stream
			// --------------------------------------------------------------------------------------------
			HttpUriRequest fetchGet = buildRequest(queryUrl, withJsonFormat(params), getReferer(context), bCancellable);
			HttpResponse response = httpClient.execute(fetchGet);
			checkResponse(response);
			// The parser reads straight from the live response stream rather than from a buffered
			// copy, so the returned parser is still tied to the open response.
			InputStream stream = new BufferedInputStream(response.getEntity().getContent());
			// The first bytes are read ahead and the stream is then rewound, so the parser still
			// starts at the beginning of the body. The peeked text is used only for the error
			// check below.
			stream.mark(20);
			byte[] headerBytes = new byte[40];
			int numBytesRead = stream.read(headerBytes);
			// An empty body gives a null header, which skips the service error check and returns
			// the parser unchanged.
			String header = numBytesRead > 0 ? new String(headerBytes) : null;
			if (numBytesRead > 0) { // reset pointer to beginning
				stream.reset();
			}
			parser = EsriJsonUtils.createParser(stream);
			parser.nextToken();
			if (header != null) {
				// One-element array used as an out-parameter. checkServiceError either returns a
				// retry URL or may place a security exception here for this method to throw.
				EsriSecurityException[] ee = new EsriSecurityException[1];
				String retryUrl = checkServiceError(header, parser, queryUrl, ee, requestAttempts, context);
				if (retryUrl != null) {
					// The first response's content is consumed before recursing, so its connection
					// is freed for the retry request.
					if (response != null && response.getEntity() != null) {
						response.getEntity().consumeContent();
					}
					// Retries with the same params and flag; requestAttempts grows by one on each
					// call and is passed on to checkServiceError.
					parser = fetchJsonInternal(retryUrl, params, requestAttempts + 1, context, bCancellable);
				} else if (ee[0] != null) {
					throw ee[0];
				}
			}
		} catch (SSLException e) {
			// The parser may still be open on the response stream, so it is closed before the
			// translated exception is thrown.
			if (parser != null) {
				parser.close();
			}
			throw new EsriSecurityException(-10004,
					"Untrusted server certificate from " + queryUrl, e);
		} catch (HttpResponseException e) {
			if (parser != null) {
				parser.close();
			}
			// Failures whose message contains Unauthorized become security code -10001; any other
			// HTTP status error propagates unchanged.
			if (e.getMessage().contains("Unauthorized")) {
				throw new EsriSecurityException(-10001,
						"Invalid or missing user credentials", e);
			} else {
				throw e;
			}
		} catch (EsriServiceException e) {
			if (parser != null) {
				parser.close();
			}
			if (e.getCode() == 401 || e.getMessage().trim().contains("Unauthorized")) {
				throw new EsriSecurityException(-10001,
						"Invalid or missing user credentials", e);
			} else if (e.getCode() == 302 || e.getCode() == 301) {
				// For 301 or 302, the exception's message is used as the target URL and the
				// request is repeated there without the original params. If the context uses token
				// authentication, a token is added again on that call.
				String redUrl = e.getMessage();
				parser = fetchJsonInternal(redUrl, null, requestAttempts + 1, context, bCancellable);
			} else {
				throw e;
			}
		}
		return parser;
	}

	/**
	 * Same request flow as fetchJsonInternal, but the whole body is read into a UTF-8 string
	 * inside execute before parsing. The error check therefore sees the full text, and no open
	 * stream is handed back.
	 */
	private static final JsonParser fetchJsonRetry(String url, Map<String, String> params,
			int requestAttempts, RequestContext context) throws Exception {
		String queryUrl = appendCredentials(url, context);
		JsonParser parser;
		try {
			AuthenticationType authType = context != null && context.credentials != null ? context.credentials
					.getAuthenticationType() : null;
			// No token is added when the URL already carries a token= parameter, so such a URL
			// does not get a second token.
			if (authType == AuthenticationType.TOKEN && !url.contains("token=")) {
				String token = getAuthToken(context);
				if (token != null) {
					if (params == null)
						params = new HashMap<>();
					params.put("token", token);
				}
			} else if (authType == AuthenticationType.HTTP) {
				setCredentials2(url, context.credentials);
			}

			HttpUriRequest fetchGet = buildRequest(queryUrl, withJsonFormat(params), getReferer(context),false);

			// The handler runs checkResponse before reading the body, so HTTP-level failures
			// surface as exceptions from execute instead of as text to parse.
			String response = httpClient.execute(fetchGet, new BasicResponseHandler() {
				
				@Override
				public String handleResponse(HttpResponse response) throws IOException,
						HttpResponseException {
					checkResponse(response);
					return EntityUtils.toString(response.getEntity(), "UTF-8");
				}
			});

			parser = EsriJsonUtils.createParser(response);
			parser.nextToken();
			EsriSecurityException[] ee = new EsriSecurityException[1];
			String retryUrl = checkServiceError(response, parser, queryUrl, ee, requestAttempts, context);
			
			if (retryUrl != null) {
				parser = fetchJsonRetry(retryUrl, params, requestAttempts + 1, context);
			} else if (ee[0] != null) {
				throw ee[0];
			}
		} catch (SSLException e) {
			throw new EsriSecurityException(-10004,
					"Untrusted server certificate from " + queryUrl, e);
		} catch (HttpResponseException e) {
			if (e.getMessage().contains("Unauthorized")) {
				throw new EsriSecurityException(-10001,
						"Invalid or missing user credentials", e);
			} else {
				throw e;
			}
		} catch (EsriServiceException e) {
			if (e.getCode() == 401 || e.getMessage().trim().contains("Unauthorized")) {
				throw new EsriSecurityException(-10001,
						"Invalid or missing user credentials", e);
			} else if (e.getCode() == 302 || e.getCode() == 301) {
				String redUrl = e.getMessage();
				// A redirect restarts the attempt count at 1 here, whereas fetchJsonInternal
				// increments it.
				parser = fetchJsonRetry(redUrl, null, 1, context);
			} else {
				throw e;
			}
		}
		
		return parser;
	}
	
	/**
	 * Uploads a file as the multipart body and parses the JSON reply, starting at attempt 1.
	 */
	public static final JsonParser fetchJsonFromFile(String url, File f, String paramName,
			String mimeType, RequestContext context) throws Exception {
		return fetchJsonFromFileRetry(url, f, paramName, mimeType, 1, context);
	}

	public static final JsonParser fetchJsonFromFileRetry(String url, File f, String paramName,
			String mimeType, int requestAttempts, RequestContext context) throws Exception {
		MultipartUploadEntity reqEntity = new MultipartUploadEntity(f, paramName, mimeType);
		return postMultipart(url, reqEntity, requestAttempts, context);
	}

	public static final JsonParser postMultipartStream(String url, InputStream stream,
			String streamName, String paramName, String mimeType, RequestContext context)
			throws Exception {
		return postMultipartStreamRetry(url, stream, streamName, paramName, mimeType, 1, context);
	}

	/**
	 * Wraps a caller's stream under a part name and then follows the same postMultipart flow as a
	 * file upload.
	 */
	public static final JsonParser postMultipartStreamRetry(String url, InputStream stream,
			String streamName, String paramName, String mimeType, int requestAttempts,
			RequestContext context) throws Exception {
		MultipartUploadEntity reqEntity = new MultipartUploadEntity(stream, streamName, paramName,
				mimeType);
		return postMultipart(url, reqEntity, requestAttempts, context);
	}

	/**
	 * The entity fills the POST body, so f=json and any token travel in the query string instead.
	 * There is no redirect branch, and a retry posts the same entity object again.
	 */
	public static final JsonParser postMultipart(String url, MultipartUploadEntity entity,
			int requestAttempts, RequestContext context) throws Exception {

		List<NameValuePair> paramList = new ArrayList<>();
		Map<String, String> params = new HashMap<>(); 
		params.put("f", "json");

		String queryUrl = appendCredentials(url, context);
		try {
			JsonParser parser;
			AuthenticationType authType = context != null && context.credentials != null ? context.credentials
					.getAuthenticationType() : null;
			if (authType == AuthenticationType.TOKEN) {
				String token = getAuthToken(context);
				if (token != null) {
					params.put("token", token);
				}
			} else if (authType == AuthenticationType.HTTP) {
				if(context != null){
					setCredentials2(url, context.credentials);
				}
			}

			addParams(withJsonFormat(params), paramList);
			String baseUrl = normalizeUrl(queryUrl);
			// The pairs are URL-encoded as UTF-8 and joined with & when the normalized URL already
			// contains ?, and with ? otherwise.
			String safeUrl = baseUrl + (paramList != null && !paramList.isEmpty() ? ((baseUrl.contains("?") ? "&"
					: "?") + URLEncodedUtils.format(paramList, "UTF-8"))
					: "");

			HttpPost post = new HttpPost(safeUrl);

			String referer = getReferer(context);
			if (referer != null) {
				// A Referer header is sent only when the context supplies one.
				post.addHeader("Referer", referer);
			}
			post.setEntity(entity);
			String response = httpClient.execute(post, new BasicResponseHandler() {
				@Override
				public String handleResponse(HttpResponse response) throws IOException,
						HttpResponseException {
					checkResponse(response);
					return EntityUtils.toString(response.getEntity(), "UTF-8");
				}
			});

			parser = EsriJsonUtils.createParser(response);
			parser.nextToken();
			EsriSecurityException[] ee = new EsriSecurityException[1];
			String retryUrl = checkServiceError(response, parser, queryUrl, ee, requestAttempts, context);
			if (retryUrl != null) {
				parser = postMultipart(retryUrl, entity, requestAttempts + 1, context);
			} else if (ee[0] != null) {
				throw ee[0];
			}
			return parser;
		} catch (SSLException e) {
			throw new EsriSecurityException(-10004,
					"Untrusted server certificate from " + queryUrl, e);
		} catch (HttpResponseException e) {
			if (e.getMessage().contains("Unauthorized")) {
				throw new EsriSecurityException(-10001,
						"Invalid or missing user credentials", e);
			} else {
				throw e;
			}
		} catch (EsriServiceException e) {
			// Only authorization failures are translated; every other service exception, including
			// redirects, is rethrown.
			if (e.getCode() == 401 || e.getMessage().trim().contains("Unauthorized")) {
				throw new EsriSecurityException(-10001,
						"Invalid or missing user credentials", e);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Posts a streaming body over a plain HttpURLConnection instead of the shared client, with
	 * authentication applied through applyAuthentication. The finally block disconnects the
	 * connection on every exit, and each recursive retry opens and closes its own connection.
	 */
	public static final JsonParser postStreamingBody(String url, StreamingRequestBody entity,
			int requestAttempts, RequestContext context) throws Exception {

		List<NameValuePair> paramList = new ArrayList<>();
		Map<String, String> params = new HashMap<>();
		
		HttpURLConnection conn = null;
		String queryUrl = appendCredentials(url, context);
		try {
			JsonParser parser;

			applyAuthentication(params, context);

			addParams(withJsonFormat(params), paramList);
			String baseUrl = normalizeUrl(queryUrl);
			// As in postMultipart, "&" is used when the URL already has a query part.
			String safeUrl = baseUrl + (paramList != null && !paramList.isEmpty() ? ((baseUrl.contains("?") ? "&"
					: "?") + URLEncodedUtils.format(paramList, "UTF-8"))
					: "");

			
			// The entity's own query parameters are appended after an &, extending the query
			// string built above. The connection uses the entity's content type and the context's
			// referer.
			conn = openPostConnection(safeUrl + "&" + URLEncodedUtils.format(entity.getQueryParams(), "UTF-8"), entity.getContentType(), getReferer(context));
			OutputStream os = conn.getOutputStream();
			// The whole body is written before the status is checked, so checkConnectionResponse
			// sees the server's reply to the complete upload.
			entity.writeTo(os);
			checkConnectionResponse(conn);
			String response = readResponseString(conn);

			parser = EsriJsonUtils.createParser(response);
			parser.nextToken();
			EsriSecurityException[] ee = new EsriSecurityException[1];
			String retryUrl = checkServiceError(response, parser, queryUrl, ee, requestAttempts, context);
			if (retryUrl != null) {
				// The retry writes the same entity again over a new connection.
				parser = postStreamingBody(retryUrl, entity, requestAttempts + 1, context);
			} else if (ee[0] != null) {
				throw ee[0];
			}
			return parser;
		} catch (SSLException e) {
			throw new EsriSecurityException(-10004,
					"Untrusted server certificate from " + queryUrl, e);
		} catch (HttpResponseException e) {
			if (e.getMessage().contains("Unauthorized")) {
				throw new EsriSecurityException(-10001,
						"Invalid or missing user credentials", e);
			} else {
				throw e;
			}
		} catch (EsriServiceException e) {
			if (e.getCode() == 401 || e.getMessage().trim().contains("Unauthorized")) {
				throw new EsriSecurityException(-10001,
						"Invalid or missing user credentials", e);
			} else {
				throw e;
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Rejects any context without TokenCredentials before sending anything, then posts the
	 * parameters as a form body through postFormJsonInternal.
	 */
	public static final JsonParser fetchJsonSecured(String url, Map<String, String> params,
			RequestContext context) throws Exception {
		if (context == null || !(context.credentials instanceof TokenCredentials))
			throw new EsriSecurityException(-10001,
					"Invalid or missing user credentials");
		return postFormJsonInternal(url, params, 1, context);
	}

	/**
	 * Posts the params as a form body built by buildPostRequest, with the context's referer.
	 */
	public static final JsonParser postJson(String url, Map<String, String> params, boolean bCancellable,
			RequestContext context) throws Exception {
		return postJsonInternal(url, params, bCancellable, 1, context);
	}

	/**
	 * This method has no SSLException clause, unlike the GET and multipart paths, so certificate
	 * errors reach the caller untranslated.
	 */
	private static final JsonParser postJsonInternal(String url, Map<String, String> params,
			boolean bCancellable, int requestAttempts, RequestContext context) throws Exception {
		String queryUrl = appendCredentials(url, context);
		try {
			JsonParser parser;
			List<NameValuePair> paramList = new ArrayList<>();

			AuthenticationType authType = context != null && context.credentials != null ? context.credentials
					.getAuthenticationType() : null;
			if (authType == AuthenticationType.TOKEN) {
				String token = getAuthToken(context);
				if (token != null) {
					if (params == null)
						params = new HashMap<>();
					params.put("token", token);
				}
			} else if (authType == AuthenticationType.HTTP) {
				setCredentials2(url, context.credentials);
			}

			addParams(withJsonFormat(params), paramList);

			HttpPost postForJson = HttpRequestUtils.buildPostRequest(queryUrl, paramList, getReferer(context));
			String response = httpClient.execute(postForJson, new BasicResponseHandler() {
				@Override
				public String handleResponse(HttpResponse response) throws IOException,
						HttpResponseException {
					checkResponse(response);
					return EntityUtils.toString(response.getEntity(), "UTF-8");
				}
			});

			parser = EsriJsonUtils.createParser(response);
			parser.nextToken();
			EsriSecurityException[] ee = new EsriSecurityException[1];
			String retryUrl = checkServiceError(response, parser, queryUrl, ee, requestAttempts, context);
			if (retryUrl != null) {
				// The retry always passes true for bCancellable, whatever value the caller gave.
				parser = postJsonInternal(retryUrl, params, true, requestAttempts + 1, context);
			} else if (ee[0] != null) {
				throw ee[0];
			}
			return parser;
		} catch (HttpResponseException e) {
			if (e.getMessage().contains("Unauthorized")) {
				throw new EsriSecurityException(-10001,
						"Invalid or missing user credentials", e);
			} else {
				throw e;
			}
		} catch (EsriServiceException e) {
			if (e.getCode() == 401 || e.getMessage().trim().contains("Unauthorized")) {
				throw new EsriSecurityException(-10001,
						"Invalid or missing user credentials", e);
			} else {
				throw e;
			}
		}
	}
	
	/**
	 * Fetch text with passed in headers.
	 * Requires token credentials in the context.
	 */
	public static final String fetchTextWithHeaders(String url, String jsonString,
			RequestContext context, Header[] headers) throws Exception {
		if (context == null || !(context.credentials instanceof TokenCredentials)) {
			throw new EsriSecurityException(-10001,
					"Invalid or missing user credentials");
		}
		// Starts the text request at attempt 1 and passes along the caller's headers.
		return fetchTextInternal(url, jsonString, 1, context, headers);
	}

	/**
	 * Starts at attempt 2 with no context, which leaves room for one retry on a 498 error: at 2,
	 * the check 2 < 3 allows a retry at 3, and a second 498 there gives -10002 because 3 is not
	 * below 3.
	 */
	public static final JsonParser postFormJson(String url, Map<String, String> params)
			throws Exception {
		return postFormJsonInternal(url, params, 2, null);
	}

	private static final JsonParser postFormJsonInternal(String url, Map<String, String> params,
			int requestAttempts, RequestContext context) throws Exception {
		AuthenticationType authType = null;
		try {
			JsonParser parser;
			List<NameValuePair> paramList = new ArrayList<>();

			authType = context != null && context.credentials != null ? context.credentials
					.getAuthenticationType() : null;
			if (authType == AuthenticationType.TOKEN) {
				String token = getAuthToken(context);
				if (token != null) {
					if (params == null)
						params = new HashMap<>();
					params.put("token", token);
				}
			} else if (authType == AuthenticationType.HTTP) {
				setCredentials2(url, context.credentials);
			}

			// The map is created here when params is null and no token was added.
			if (params == null)
				params = new HashMap<>();
			// f is forced to json here, overriding any f the caller set, before withJsonFormat
			// sees the map.
			params.put("f", "json");
			addParams(withJsonFormat(params), paramList);
			// Posts to url exactly as given, without appendCredentials and without a referer.
			HttpUriRequest request = buildPostRequest(url, paramList, null);
			request.addHeader("Content-Type", "application/x-www-form-urlencoded");
			String response = httpClient.execute(request, new BasicResponseHandler() {
				@Override
				public String handleResponse(HttpResponse response) throws IOException,
						HttpResponseException {
					checkResponse(response);
					return EntityUtils.toString(response.getEntity(), "UTF-8");
				}
			});

			parser = EsriJsonUtils.createParser(response);
			parser.nextToken();

			EsriSecurityException[] ee = new EsriSecurityException[1];
			// This path uses checkResponseError instead of checkServiceError. A true result means
			// a fresh token was fetched, so the same url and params are posted again, and the next
			// call replaces the token in params.
			if (checkResponseError(false, response, parser, url, ee, requestAttempts, context)) {
				parser = postFormJsonInternal(url, params, requestAttempts + 1, context);
			} else if (ee[0] != null) {
				throw ee[0];
			}
			return parser;
		} catch (HttpResponseException e) {
			if (e.getMessage().contains("Unauthorized")) {
				throw new EsriSecurityException(-10001,
						"Invalid or missing credentials", e);
			} else {
				throw e;
			}
		} catch (EsriServiceException e) {
			if (e.getCode() == 401 || e.getMessage().trim().contains("Unauthorized")) {
				throw new EsriSecurityException(-10001,
						"Invalid or missing credentials", e);
			} else {
				throw e;
			}
		}
	}

	private static final String fetchTextInternal(String url, String jsonString,
			int requestAttempts, RequestContext context, Header[] additionalHeaders)
			throws Exception {
		try {
			// setHeaders replaces every header on the request, so the caller's headers must be
			// applied before Content-Type and Authorization are added. In the reverse order, those
			// two headers would be wiped.
			HttpUriRequest request = buildJsonPostRequest(url, jsonString);
			if (additionalHeaders != null && additionalHeaders.length > 0) {
				request.setHeaders(additionalHeaders);
			}
			request.addHeader("Content-Type", "application/json");
			AuthenticationType authType = context != null && context.credentials != null ? context.credentials
					.getAuthenticationType() : null;
			if (authType == AuthenticationType.TOKEN) {
				String token = getAuthToken(context);
				// On this path the token travels in an Authorization Bearer header instead of a
				// token parameter.
				request.addHeader("Authorization", "Bearer " + token);
			} else if (authType == AuthenticationType.HTTP) {
				setCredentials2(url, context.credentials);
			}

			String response = httpClient.execute(request, new BasicResponseHandler() {
				@Override
				public String handleResponse(HttpResponse response) throws IOException,
						HttpResponseException {
					checkResponse(response);
					return EntityUtils.toString(response.getEntity(), "UTF-8");
				}
			});

			// The parser is used only for the error check; the method returns the raw response
			// text.
			JsonParser parser = EsriJsonUtils.createParser(response);
			parser.nextToken();

			EsriSecurityException[] ee = new EsriSecurityException[1];
			// Passing true makes checkResponseError build its exception with the Geotrigger JSON
			// reader.
			if (checkResponseError(true, response, parser, url, ee, requestAttempts, context)) {
				// The retry's text replaces the response that is returned to the caller.
				response =  fetchTextInternal(url, jsonString, requestAttempts + 1, context, additionalHeaders);
			} else if (ee[0] != null) {
				throw ee[0];
			}
			return response;
		} catch (HttpResponseException e) {
			if (e.getMessage().contains("Unauthorized")) {
				throw new EsriSecurityException(-10001,
						"Invalid or missing credentials", e);
			} else {
				throw e;
			}
		} catch (EsriServiceException e) {
			if (e.getCode() == 401 || e.getMessage().trim().contains("Unauthorized")) {
				throw new EsriSecurityException(-10001,
						"Invalid or missing credentials", e);
			} else {
				throw e;
			}
		}
	}

	/**
	 * Returns true only when a 498 invalid-token error was answered by fetching a new token, which
	 * tells the caller to resend. Authorization failures come back through ee[0] with a false
	 * result, and any other service error is thrown.
	 */
	private static final boolean checkResponseError(boolean fromGeoTriggerService, String response,
			JsonParser parser, String queryUrl, EsriSecurityException[] ee, int requestAttempts, RequestContext context)
			throws Exception {
		// response includes an error
		// ----------------------------------------------------------------------------------------------------
		boolean checkError = response.length() > 14 && response.substring(0, 15).contains("\"error\"");
		if (checkError) {
			EsriServiceException ex1;
			if (fromGeoTriggerService) {
				ex1 = EsriServiceException.fromGeotriggerJson(response);
			} else {
				ex1 = EsriServiceException.fromJson(parser);
			}
			// Codes 401, 403 and 499, or an Unauthorized access message, become -10001 without a
			// retry.
			if (ex1.getMessage().trim().contains("Unauthorized access") //
					|| ex1.getCode() == 401 || ex1.getCode() == 499 || ex1.getCode() == 403) {
				ee[0] = new EsriSecurityException(-10001,
						"Unauthorized access to a secure service - " + queryUrl);
				return false;
			} else if (ex1.getCode() == 498) {
				// Starting from attempt 1, retries happen at attempts 2 and 3. At attempt 3 the
				// check fails and -10002 is stored, so at most two new tokens are fetched per
				// request.
				if (requestAttempts < 3) { // try 3 times to get new token
					// An interrupted thread ends the token loop with InterruptedException instead
					// of fetching another token.
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException();
					}
					getToken(context, requestAttempts + 1);
					return true;
				} else {
					ee[0] = new EsriSecurityException(-10002,
							"Invalid token used to access a secure service - " + queryUrl);
				}
			} else {
				throw ex1;
			}
		}
		return false;
	}
	
	/**
	 * Adds f=json unless the caller already chose a format. A non-null map is changed in place and
	 * returned. A null input yields a fresh map that the caller's variable never sees, so a retry
	 * with null params builds it again.
	 */
	private static final Map<String, String> withJsonFormat(Map<String, String> params) {
		if (params == null)
			params = new HashMap<>();
		if (!params.containsKey("f")) {
			params.put("f", "json");
		}
		return params;
	}
}
