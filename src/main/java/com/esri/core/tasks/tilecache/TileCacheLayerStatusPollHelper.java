package com.esri.core.tasks.tilecache;

import com.esri.core.internal.io.handler.RequestContext;
import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;

import org.codehaus.jackson.JsonParser;

/**
 * PollingHelper children plug into the PollHelper class (that does the actual
 * polling) by implementing the appropriate helper methods (that define poll
 * loop).
 */
final class TileCacheLayerStatusPollHelper implements
		PollingHelper.StatusCallback<TileCacheJobResource, GPJobResource.JobStatus> {

	// Status for the job
	private String _jobId;

	/**
	 * @param jobId
	 *            The job ID of the items we want to check the status of.
	 */
	public TileCacheLayerStatusPollHelper(String jobId) {
		_jobId = jobId;
	}

	/**
	 * Poll the status of the tile cache job.
	 * 
	 * @param serviceUrl
	 *            The service URL
	 * @param userCredentials
	 *            User credentials for secured resources.
	 * @return the polled job resource
	 * @throws Exception
	 *             bad calls and connection and json parse errors
	 */
	@Override
	public TileCacheJobResource getStatusObject(String serviceUrl,
			UserCredentials userCredentials) throws Exception {
		return checkJobStatus(serviceUrl, _jobId, userCredentials);
	}

	/**
	 * Returns the JobStatus of the polled object.
	 * 
	 * @param statusObject
	 *            the polled job resource
	 * @return its job status
	 */
	@Override
	public GPJobResource.JobStatus getStatus(TileCacheJobResource statusObject) {
		// Assumes statusObject is not null; a null status object throws here.
		return statusObject.getJobStatus();
	}

	/**
	 * True if taskStatus is a "complete" job as defined by ArcGIS Server's
	 * GPJobResource REST API resource value jobStatus.
	 * 
	 * @param taskStatus
	 *            the job status to check
	 * @return whether the job is complete
	 */
	@Override
	public boolean isComplete(GPJobResource.JobStatus taskStatus) {
		// Terminal states end the poll loop; NEW_JOB and other in-progress states keep it polling.
		return GPJobResource.JobStatus.CANCELLED.equals(taskStatus)
				|| GPJobResource.JobStatus.DELETED.equals(taskStatus)
				|| GPJobResource.JobStatus.FAILED.equals(taskStatus)
				|| GPJobResource.JobStatus.SUCCEEDED.equals(taskStatus)
				|| GPJobResource.JobStatus.TIMED_OUT.equals(taskStatus);
	}
	
	/**
	 * Call ArcGIS Server tile cache web service and return the complete status 
	 * json in an object.
	 * 
	 * @param serviceUrl
	 *            The service URL; "/jobs/" and the job ID are appended to it.
	 * @param jobId
	 *            Job ID for the tile cache job
	 * @param credentials
	 *            User credentials for secured resources.
	 * @return the parsed job resource
	 * @throws Exception
	 *             server json, server issues, network issues, http fails
	 */
	private TileCacheJobResource checkJobStatus(String serviceUrl, String jobId, 
			UserCredentials credentials) throws Exception {

		// The job's status resource sits at serviceUrl + "/jobs/" + jobId, for example
		// ".../jobs/j123" for job ID j123.
		JsonParser jsonParser = RestRequestHandler.fetchJsonAuth(serviceUrl + "/jobs/" + jobId, null,
						RequestContext.createRequestContext(serviceUrl, credentials));

		// Parsing may make a second request for the result URL when the job has succeeded, so one
		// poll can issue two calls.
		TileCacheJobResource tileCacheStatus = TileCacheJobResource.fromJson(jsonParser, serviceUrl, credentials);

		// The parser is closed only when parsing succeeds; if fromJson throws, it is left open.
		jsonParser.close();
		return tileCacheStatus;
	}

	/**
	 * Returns a job resource carrying the exception that made the poll fail.
	 * @param exception
	 *            the exception raised while polling
	 * @return a job resource holding the exception
	 */
	@Override
	public TileCacheJobResource determineFailedStatus(Exception exception) {
		// Wraps the polling failure so the caller receives a resource whose getException is set
		// instead of a thrown error.
		return new TileCacheJobResource(exception);
	}

}
