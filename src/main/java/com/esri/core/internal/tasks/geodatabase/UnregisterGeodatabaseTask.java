/*
 * Posts the unregister parameters to the feature service's "/unRegisterReplica" operation and
 * converts the answer into a GeodatabaseTaskResult. Unlike the replica job tasks, it reads the
 * outcome from the answer itself rather than a job status URL.
 */
package com.esri.core.internal.tasks.geodatabase;

import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.GeodatabaseTaskResult;
import com.esri.core.tasks.geodatabase.UnregisterGeodatabaseParams;

/**
 * Unregisters a geodatabase (replica) from the feature service.
 */
public class UnregisterGeodatabaseTask extends ServiceTask<GeodatabaseTaskResult> {
	private static final long serialVersionUID = 1L;

	public UnregisterGeodatabaseTask(UnregisterGeodatabaseParams params, String url, UserCredentials credentials,
			TaskListener<GeodatabaseTaskResult> listener) {
		super(params, url, credentials, listener);
	}

	@Override
	public GeodatabaseTaskResult execute() throws Exception {
		// Same postJson call as the replica jobs, with the same false flag. The answer goes
		// straight to GeodatabaseTaskResult.fromJson.
		return GeodatabaseTaskResult.fromJson(RestRequestHandler.postJson(serviceURL + "/unRegisterReplica",
				actionInput.generateRequestParams(), false, getServiceCredentials()));
	}
}
