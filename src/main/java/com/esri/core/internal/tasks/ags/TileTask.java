package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceFetcher;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

/**
 * Fetches the image of one tile of a cached map service: serviceURL/tile/level/row/col.
 */
public class TileTask extends ServiceTask<byte[]> {
	private static final long serialVersionUID = 1L;

	public TileTask(TileKey key, String url, UserCredentials credentials) {
		super(key, url, credentials);
	}

	public TileTask(TileKey key, String url, UserCredentials credentials, TaskListener<byte[]> listener) {
		super(key, url, credentials, listener);
	}

	/**
	 * Null when the response listener takes the response over.
	 */
	@Override
	public byte[] execute() throws Exception {
		// The key's toString forms the path. For example, key (3, 5, 7) fetches serviceURL +
		// "/tile/3/7/5".
		return ServiceFetcher.fetchBytes(serviceURL + "/tile/" + actionInput, actionInput.generateRequestParams(),
				getServiceCredentials(), getResponseListener());
	}
}
