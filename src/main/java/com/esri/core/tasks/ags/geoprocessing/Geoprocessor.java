package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.RequestContext;
import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.io.UserCredentials;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;

public class Geoprocessor {

	private String url;
	private UserCredentials credentials;
	private SpatialReference outSR;
	private SpatialReference processSR;

	/**
	 * Construct a Geoprocessor object.
	 * 
	 * @param url
	 *            The URL to the Geoprocessing service. For example:
	 *            http://<server>/ArcGIS/rest/services/<map>/GPServer/<task>
	 */
	public Geoprocessor(String url) {
		this.url = url;
	}

	/**
	 * Construct a Geoprocessor object.
	 * 
	 * @param url
	 *            The URL to the Geoprocessing service.
	 * @param credentials
	 *            The user credentials to be used for authentication.
	 */
	public Geoprocessor(String url, UserCredentials credentials) {
		this.url = url;
		// The credentials are copied, so later changes to the caller's object do not affect this
		// Geoprocessor.
		this.credentials = credentials == null ? null : credentials.getCopy();
	}

	/**
	 * Get the URL to the Geoprocessing service.
	 * 
	 * @return The URL to the Geoprocessing service.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Set the URL to the Geoprocessing service.
	 * 
	 * @param url
	 *            The URL to the Geoprocessing service.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Get the default output spatial reference for features in any
	 * GPFeatureRecordSet output parameter.
	 * 
	 * @return The default output spatial reference for features in any
	 *         GPFeatureRecordSet output parameter.
	 */
	public SpatialReference getOutSR() {
		return outSR;
	}

	/**
	 * Get the spatial reference in which any geometry values in the parameters
	 * will be projected as part of the analysis operation.
	 * 
	 * @return The spatial reference in which any geometry values in the
	 *         parameters will be projected as part of the analysis operation.
	 */
	public SpatialReference getProcessSR() {
		return processSR;
	}

	/**
	 * Set the default output spatial reference for features in any
	 * GPFeatureRecordSet output parameter.
	 * 
	 * @param outSR
	 *            The default output spatial reference for features in any
	 *            GPFeatureRecordSet output parameter.
	 */
	public void setOutSR(SpatialReference outSR) {
		this.outSR = outSR;
	}

	/**
	 * Set the spatial reference in which any geometry values in the parameters
	 * will be projected as part of the analysis operation.
	 * 
	 * @param processSR
	 *            The spatial reference in which any geometry values in the
	 *            parameters will be projected as part of the analysis
	 *            operation.
	 */
	public void setProcessSR(SpatialReference processSR) {
		this.processSR = processSR;
	}

	/**
	 * Run a Geoprocessing service task synchronously and wait for a result.
	 * 
	 * @param params
	 *            The input parameters for the Geoprocessing service task.
	 * @return A GPResultResource which contains the GPResult for the task.
	 * @throws Exception
	 */
	public GPResultResource execute(List<GPParameter> params) throws Exception {
		// The outSR and processSR of this instance are copied into each request when it is built,
		// so changing them later does not alter a request already made.
		GPTaskParameters taskInput = new GPTaskParameters(params);

		taskInput.setOutSR(outSR);
		taskInput.setProcessSR(processSR);

		GPExecuteTask execTask = new GPExecuteTask(taskInput, this.url, this.credentials);
		return execTask.executeInternal();
	}
	
	/**
	 * Start a request to run a Geoprocessing service task asynchronously by submitting
	 * a job request.
	 * 
	 * @param params
	 *            The input parameters for the Geoprocessing service task.
	 * @return A GPJobResource which contains information about the submitted job.
	 * @throws Exception
	 */
	public GPJobResource submitJob(List<GPParameter> params) throws Exception {
		GPTaskParameters taskInput = new GPTaskParameters(params);

		taskInput.setOutSR(outSR);
		taskInput.setProcessSR(processSR);
		// Polling is off, so the call returns once the job is submitted. Use checkJobStatus to
		// follow its progress.
		taskInput.setPollForCompletion(false);
		
		GPSubmitJobAndPollTask submitJobTask = new GPSubmitJobAndPollTask(taskInput, this.url, this.credentials);
		return submitJobTask.execute();
	}

	/**
	 * Check the status of a job.
	 * 
	 * @param jobId The job ID.
	 * @return A GPJobResource which contains information about the job status.
	 * @throws Exception
	 */
	public GPJobResource checkJobStatus(String jobId) throws Exception {
		GPJobStatusParameters taskInput =
                new GPJobStatusParameters(jobId);
		GPJobStatusTask statusTask =
                new GPJobStatusTask (taskInput, this.url, this.credentials);
		return statusTask.execute();
	}
	
	/**
	 * Get the data output of a job result.
	 * 
	 * @param jobId The job ID.
	 * @param resultName The name of the output parameter to get data result as a GPParameter.
	 * @return A GPParameter corresponding to the job result.
	 * @throws Exception
	 */
	public GPParameter getResultData(String jobId, String resultName) throws Exception {
		return getResult(jobId, resultName, false);
	}
	
	/**
	 * Get the image output of a job result.
	 * 
	 * @param jobId The job ID.
	 * @param resultName The name of the output parameter to get result image as a GPParameter.
	 * @return A GPParameter corresponding to the job result.
	 * @throws Exception
	 */
	public GPParameter getResultImage(String jobId, String resultName) throws Exception {
		return getResult(jobId, resultName, true);
	}
	
	private GPParameter getResult(String jobId, String resultName, boolean isImage) throws Exception {
		// The job ID and result name are joined into the path as given, without any encoding. For
		// example, ".../jobs/j1/results/out".
		String requestUrl = url + "/jobs/" + jobId + "/results/" + resultName;
		Map<String, String> params = new HashMap<String, String>();
		// Without returnType=data, the server returns the result as an image. An outSR is sent
		// only when its ID is 0 or greater.
		if (!isImage)
			params.put("returnType", "data");		
		if (outSR != null && outSR.getID() >= 0)
			params.put("outSR", String.valueOf(outSR.getID()));
		// The context is built from the service URL, not the result URL, so the credentials apply
		// across the whole service.
		RequestContext context = RequestContext.create(url, credentials);
		JsonParser jp = RestRequestHandler.fetchJsonAuth(requestUrl, params, context);
		return GPParameter.createFromJson(jp);
	}

}
