package com.esri.core.internal.tasks.geodatabase;

import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.GeodatabaseStatusInfo;

/**
 * Reads the result of a registration job: the description of the new replica, whose replicaID
 * is the geodatabase's id on the server.
 */
public class GeodatabaseInfoTask extends ServiceTask<GeodatabaseStatusInfo> {
	private static final long serialVersionUID = 1L;

	public GeodatabaseInfoTask(String resultUrl, UserCredentials credentials) {
		// The result URL is the whole request, so there is no task input. fetch sends no
		// parameters and never uses actionInput.
		super(null, resultUrl, credentials);
	}

	@Override
	public GeodatabaseStatusInfo execute() throws Exception {
		// execute and fetch make the same single request; fetch can also be called directly.
		return fetch();
	}

	public GeodatabaseStatusInfo fetch() throws Exception {
		return GeodatabaseStatusInfo.fromJson(RestRequestHandler.fetchJsonAuth(serviceURL, null,
				getServiceCredentials()), null);
	}
}
