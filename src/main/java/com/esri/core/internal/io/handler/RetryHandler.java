package com.esri.core.internal.io.handler;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Resends a request at most MAX_RETRIES times after an I/O failure that a new attempt can cure:
 * a dropped connection, or any failure before the request went out or of a request without a
 * body. Timeouts, unknown hosts and TLS failures are not retried.
 */
@SuppressWarnings("deprecation")
public class RetryHandler implements HttpRequestRetryHandler {

	public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
		// The count includes the first attempt, so at most MAX_RETRIES resends follow it.
		if (executionCount > HttpRequestUtils.MAX_RETRIES) {
			return false;
		}
		// A dropped connection is retried even for a request with a body that was already sent.
		if (exception instanceof NoHttpResponseException) {
			return true;
		}
		// InterruptedIOException includes socket timeouts; a retry would only wait again.
		if (exception instanceof InterruptedIOException || exception instanceof UnknownHostException
				|| exception instanceof SSLException) {
			return false;
		}
		HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
		Boolean sent = (Boolean) context.getAttribute(ExecutionContext.HTTP_REQ_SENT);
		// A request with a body is resent only if it had not been sent, so it is never applied
		// twice. A missing sent flag counts as not sent.
		return !(request instanceof HttpEntityEnclosingRequest) || sent == null || !sent.booleanValue();
	}
}
