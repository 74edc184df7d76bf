/*
 * Builds the addAttachment URL of a feature, posts the attachment as a multipart entity with the
 * task's credentials, and reads the "addAttachmentResult" object of the JSON reply into a
 * FeatureEditResult.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.MultipartUploadEntity;
import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureEditResult;

import java.net.URLEncoder;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Uploads a file or stream as a new attachment of the feature whose id AttachmentParams carries
 * (getAttachmentId); the params' name is the content type.
 */
public class AddAttachmentTask extends ServiceTask<FeatureEditResult> {
	private static final long serialVersionUID = 1L;

	public AddAttachmentTask(AttachmentParams input, String url, UserCredentials credentials,
			TaskListener<FeatureEditResult> listener) {
		super(input, url, credentials, listener);
	}

	public AddAttachmentTask(AttachmentParams input, String url, UserCredentials credentials) {
		super(input, url, credentials);
	}

	@Override
	public FeatureEditResult execute() throws Exception {
		AttachmentParams inputs = (AttachmentParams) actionInput;
		// For a serviceURL of .../FeatureServer/0 and an id of 12, the URL is
		// .../FeatureServer/0/12/addAttachment.
		StringBuilder url = new StringBuilder(serviceURL).append('/').append(inputs.getAttachmentId())
				.append("/addAttachment");
		// A null or empty gdbVersion adds no query string. Otherwise the version is URL-encoded as
		// UTF-8.
		if (inputs.getGdbVersion() != null && inputs.getGdbVersion().length() > 0) {
			url.append("?gdbVersion=").append(URLEncoder.encode(inputs.getGdbVersion(), "UTF-8"));
		}
		// A file takes precedence over a stream. With a stream, the params' file name names the
		// part.
		MultipartUploadEntity entity = inputs.getFile() != null
				? new MultipartUploadEntity(inputs.getFile(), "attachment", inputs.getName())
				: new MultipartUploadEntity(inputs.getInputStream(), inputs.getFileName(), "attachment", inputs.getName());
		JsonParser parser = RestRequestHandler.postMultipart(url.toString(), entity, 1, getServiceCredentials());

		FeatureEditResult result = null;
		if (!EsriJsonUtils.atStartObject(parser))
			throw new EsriServiceException("Unable to parse the Add Attachment result response.");
		// Other fields are skipped. When the reply lacks addAttachmentResult, null is returned
		// rather than an error.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("addAttachmentResult".equals(name)) {
				result = FeatureEditResult.fromJson(parser);
			} else {
				parser.skipChildren();
			}
		}
		parser.close();
		return result;
	}
}
