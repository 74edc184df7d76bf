package com.esri.core.tasks.na;

import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.util.EsriJsonUtils;

import java.util.Map;

import org.codehaus.jackson.JsonParser;

/**
 * Finds the facilities nearest to incidents along a network, through an online closest facility
 * layer's "/solveClosestFacility" operation.
 */
public class ClosestFacilityTask {
	private final String url;

	private NetworkDescription description;

	/**
	 * @param url the closest facility layer URL (".../NAServer/&lt;layer name&gt;").
	 */
	public ClosestFacilityTask(String url) {
		this.url = url;
	}

	/**
	 * Solves on the calling thread. The layer's network is read once, so that the time and length
	 * attributes are accumulated and the routes report their minutes and kilometres. A service
	 * error is thrown as EsriServiceException.
	 */
	public ClosestFacilityResult solve(ClosestFacilityParameters params) throws Exception {
		// The layer's network description is read on the first solve and reused for later ones.
		if (description == null) {
			JsonParser jp = RestRequestHandler.fetchJson(url, null);
			try {
				description = NetworkDescription.fromJson(EsriJsonUtils.readTree(jp));
			} finally {
				jp.close();
			}
		}
		// augmentAttributes fills these arrays. The names are the impedance, time and length
		// attributes. The multipliers stay 1.0 when it sets none.
		String[] outputAttributeNames = new String[3];
		double[] outputMultipliers = new double[] { 1.0, 1.0, 1.0 };
		String[] accumAttributes = LocalRouteTask.augmentAttributes(description, params.getImpedanceAttributeName(),
				params.getAccumulateAttributeNames(), outputAttributeNames, outputMultipliers);
		// The parameters are changed in place, so a later solve with the same object starts from
		// these names.
		if (outputAttributeNames[0] != null) {
			params.setImpedanceAttributeName(outputAttributeNames[0]);
			params.setAccumulateAttributeNames(accumAttributes);
		}

		Map<String, String> request = params.generateRequestParams();
		String solveUrl = url + "/solveClosestFacility";
		// Compressed incidents or facilities are sent by POST; otherwise the request is a GET.
		JsonParser jp = params.isCompressedRequest() ? RestRequestHandler.postJson(solveUrl, request, false, null)
				: RestRequestHandler.fetchJson(solveUrl, request);
		ClosestFacilityResult result;
		try {
			result = ClosestFacilityResult.fromJson(jp);
		} finally {
			jp.close();
		}
		// Indexes 1 and 2 name the time and length attributes. The multipliers give minutes, miles
		// and kilometres.
		result.updateConvenience(outputAttributeNames[1], outputAttributeNames[2], outputMultipliers[0],
				outputMultipliers[1], outputMultipliers[2]);
		return result;
	}
}
