/*
 * Builds a multipart/form-data body with MultipartEntityBuilder and wraps it, so it can be sent
 * wherever an HttpEntity is taken. Each constructor supplies one content part, from a file or a
 * stream, under paramName, and only the third also adds text fields. contentType turns a MIME
 * string into a ContentType and falls back to application/octet-stream.
 */
package com.esri.core.internal.io.handler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;

/**
 * A multipart/form-data request body: one file or stream part under the parameter name, and any
 * further form fields as text parts.
 */
public class MultipartUploadEntity extends HttpEntityWrapper {

	public MultipartUploadEntity(File file, String paramName, String mimeType) {
		super(build(new FileBody(file, contentType(mimeType), file.getName()), paramName, null));
	}

	public MultipartUploadEntity(InputStream stream, String streamName, String paramName, String mimeType) {
		super(build(new InputStreamBody(stream, contentType(mimeType), streamName), paramName, null));
	}

	public MultipartUploadEntity(ByteArrayInputStream stream, String streamName, String paramName, String mimeType,
			Map<String, ?> params) {
		super(build(new InputStreamBody(stream, contentType(mimeType), streamName), paramName, params));
	}

	/**
	 * A value that is not of the form type/subtype is sent as application/octet-stream.
	 */
	static ContentType contentType(String mimeType) {
		// Null, a value with no slash and one starting with a slash (index 0) all fall back: "png"
		// and "/png" both become octet-stream.
		if (mimeType == null || mimeType.indexOf('/') < 1) {
			return ContentType.APPLICATION_OCTET_STREAM;
		}
		try {
			return ContentType.parse(mimeType);
		} catch (RuntimeException e) {
			return ContentType.APPLICATION_OCTET_STREAM;
		}
	}

	static HttpEntity build(ContentBody body, String paramName, Map<String, ?> params) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		if (params != null) {
			for (Map.Entry<String, ?> e : params.entrySet()) {
				// Entries with a null key or value are skipped. Other values are sent as UTF-8
				// plain text through String.valueOf.
				if (e.getKey() != null && e.getValue() != null) {
					builder.addTextBody(e.getKey(), String.valueOf(e.getValue()), ContentType.TEXT_PLAIN.withCharset("UTF-8"));
				}
			}
		}
		// The content part goes after any text fields.
		builder.addPart(paramName, body);
		return builder.build();
	}
}
