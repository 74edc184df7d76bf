/*
 * Downloads a portal thumbnail as raw bytes from its full URL with the task's credentials. The
 * task has no input, so no request parameters are passed with the fetch.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceFetcher;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;

/**
 * Fetches the bytes of a thumbnail image of a portal.
 */
public class PortalFetchThumbnail extends ServiceTask<byte[]> {
	private static final long serialVersionUID = 1L;

	public PortalFetchThumbnail(String url, UserCredentials credentials) {
		super(null, url, credentials);
	}

	@Override
	public byte[] execute() throws Exception {
		return ServiceFetcher.fetchBytes(serviceURL, null, getServiceCredentials());
	}
}
