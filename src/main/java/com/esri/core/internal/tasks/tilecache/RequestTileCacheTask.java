/*
 * Submits a tile cache job by posting the export parameters to the map service's submitJob
 * endpoint, and returns the job id to poll. Call setEstimateSize(true) before execute() to ask
 * only for the size estimate.
 */
package com.esri.core.internal.tasks.tilecache;

import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;
import com.esri.core.tasks.tilecache.ExportTileCacheParameters;

/**
 * Submits a tile cache job to the map service: exportTiles, or estimateExportTilesSize when only
 * the size is wanted. The answer is the job id to poll.
 */
public class RequestTileCacheTask extends ServiceTask<String> {
	private static final long serialVersionUID = 1L;

	/**
	 * False by default, so exportTiles is submitted unless this is set.
	 */
	private boolean estimateSize;

	public RequestTileCacheTask(ExportTileCacheParameters params, String url, UserCredentials credentials,
			TaskListener<String> listener) {
		super(params, url, credentials, listener);
	}

	public void setEstimateSize(boolean estimateSize) {
		this.estimateSize = estimateSize;
	}

	@Override
	public String execute() throws Exception {
		return submitRequest();
	}

	public String submitRequest() throws Exception {
		String operation = estimateSize ? "/estimateExportTilesSize" : "/exportTiles";
		GPJobResource job = GPJobResource.fromJson(RestRequestHandler.postJson(serviceURL + operation
				+ "/submitJob", actionInput.generateRequestParams(), false, getServiceCredentials()));
		// An answer without a job id throws EsriServiceException instead of returning null.
		if (job.getJobId() == null)
			throw new EsriServiceException("The tile cache job was not accepted.");
		return job.getJobId();
	}
}
