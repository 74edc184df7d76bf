/*
 * Submits a job by posting the inputs to submitJob and parses the answer into a GPJobResource.
 * When polling is not asked for, or that first answer already shows an ended job, it is returned
 * as is. Otherwise PollingHelper repeats status reads through GPJobStatusTask, at the parameters'
 * interval, until isComplete holds.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;

/**
 * Submits an asynchronous geoprocessing job and, when the parameters ask for it, polls its
 * status until it has ended.
 */
class GPSubmitJobAndPollTask extends ServiceTask<GPJobResource> {
	private static final long serialVersionUID = 1L;

	GPSubmitJobAndPollTask(GPTaskParameters params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	@Override
	public GPJobResource execute() throws Exception {
		GPTaskParameters params = (GPTaskParameters) actionInput;
		final GPJobResource job = GPJobResource.fromJson(RestRequestHandler.postJson(serviceURL
				+ "/submitJob", params.generateRequestParams(), false, getServiceCredentials()));
		// Returning here skips polling entirely when the submit answer already reports an ended
		// job.
		if (!params.isPollForCompletion() || isComplete(job.getJobStatus()))
			return job;
		return new PollingHelper<GPJobResource, GPJobResource.JobStatus>().poll(
				params.getStatusCallbackInterval(), serviceURL, credentials, job.getJobStatus(),
				new PollingHelper.StatusCallback<GPJobResource, GPJobResource.JobStatus>() {
					public boolean isComplete(GPJobResource.JobStatus status) {
						return GPSubmitJobAndPollTask.isComplete(status);
					}

					public GPJobResource.JobStatus getStatus(GPJobResource statusObject) {
						return statusObject.getJobStatus();
					}

					// When the helper asks for a failure result, the job as parsed from the submit
					// answer is handed back, with its first status and messages.
					public GPJobResource determineFailedStatus(Exception exception) {
						return job;
					}

					public GPJobResource getStatusObject(String statusURL, UserCredentials credentials)
							throws Exception {
						// Each status read uses a new task for the same job id, at the status URL
						// the helper supplies.
						return new GPJobStatusTask(new GPJobStatusParameters(job.getJobId()), statusURL,
								credentials).execute();
					}
				});
	}

	/**
	 * Only these five statuses end a job; states such as EXECUTING or CANCELLING, and a null
	 * status from an unknown text, count as still running.
	 */
	static boolean isComplete(GPJobResource.JobStatus status) {
		return status == GPJobResource.JobStatus.SUCCEEDED || status == GPJobResource.JobStatus.FAILED
				|| status == GPJobResource.JobStatus.CANCELLED || status == GPJobResource.JobStatus.DELETED
				|| status == GPJobResource.JobStatus.TIMED_OUT;
	}
}
