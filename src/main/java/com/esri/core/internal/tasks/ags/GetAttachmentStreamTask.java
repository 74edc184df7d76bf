/*
 * Opens an attachment's content as a stream from serviceURL/{id}/attachments, where id comes from
 * getAttachmentId() of the AttachmentParams input. The stream is returned without being read or
 * closed here, so the caller owns it and must close it.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceFetcher;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;

import java.io.InputStream;

public class GetAttachmentStreamTask extends ServiceTask<InputStream> {

	private static final long serialVersionUID = 1L;

	public GetAttachmentStreamTask(AttachmentParams input, String url, UserCredentials credentials) {
		super(input, url, credentials);
	}

	@Override
	public InputStream execute() throws Exception {
		return getAttachmentStream();
	}

	public InputStream getAttachmentStream() throws Exception {
		StringBuilder url = new StringBuilder(serviceURL);
		url.append('/').append(((AttachmentParams) actionInput).getAttachmentId()).append("/attachments");

		InputStream stream = ServiceFetcher.fetchStream2(url.toString(), actionInput.generateRequestParams(),
				getServiceCredentials());
		return stream;
	}

}
