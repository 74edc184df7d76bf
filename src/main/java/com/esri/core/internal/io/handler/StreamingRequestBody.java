/*
 * Builds a multipart upload body whose only part is a file or an input stream, and keeps the
 * caller's other parameters as name/value pairs for the query string. A caller sends
 * getContentType() as the request's content type, appends getQueryParams() to the URL, and then
 * calls writeTo() with the connection's output stream.
 */
package com.esri.core.internal.io.handler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.message.BasicNameValuePair;

/**
 * A multipart body written straight to a connection: the body holds only the file or stream part;
 * the other parameters travel in the query string (getQueryParams).
 */
public class StreamingRequestBody {

	private final HttpEntity body;

	/**
	 * Filled once by the constructor. The list itself is returned, so a caller's changes to it
	 * show up here.
	 */
	private final List<NameValuePair> queryParams = new ArrayList<NameValuePair>();

	public StreamingRequestBody(File file, String paramName, String mimeType, Map<String, ?> params) {
		this.body = MultipartUploadEntity.build(new FileBody(file, MultipartUploadEntity.contentType(mimeType), file.getName()),
				paramName, null);
		addQueryParams(params);
	}

	public StreamingRequestBody(InputStream stream, String streamName, String paramName, String mimeType,
			Map<String, ?> params) {
		this.body = MultipartUploadEntity.build(new InputStreamBody(stream, MultipartUploadEntity.contentType(mimeType),
				streamName), paramName, null);
		addQueryParams(params);
	}

	private void addQueryParams(Map<String, ?> params) {
		if (params != null) {
			for (Map.Entry<String, ?> e : params.entrySet()) {
				// Entries with a null key or a null value are dropped. Any other value is sent as
				// its String.valueOf text, so the number 5 becomes "5".
				if (e.getKey() != null && e.getValue() != null) {
					queryParams.add(new BasicNameValuePair(e.getKey(), String.valueOf(e.getValue())));
				}
			}
		}
	}

	public List<NameValuePair> getQueryParams() {
		return queryParams;
	}

	/**
	 * multipart/form-data with this body's boundary.
	 */
	public String getContentType() {
		return body.getContentType().getValue();
	}

	public void writeTo(OutputStream out) throws IOException {
		body.writeTo(out);
		// The flush pushes any buffered bytes to the connection before the caller reads the
		// response. The stream itself is not closed here.
		out.flush();
	}
}
