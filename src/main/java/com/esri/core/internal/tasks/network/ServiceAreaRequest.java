/*
 * Runs two requests against a service area layer URL. requestDefaultParameters reads the layer's
 * JSON description into a new ServiceAreaParams. execute sends the input's parameters to
 * "/solveServiceArea" and parses the answer into a ServiceAreaResult. Both close the parser in a
 * finally block, so the response is released even when parsing throws.
 */
package com.esri.core.internal.tasks.network;

import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.na.ServiceAreaParams;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.na.ServiceAreaResult;

import org.codehaus.jackson.JsonParser;

/**
 * The requests of an online service area layer: its defaults and "/solveServiceArea".
 */
public class ServiceAreaRequest extends ServiceTask<ServiceAreaResult> {
	private static final long serialVersionUID = 1L;

	public ServiceAreaRequest(ServiceAreaRequestParams params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	public ServiceAreaRequestParams requestDefaultParameters() throws Exception {
		ServiceAreaParams params = new ServiceAreaParams();
		// Sends no parameters and fetches the layer resource itself, whose description holds the
		// defaults.
		JsonParser jp = RestRequestHandler.fetchJsonAuth(serviceURL, null, getServiceCredentials());
		try {
			// Reads the whole answer into a tree so readDefaults can look up keys in any order.
			params.readDefaults(EsriJsonUtils.readTree(jp));
		} finally {
			jp.close();
		}
		return params;
	}

	/**
	 * Sends "/solveServiceArea"; a service error is thrown as EsriServiceException.
	 */
	@Override
	public ServiceAreaResult execute() throws Exception {
		// The map comes from the input handed to the constructor, not from
		// requestDefaultParameters. Defaults only count if that input was filled with them.
		JsonParser jp = RestRequestHandler.fetchJsonAuth(serviceURL + "/solveServiceArea",
				actionInput.generateRequestParams(), getServiceCredentials());
		try {
			return ServiceAreaResult.fromJson(jp);
		} finally {
			jp.close();
		}
	}
}
