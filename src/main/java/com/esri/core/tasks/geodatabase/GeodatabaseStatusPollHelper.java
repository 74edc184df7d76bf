/*
 * Gives PollingHelper the status reads and the completion test for a geodatabase job. Each poll
 * fetches the status URL and parses it with fromJson, using that URL as the update URL. An error
 * during polling becomes a FAILED status info.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.io.handler.RequestContext;
import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParser;

/**
 * Reads a geodatabase job's status from its status URL; the job has ended once it is completed
 * (with or without errors) or failed.
 */
final class GeodatabaseStatusPollHelper implements
		PollingHelper.StatusCallback<GeodatabaseStatusInfo, GeodatabaseStatusInfo.Status> {

	@Override
	public GeodatabaseStatusInfo getStatusObject(String statusURL, UserCredentials credentials) throws Exception {
		JsonParser parser = RestRequestHandler.fetchJsonAuth(statusURL, null,
				RequestContext.createRequestContext(statusURL, credentials));
		// Passing statusURL keeps the polled URL as the update URL, and lets the job id come from
		// its last path part when the answer names none.
		GeodatabaseStatusInfo status = GeodatabaseStatusInfo.fromJson(parser, statusURL);
		parser.close();
		return status;
	}

	@Override
	public GeodatabaseStatusInfo.Status getStatus(GeodatabaseStatusInfo statusObject) {
		return statusObject.getStatus();
	}

	@Override
	public boolean isComplete(GeodatabaseStatusInfo.Status status) {
		// PENDING and IN_PROGRESS keep polling; since fromString maps any unknown text to
		// IN_PROGRESS, an unknown state never ends the poll.
		return status == GeodatabaseStatusInfo.Status.COMPLETED
				|| status == GeodatabaseStatusInfo.Status.COMPLETED_WITH_ERRORS
				|| status == GeodatabaseStatusInfo.Status.FAILED;
	}

	@Override
	public GeodatabaseStatusInfo determineFailedStatus(Exception exception) {
		return new GeodatabaseStatusInfo(exception);
	}
}
