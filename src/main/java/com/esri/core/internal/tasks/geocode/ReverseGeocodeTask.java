/*
 * Sends the point input to the locator's "/reverseGeocode" operation and parses the single JSON
 * answer into one reverse geocode result. The input's generateRequestParams adds "distance" only
 * when it is above 0, and "outSR" only when it is set.
 */
package com.esri.core.internal.tasks.geocode;

import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geocode.LocatorReverseGeocodeResult;

/**
 * Finds the address nearest to a point with the locator's reverseGeocode operation.
 */
public class ReverseGeocodeTask extends ServiceTask<LocatorReverseGeocodeResult> {
	private static final long serialVersionUID = 1L;

	public ReverseGeocodeTask(ReverseGeocodeParameters params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	@Override
	public LocatorReverseGeocodeResult execute() throws Exception {
		return LocatorReverseGeocodeResult.fromJson(RestRequestHandler.fetchJsonAuth(serviceURL
				+ "/reverseGeocode", actionInput.generateRequestParams(), getServiceCredentials()));
	}
}
