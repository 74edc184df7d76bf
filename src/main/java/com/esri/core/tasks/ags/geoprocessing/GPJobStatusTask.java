/*
 * Reads an asynchronous job's status and parses it into a GPJobResource; the submit-and-poll task
 * builds a new one of these for each poll.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;

/**
 * Reads a job's status from the task's jobs/{jobId} resource.
 */
class GPJobStatusTask extends ServiceTask<GPJobResource> {
	private static final long serialVersionUID = 1L;

	GPJobStatusTask(GPJobStatusParameters params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	@Override
	public GPJobResource execute() throws Exception {
		// No query parameters are passed; for id "j1" the URL is serviceURL + "/jobs/j1".
		return GPJobResource.fromJson(RestRequestHandler.fetchJsonAuth(serviceURL + "/jobs/"
				+ ((GPJobStatusParameters) actionInput).jobId, null, getServiceCredentials()));
	}
}
