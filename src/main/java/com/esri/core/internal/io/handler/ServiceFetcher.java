/*
 * Downloads HTTP content, either read fully into bytes or as an open stream. Both paths append
 * credentials to the URL and then, depending on the authentication type, add a "token" parameter
 * or register HTTP credentials. They build a request that follows redirects, run it on the shared
 * httpClient and check the status. If an image was asked for (f=image) but text came back, the
 * body is parsed as a service error and, when the context needs a token, the request is sent once
 * more with a fresh token. Unauthorized failures become EsriSecurityException -10001. fetchBytes
 * also follows 301/302 service errors, and the stream path asks checkServiceError whether to retry
 * JSON text responses at another URL.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

/**
 * Downloads content from the given url.
 */
public class ServiceFetcher extends HttpRequestUtils {
  private static final long serialVersionUID = 1L;

  public ServiceFetcher() {

  }

  /**
   * Overload with no request context and no listener.
   */
  public static byte[] fetchBytes(String requestUrl, Map<String, String> params) throws Exception {
    return fetchBytes(requestUrl, params, null);
  }

  public static byte[] fetchBytes(String requestUrl, Map<String, String> params,
      RequestContext requestContext) throws Exception
      {
    return fetchBytes(requestUrl, params, requestContext, null);
      }

  /**
   * Returns null when the listener claims the response.
   */
  public static byte[] fetchBytes(String requestUrl, Map<String, String> params,
      RequestContext requestContext, ResponseListener listener) throws Exception {

    byte[] results = null;
    HttpUriRequest request = null;
    HttpEntity entity = null;
    // Requests go to this credential-augmented URL, while setCredentials2 below receives the plain
    // requestUrl.
    String fullUrl = appendCredentials(requestUrl, requestContext);

    try {
      UserCredentials.AuthenticationType type = null;
      if (requestContext != null && requestContext.credentials != null) {
        type = requestContext.credentials.getAuthenticationType();
      }
      // With no context or no credentials, type stays null, neither branch runs and the request
      // carries no authentication. A non-null caller map gets the "token" entry added to it.
      if (type == UserCredentials.AuthenticationType.TOKEN) {
        String token = getAuthToken(requestContext);
        if (token != null) {
          if (params == null) {
            params = new HashMap<String, String>();
          }
          params.put("token", token);
        }
      } else if (type == UserCredentials.AuthenticationType.HTTP) {
        setCredentials2(requestUrl, requestContext.credentials);
      }

      request = buildRequest(fullUrl, params, getReferer(requestContext), false);
      // Redirects are followed by the client itself.
      request.getParams().setParameter("http.protocol.handle-redirects", Boolean.TRUE);

      HttpResponse response = httpClient.execute(request);
      checkResponse(response);
      entity = response.getEntity();
      // The whole body is read into memory before any content checks.
      results = EntityUtils.toByteArray(entity);

      // For example, f=image with content type "text/plain" enters this branch, but "image/png"
      // does not.
      if (params != null && params.containsKey("f") && params.get("f").equals("image") && entity.getContentType() != null
          && !entity.getContentType().getValue().equals("") && entity.getContentType().getValue().contains("text")) {
        // An image was requested but text came back: look for a service error
        EsriServiceException unableToObtainImage = null;
        JsonParser parser = null;
        try {
          // A JsonParseException is swallowed, so text that is not JSON leaves unableToObtainImage
          // null and the text bytes are returned.
          parser = EsriJsonUtils.createParser(results);
          parser.nextToken();
          unableToObtainImage = EsriServiceException.fromJson(parser);
        } catch (JsonParseException e) {
          // Ignore;
        } finally {
          if (parser != null) {
            parser.close();
            parser = null;
          }
        }

        if (unableToObtainImage != null) {
          // check if using token, and token expired
          if (!requiresToken(requestContext)) {
            throw new EsriServiceException("Requested an image but received content type text. Either the token used to access this server has expired or the parameters of this request are invalid.");
          }

          request.abort();
          request = null;
          // The interrupt check comes before the token request, so a cancelled thread does not
          // fetch a new token.
          if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException();
          }
          // Gets a new token and puts it into params before the single retry is built.
          getToken(requestContext, 1);
          params.put("token", getAuthToken(requestContext));
          request = buildRequest(fullUrl, params, getReferer(requestContext), false);
          HttpResponse retryResponse = httpClient.execute(request);
          checkResponse(retryResponse);
          HttpEntity retryEntity = retryResponse.getEntity();
          // The retry check is stricter: an empty content type is also rejected.
          if (params.containsKey("f") && params.get("f").equals("image") && retryEntity.getContentType() != null
              && (retryEntity.getContentType().getValue().equals("") || retryEntity.getContentType().getValue()
                  .contains("text"))) {
            throw new EsriServiceException("Requested an image but received content type text. Either the token used to access this server has expired or the parameters of this request are invalid.");
          }
          entity = retryEntity;
          if (listener != null && listener.onResponseInterception(retryResponse)) {
            return null;
          }
          // After a successful retry the retried bytes are returned; the finally block consumes the
          // retried entity.
          results = EntityUtils.toByteArray(retryEntity);
        }
      }

      if (listener != null) {
        if (listener.onResponseInterception(response)) {
          return null;
        }
      }
    } catch (Exception e) {
      // Aborting releases the connection whatever the failure.
      if (request != null) {
        request.abort();
      }

      if (e instanceof HttpResponseException) {
        if (((HttpResponseException) e).getMessage().contains("Unauthorized")) {
          throw new EsriSecurityException(-10001,
              "Invalid or missing user credentials", e);
        }

        throw e;
      }

      if (e instanceof EsriServiceException) {
        EsriServiceException exc = (EsriServiceException) e;
        // Matches either the message text or status code 401.
        if (exc.getMessage().trim().contains("Unauthorized") || exc.getCode() == 401) {
          throw new EsriSecurityException(-10001,
              "Invalid or missing user credentials", e);
        } else if (exc.getCode() == 302 || exc.getCode() == 301) {
          // The message is split at its first colon, with the part before as the URL and the rest
          // as the query. For example, "path:f=json" gives URL "path" and query "f=json". The
          // redirect is then fetched again with the same params and context, but without the
          // listener.
          int index = exc.getMessage().indexOf(':');
          String redirectUrl = exc.getMessage().substring(0, index);
          String query = exc.getMessage().substring(index + 1);
          URI uri;
          uri = new URI(redirectUrl, query, null);
          results = fetchBytes(uri.toString(), params, requestContext);
          return results;
        }
      }
      throw e;
    } finally {
      if (entity != null) {
        try {
          // The entity is consumed so the connection can be reused. After a retry, entity refers
          // to the retried body. Only a SocketException is printed here, and other exceptions
          // propagate.
          entity.consumeContent();
        } catch (SocketException e) {
          e.printStackTrace();
        }
      }
    }
    return results;
      }

  /**
   * Fetches the whole body (offset -1) as the first attempt, with no listener.
   */
  public static InputStream fetchStream2(String requestUrl, Map<String, String> params,
      RequestContext requestContext) throws Exception {
    return fetchStreamAttempt(requestUrl, params, -1, 1, requestContext, null);
  }

  public static InputStream fetchStream(String requestUrl, Map<String, String> params, long offset,
      RequestContext requestContext, ResponseListener listener) throws Exception
      {
    return fetchStreamAttempt(requestUrl, params, offset, 1, requestContext, listener);
      }

  /**
   * attempt counts the tries for checkServiceError, and each redirect it asks for raises the count
   * by one.
   */
  private static InputStream fetchStreamAttempt(String requestUrl, Map<String, String> params,
      long offset, int attempt, RequestContext requestContext, ResponseListener listener)
          throws Exception {

    InputStream results = null;
    HttpUriRequest request = null;
    String fullUrl = appendCredentials(requestUrl, requestContext);

    try {
      UserCredentials.AuthenticationType type = null;
      if (requestContext != null && requestContext.credentials != null) {
        type = requestContext.credentials.getAuthenticationType();
      }

      // If url already contains "token=", do not add another
      if (type == UserCredentials.AuthenticationType.TOKEN && !requestUrl.contains("token=")) {
        String token = getAuthToken(requestContext);
        if (token != null) {
          if (params == null) {
            params = new HashMap<String, String>();
          }
          params.put("token", token);
        }
      } else if (type == UserCredentials.AuthenticationType.HTTP) {
        setCredentials2(requestUrl, requestContext.credentials);
      }

      request = buildRequest(fullUrl, params, getReferer(requestContext), false);

      request.getParams().setParameter("http.protocol.handle-redirects", Boolean.TRUE);

      if (offset > -1) {
        // An offset of 500 sends "Range: bytes=500-". An offset of -1 sends no Range header and
        // asks for the whole body.
        request.addHeader("Range", "bytes=" + offset + "-");
      }

      HttpResponse response = httpClient.execute(request);
      // Check the response status code
      checkResponse(response);
      HttpEntity entity = response.getEntity();

      // The stream is taken before the checks, and the image-error branch consumes it while
      // parsing.
      results = entity.getContent();

      // Check if anything is wrong
      if (params != null && params.containsKey("f") && params.get("f").equals("image")
          && entity.getContentType() != null && !entity.getContentType().getValue().equals("")
          && entity.getContentType().getValue().contains("text")) {
        // An image was requested but text came back: look for a service error
        EsriServiceException unableToObtainImage = null;
        JsonParser parser = null;
        try {
          parser = EsriJsonUtils.createParser(results);
          parser.nextToken();
          unableToObtainImage = EsriServiceException.fromJson(parser);
        } catch (JsonParseException e) {
          // Ignore;
        } finally {
          if (parser != null) {
            parser.close();
            parser = null;
          }
        }

        if (unableToObtainImage != null) {
          // check if using token, and token expired
          if (!requiresToken(requestContext)) {
            throw new EsriServiceException("Requested an image but received content type text. Either the token used to access this server has expired or the parameters of this request are invalid.");
          }

          request.abort();
          request = null;
          if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException();
          }
          getToken(requestContext, 1);
          params.put("token", getAuthToken(requestContext));
          request = buildRequest(fullUrl, params, getReferer(requestContext), false);
          response = httpClient.execute(request);
          checkResponse(response);
          entity = response.getEntity();
          if (listener != null && listener.onResponseInterception(response)) {
            return null;
          }
          if (params.containsKey("f") && params.get("f").equals("image") && entity.getContentType() != null
              && (entity.getContentType().getValue().equals("") || entity.getContentType().getValue()
                  .contains("text"))) {
            throw new EsriServiceException("Requested an image but received content type text. Either the token used to access this server has expired or the parameters of this request are invalid.");
          }
          // The retried stream is returned at once, skipping the JSON handling and the final
          // listener call.
          return entity.getContent();

        }

      } else if (params != null && params.containsKey("f") && params.get("f").equals("json")) {
        // Buffering happens when there is no "jsonStream" parameter or the length is under 1024.
        // An unknown length is negative, so it also counts as short. With jsonStream set and
        // length 5000, the stream passes through unread.
        if ((params.get("jsonStream") == null || entity.getContentLength() < 1024)
            && entity.getContentType() != null) {
          if (entity.getContentType().getValue().startsWith("text")) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int read;

            // The body is copied into memory byte by byte, so the same bytes can be parsed and
            // then returned.
            while ((read = results.read()) != -1) {
              baos.write(read);
            }

            baos.flush();
            byte[] bytes = baos.toByteArray();
            // Decoded with the platform default charset.
            String stringResponse = new String(bytes);
            ByteArrayInputStream tempResults = new ByteArrayInputStream(bytes);

            try {
              JsonParser parser = EsriJsonUtils.jsonFactory.createJsonParser(new ByteArrayInputStream(
                  bytes));
              parser.nextToken();
              EsriSecurityException[] eos = new EsriSecurityException[1];

              // A non-null result is a URL to retry. Otherwise checkServiceError may place an
              // exception to throw in the one-element eos array, which acts as an output slot.
              String response2 = checkServiceError(stringResponse, parser, fullUrl, eos, attempt,
                  requestContext);
              if (response2 != null) {
                request.abort();
                request = null;
                // The returned URL becomes the new requestUrl, with the same params and offset.
                return fetchStreamAttempt(response2, params, offset, attempt + 1, requestContext,
                    listener);
              } else {
                if (eos[0] != null) {
                  throw eos[0];
                }

                results = tempResults;
              }
            } catch (JsonParseException jpe) {
              // Text that is not JSON is returned as the buffered copy.
              results = tempResults;
            }
          }
        }
      }

      if (listener != null) {
        // A listener returning true makes this method return null.
        if (listener.onResponseInterception(response)) {
          return null;
        }
      }
    } catch (Exception e) {
      if (request != null) {
        request.abort();
      }

      if (e instanceof HttpResponseException) {
        if (((HttpResponseException) e).getMessage().contains("Unauthorized")) {
          throw new EsriSecurityException(-10001,
              "Invalid or missing user credentials", e);
        }

        throw e;
      }

      // The same unauthorized mapping as fetchBytes, but without redirect handling.
      if (e instanceof EsriServiceException) {
        EsriServiceException exc = (EsriServiceException) e;
        if (exc.getMessage().trim().contains("Unauthorized") || exc.getCode() == 401) {
          throw new EsriSecurityException(-10001,
              "Invalid or missing user credentials", e);
        }
      }

      throw e;
    }

    return results;
      }

}
