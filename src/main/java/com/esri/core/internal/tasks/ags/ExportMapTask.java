/*
 * Fetches a rendered map from the service's export endpoint as raw bytes, with the query built by
 * the MapExportParams passed to the constructor; execute delegates to exportMap.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceFetcher;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

public class ExportMapTask extends ServiceTask<byte[]> {
	private static final long serialVersionUID = 1L;

	public ExportMapTask(MapExportParams input, String url, UserCredentials credentials, TaskListener<byte[]> outSr) {
		super(input, url, credentials, outSr);
	}

	public ExportMapTask(MapExportParams input, String url, UserCredentials credentials) {
		super(input, url, credentials);
	}

	@Override
	public byte[] execute() throws Exception {
		return exportMap();
	}

	public byte[] exportMap() throws Exception {
		byte[] bytes;
		// This uses the four-argument fetchBytes overload with null as its last argument, unlike
		// the three-argument call in ExportImageTask.
		bytes = ServiceFetcher.fetchBytes(serviceURL + "/export", actionInput.generateRequestParams(),
				getServiceCredentials(), null);

		return bytes;
	}
}
