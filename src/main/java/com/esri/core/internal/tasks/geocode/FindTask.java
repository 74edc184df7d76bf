/*
 * Sends the request parameters unchanged to the locator's "/find" operation and reads the JSON
 * answer with GeocodeTask.readResults. The results come from the "locations" array instead of
 * "candidates".
 */
package com.esri.core.internal.tasks.geocode;

import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geocode.LocatorGeocodeResult;

import java.util.List;

/**
 * Finds places by text (or by a suggestion's magic key) with the locator's find operation.
 */
public class FindTask extends ServiceTask<List<LocatorGeocodeResult>> {
	private static final long serialVersionUID = 1L;

	public FindTask(LocatorRequestParameters params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	@Override
	public List<LocatorGeocodeResult> execute() throws Exception {
		// Uses the geocode reader here, so each found place also gets the response's
		// spatialReference, or null when the answer has none.
		return GeocodeTask.readResults(RestRequestHandler.fetchJsonAuth(serviceURL + "/find",
				actionInput.generateRequestParams(), getServiceCredentials()), "locations");
	}
}
