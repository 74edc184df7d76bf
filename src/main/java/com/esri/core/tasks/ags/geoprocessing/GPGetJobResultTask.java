/*
 * Fetches one named output of a finished asynchronous job and turns the returned JSON into the
 * GPParameter subclass that matches its data type.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;

/**
 * Reads one result of a finished job from the task's jobs/{jobId}/results/{paramName} resource.
 */
public class GPGetJobResultTask extends ServiceTask<GPParameter> {
	private static final long serialVersionUID = 1L;

	public GPGetJobResultTask(GPGetJobResultParameters params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	@Override
	public GPParameter execute() throws Exception {
		// For job id "j1" and parameter "out", the URL ends in "/jobs/j1/results/out";
		// returnType=data is added unless an image was asked for.
		GPGetJobResultParameters params = (GPGetJobResultParameters) actionInput;
		return GPParameter.createFromJson(RestRequestHandler.fetchJsonAuth(serviceURL + "/jobs/"
				+ params.job.getJobId() + "/results/" + params.paramName, params.generateRequestParams(),
				getServiceCredentials()));
	}
}
