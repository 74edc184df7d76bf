package com.esri.core.tasks.identify;

import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.util.EsriJsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Identifies the features of a map service's layers at a geometry, through the service's
 * "/identify" operation.
 */
public class IdentifyTask {
	private final String url;

	/**
	 * @param url the map service URL, ending in "MapServer".
	 */
	public IdentifyTask(String url) {
		this.url = url;
	}

	/**
	 * Runs the identify on the calling thread; the results come in the service's order, one per
	 * feature found. A service error is thrown as EsriServiceException.
	 */
	public IdentifyResult[] execute(IdentifyParameters params) throws Exception {
		List<IdentifyResult> results = new ArrayList<IdentifyResult>();
		// The parameters go in a GET request.
		JsonParser jp = RestRequestHandler.fetchJson(url + "/identify", params.generateRequestParams());
		try {
			// An answer that is not an object gives an empty array.
			if (EsriJsonUtils.atStartObject(jp)) {
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String name = jp.getCurrentName();
					jp.nextToken();
					if ("results".equals(name) && jp.getCurrentToken() == JsonToken.START_ARRAY) {
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							// Each element is read by IdentifyResult.fromJson, which stops at that
							// element's end object.
							results.add(IdentifyResult.fromJson(jp));
						}
					} else {
						jp.skipChildren();
					}
				}
			}
		} finally {
			// The parser is closed even when reading throws.
			jp.close();
		}
		return results.toArray(new IdentifyResult[results.size()]);
	}
}
