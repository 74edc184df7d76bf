/*
 * Sends the address fields to "/findAddressCandidates" and turns the JSON answer into geocode
 * results. The static reader is also used by the find request, which differs only in the array
 * name it passes. The reader walks the top-level object once, token by token. So
 * "spatialReference" may come before or after the list, and it is attached to every result only
 * after the walk ends.
 */
package com.esri.core.internal.tasks.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.locator.LocatorInternalParams;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geocode.LocatorGeocodeResult;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Geocodes the address fields with the locator's findAddressCandidates operation.
 */
public class GeocodeTask extends ServiceTask<List<LocatorGeocodeResult>> {
	private static final long serialVersionUID = 1L;

	public GeocodeTask(LocatorInternalParams params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	@Override
	public List<LocatorGeocodeResult> execute() throws Exception {
		JsonParser jp = RestRequestHandler.fetchJsonAuth(serviceURL + "/findAddressCandidates",
				actionInput.generateRequestParams(), getServiceCredentials());
		return readResults(jp, "candidates");
	}

	/**
	 * Reads the results listed under listName; the response's spatialReference is given to each
	 * of them.
	 */
	static List<LocatorGeocodeResult> readResults(JsonParser jp, String listName) throws Exception {
		if (!EsriJsonUtils.atStartObject(jp))
			throw new EsriServiceException("This response cannot be parsed.");
		List<LocatorGeocodeResult> results = new ArrayList<LocatorGeocodeResult>();
		SpatialReference sr = null;
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			// Moves from the field name onto its value, so the checks below and skipChildren act
			// on the value's first token.
			jp.nextToken();
			if ("spatialReference".equals(name)) {
				sr = SpatialReference.fromJson(jp);
			} else if (listName.equals(name) && jp.getCurrentToken() == JsonToken.START_ARRAY) {
				// Each array element is read as one result. A field with the right name that is
				// not an array falls through to skipChildren like any other field.
				while (jp.nextToken() != JsonToken.END_ARRAY)
					results.add(LocatorGeocodeResult.fromJson(jp));
			} else {
				// Skips the whole value of an unrelated field, nested objects and arrays included,
				// so the loop stays on the top level.
				jp.skipChildren();
			}
		}
		// Done after the loop because the spatial reference can follow the list. With no
		// "spatialReference" field, every result gets null.
		for (LocatorGeocodeResult result : results)
			result.setSpatialreference(sr);
		return results;
	}
}
