/*
 * Waits for a geodatabase job on the server to end, then turns its result URL into a downloadable
 * ServerFile. The task's service URL is the status's update URL. execute polls it through the
 * shared PollingHelper, which reports to any listeners set by setStatusCallback, and keeps the
 * final status so getStatus reports it afterwards.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.ServerFile;

/**
 * Polls a geodatabase job until it has ended; when it succeeded, the answer is its result file
 * on the server, ready to download.
 */
class PollAndFetchGeodatabaseTask extends ServiceTask<ServerFile> {
	private static final long serialVersionUID = 1L;

	private GeodatabaseStatusInfo status;

	private final PollingHelper<GeodatabaseStatusInfo, GeodatabaseStatusInfo.Status> pollingHelper = new PollingHelper<GeodatabaseStatusInfo, GeodatabaseStatusInfo.Status>();

	PollAndFetchGeodatabaseTask(GeodatabaseStatusInfo status, UserCredentials credentials) {
		super(null, status.getUpdateUrl(), credentials);
		this.status = status;
	}

	void setStatusCallback(GeodatabaseStatusCallback statusCallback, CallbackListener<?> completionListener) {
		pollingHelper.setListeners(statusCallback, completionListener);
	}

	GeodatabaseStatusInfo getStatus() {
		return status;
	}

	@Override
	public ServerFile execute() throws Exception {
		GeodatabaseStatusPollHelper pollHelper = new GeodatabaseStatusPollHelper();
		// A status that is already complete needs no request; otherwise the poll's final status
		// replaces the held one.
		if (!pollHelper.isComplete(status.getStatus()))
			status = pollingHelper.poll(1000L, getServiceURL(), getCredentials(), status.getStatus(), pollHelper);
		// An ended job that did not succeed yields null, not an exception.
		if (!status.succeeded())
			return null;
		ServerFile file = new ServerFile(status.getResultUrl());
		// The download uses the same credentials as the polling.
		file.setCredentials(getCredentials());
		return file;
	}
}
