/*
 * Posts a synchronous geoprocessing task's inputs to the service's execute operation and turns the
 * JSON answer into a GPResultResource.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;

/**
 * Runs a synchronous geoprocessing task: the inputs are posted to its execute operation.
 */
class GPExecuteTask extends ServiceTask<GPResultResource> {
	private static final long serialVersionUID = 1L;

	GPExecuteTask(GPTaskParameters params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	@Override
	public GPResultResource execute() throws Exception {
		return executeInternal();
	}

	/**
	 * The URL is serviceURL plus "/execute"; the returned parser goes to
	 * GPResultResource.fromJson, which throws if the answer does not open with an object.
	 */
	GPResultResource executeInternal() throws Exception {
		return GPResultResource.fromJson(RestRequestHandler.postJson(serviceURL + "/execute",
				actionInput.generateRequestParams(), false, getServiceCredentials()));
	}
}
