package com.esri.core.internal.tasks.geocode;

import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geocode.BatchGeocodeResult;

/**
 * Geocodes many addresses in one request with the locator's geocodeAddresses operation; the
 * records are posted, as they can be long.
 */
public class BatchGeocodeTask extends ServiceTask<BatchGeocodeResult> {
	private static final long serialVersionUID = 1L;

	public BatchGeocodeTask(BatchGeocodeParameters params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	@Override
	public BatchGeocodeResult execute() throws Exception {
		// The whole response goes to BatchGeocodeResult.fromJson, so the response layout is
		// handled there and this task reads none of it itself.
		return BatchGeocodeResult.fromJson(RestRequestHandler.postJson(serviceURL + "/geocodeAddresses",
				actionInput.generateRequestParams(), false, getServiceCredentials()));
	}
}
