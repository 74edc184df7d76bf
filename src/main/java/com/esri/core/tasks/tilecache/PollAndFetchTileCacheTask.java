/*
 * Waits for a server tile cache job to finish, then describes its output as a ServerFolder.
 * execute() polls the job unless the stored status is already complete, and replaces _status with
 * the latest job resource. If the job succeeded, an online cache becomes a single ServerFile in a
 * folder named "TileCache". Otherwise the JSON listing at the result URL is parsed into a folder.
 * Listeners passed to setStatusCallback receive the poll updates.
 */
package com.esri.core.tasks.tilecache;

import com.esri.core.internal.io.handler.RequestContext;
import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.ServerFile;
import com.esri.core.map.ServerFolder;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;

import java.io.File;
import java.net.URL;

import org.codehaus.jackson.JsonParser;

/**
 *	PollAndFetchTileCacheTask takes ExportTileCacheStatus result from ExportTileCacheTask and polls the 
 *	server jobs status until the tile generation is complete and then fetches the tile cache folder.
 */
class PollAndFetchTileCacheTask extends ServiceTask<ServerFolder> {
	
	private static final long serialVersionUID = 1L;
	private ExportTileCacheStatus _status = null;
	/**
	 * Holds the listeners from setStatusCallback and runs the polling loop used by execute().
	 */
	private PollingHelper<TileCacheJobResource, GPJobResource.JobStatus> _pollingHelper = new PollingHelper<TileCacheJobResource, GPJobResource.JobStatus>();
	
	public PollAndFetchTileCacheTask(ExportTileCacheStatus status, UserCredentials userCredentials) {
		// The status URL becomes the service URL, which is used both for polling and for any
		// rebuilt status.
		super(null,status.getUrl () , userCredentials);
		_status = status;
	}
	
	public PollAndFetchTileCacheTask(ExportTileCacheStatus status, UserCredentials userCredentials,
			TaskListener<ServerFolder> callbackListener) {
		super(null, status.getUrl(), userCredentials, callbackListener);
		_status = status;
	}

	/**
	 * ExportTileCacheTask passes the same listener here that its TaskListener notifies, so poll
	 * errors reach that listener.
	 */
	public void setStatusCallback(ExportTileCacheStatusCallback statusCallback, CallbackListener<?> status) {
		_pollingHelper.setListeners(statusCallback, status);
	}
	
	public ExportTileCacheStatus getStatus() {
		return _status;
	}
	
	@Override
	public ServerFolder execute() throws Exception {
		ServerFolder result = null;
		UserCredentials userCredentials = getCredentials();
		
		// do poll
		String jobId = _status.getJobID();
		TileCacheLayerStatusPollHelper pollHelper = new TileCacheLayerStatusPollHelper(jobId);
		// A recovered status that is already complete skips polling and goes straight to fetching
		// the result.
		if (!pollHelper.isComplete(_status.getStatus())) {
			TileCacheJobResource statusUpdate = _pollingHelper.poll(5000L, getServiceURL(),
					userCredentials, GPJobResource.JobStatus.NEW_JOB, pollHelper);
			// A null update keeps the previous status, so the success check below sees the old
			// state.
			if (statusUpdate != null) {
				_status = new ExportTileCacheStatus(statusUpdate, getServiceURL());
			}
		}

		// Any status other than SUCCEEDED leaves result null, and the caller then downloads
		// nothing.
		if (GPJobResource.JobStatus.SUCCEEDED.equals(_status.getStatus())) {
			TileCacheJobResource jr = _status.getTileCacheJobResource();
			String url = jr.getResultUrl();
			RequestContext requestContext = getServiceCredentials();
			// A single file makes the caller take its hasFiles branch and download that one file.
			if (jr.isOnlineTileCache()) {
				ServerFile serverFile = new ServerFile(url);
				serverFile.setCredentials(userCredentials);
				result = new ServerFolder("TileCache");
				result.add(serverFile);
			} else {
				JsonParser parser = RestRequestHandler.fetchJsonAuth(url, null, requestContext);
				// The folder is named after the last path segment of the result URL, for example
				// "results" for ".../jobs/j1/results".
				File file = new File(new URL(url).getPath());
				String name = file.getName();
				result = ServerFolder.fromJson(parser, name, userCredentials);
				parser.close();
			}
		}
		
		return result;
	}
}
