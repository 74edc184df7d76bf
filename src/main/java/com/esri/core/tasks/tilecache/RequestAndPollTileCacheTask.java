package com.esri.core.tasks.tilecache;

import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.tilecache.RequestTileCacheTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;

/**
 * Server Task that 1.) submits a request for an offline cache job and 2.) polls
 * the status. Only supports a synchronous call and returns status when finished
 * (or throws an exception if can't be completed).
 */
class RequestAndPollTileCacheTask extends ServiceTask<ExportTileCacheStatus> {

	private static final long serialVersionUID = 1L;

	PollingHelper<TileCacheJobResource, GPJobResource.JobStatus> _pollingHelper;

	private boolean _estimateSize;

	private TaskListener<ExportTileCacheStatus> _requestAcceptedListener;

	/**
	 * Create an instance of this task.
	 * 
	 * @param input The tile cache parameters.
	 * @param serviceUrl The service URL for the GeoprocessingService.
	 * @param credentials User credentials for secured resources.
	 */
	public RequestAndPollTileCacheTask(ExportTileCacheParameters input,
			String serviceUrl, UserCredentials credentials) {
		super(input, serviceUrl, credentials);

		_pollingHelper = new PollingHelper<TileCacheJobResource,
				GPJobResource.JobStatus>();
	}

	/**
	 * Create an instance of this task.
	 * 
	 * @param input The tile cache parameters.
	 * @param serviceUrl The service URL for the GeoprocessingService.
	 * @param credentials User credentials for secured resources.
	 * @param accepted accepted callback
	 * @param complete complete callback
	 */
	public RequestAndPollTileCacheTask(ExportTileCacheParameters input,
			String serviceUrl, UserCredentials credentials, TaskListener<ExportTileCacheStatus> accepted,
			TaskListener<ExportTileCacheStatus> complete) {
		// The complete listener is held by the base class and is read back through getListener on
		// submit errors.
		super(input, serviceUrl, credentials, complete);

		_pollingHelper = new PollingHelper<TileCacheJobResource,
				GPJobResource.JobStatus>();
		_requestAcceptedListener = accepted;
	}

	/**
	 * Allows users a callback mechanism to get status on the task's submit and
	 * poll steps.
	 * 
	 * @param callback status callback handed to the polling helper
	 * @param cancelListener listener handed to the polling helper
	 */
	public void setStatusCallback(ExportTileCacheStatusCallback callback, CallbackListener<?> cancelListener) {
		// Both listeners go to the polling helper, so they see only the polling phase, not the
		// submit.
		_pollingHelper.setListeners(callback, cancelListener);
	}

	/**
	 * If true, then estimate the size of the service generated. If false, then
	 * don't send estimate size to server.
	 * 
	 * @return whether the size is estimated
	 */
	public boolean isEstimateSize() {
		return _estimateSize;
	}

	/**
	 * If true, then estimate the size of the service generated. If false, then
	 * don't send estimate size to server.
	 * 
	 * @param estimateSize whether the size is estimated
	 */
	public void setEstimateSize(boolean estimateSize) {
		this._estimateSize = estimateSize;
	}

	/**
	 * Runs on the thread pool for this service task. Submits the request and
	 * polls for completion/error.
	 */
	@Override
	public ExportTileCacheStatus execute() throws Exception {
		UserCredentials credentials = super.getCredentials();

		// Submit request
		RequestTileCacheTask tileCacheRequest = new RequestTileCacheTask(
				(ExportTileCacheParameters) super.getActionInput(), super.getServiceURL(), credentials,
				new TaskListener<String>() {

					@Override
					public void onCompletion(short status, String sourceState) {
						// We are just a listener here.
					}

					@Override
					public void onError(Throwable th) {
						// A failed submit reports to the completion listener as an error followed
						// by a completion with status -1 and no result.
						TaskListener<ExportTileCacheStatus> mListener = getListener();
						if (mListener != null) {
							mListener.onError(th);
							mListener.onCompletion((short) -1, null);
						}
					}

				});

		// The flag is only passed on when true; when false the request is left at its own default.
		if (_estimateSize) {
			tileCacheRequest.setEstimateSize(_estimateSize);
		}
		// Blocks until the server accepts the job; the returned ID is needed both for the accepted
		// callback and for every status poll.
		String jobId = tileCacheRequest.submitRequest();
		// The accepted listener fires once, before polling begins, so callers learn the job ID
		// while the job is still running.
		if (_requestAcceptedListener != null) {
			_requestAcceptedListener
					.onCompletion((short) 1, new ExportTileCacheStatus(super.getServiceURL(), jobId));
		}
		// Poll for status
		TileCacheJobResource tileCacheJobResource = _pollingHelper.poll(5000L,
				super.getServiceURL(), credentials, GPJobResource.JobStatus.NEW_JOB, 
				new TileCacheLayerStatusPollHelper(jobId));

		// Built from whatever the poll returned, which may be a resource holding only an exception
		// if polling failed.
		return new ExportTileCacheStatus(tileCacheJobResource, super.getServiceURL());
	}

}
