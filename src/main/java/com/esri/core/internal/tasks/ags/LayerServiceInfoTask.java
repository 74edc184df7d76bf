/*
 * Fetches a layer's metadata as JSON, parses it into a LayerServiceInfo and sets the service URL
 * on the result. When a DynamicLayerParams is given, its parameters go with the request; otherwise
 * none are sent. Those parameters are the format, the layer JSON and the advanced-symbols flag.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import java.util.Map;

import org.codehaus.jackson.JsonParser;

/*
 * Get the LayerServiceInfo object from the given URL
 */
public class LayerServiceInfoTask extends ServiceTask<LayerServiceInfo> {
	private static final long serialVersionUID = 1L;

	public LayerServiceInfoTask(String serviceURL,
			UserCredentials serviceCredentials,
			TaskListener<LayerServiceInfo> listener) {
		super(null, serviceURL, serviceCredentials, listener);
	}

	public LayerServiceInfoTask(String serviceURL,
			UserCredentials serviceCredentials) {
		super(null, serviceURL, serviceCredentials);
	}

	public LayerServiceInfoTask(DynamicLayerParams actionInput,
			String serviceURL, UserCredentials serviceCredentials) {
		super(actionInput, serviceURL, serviceCredentials);

	}

	public LayerServiceInfo fetchLayerServiceInfo() throws Exception {
		// The constructors without DynamicLayerParams leave actionInput null, which sends the
		// request with null parameters.
		Map<String, String> requestParams = actionInput != null ? actionInput
				.generateRequestParams() : null;
		JsonParser jsonParser = RestRequestHandler.fetchJsonAuth(serviceURL,
				requestParams, getServiceCredentials());
		LayerServiceInfo serviceInfo = LayerServiceInfo
				.fromJson(jsonParser);
		// The parser is closed once fromJson has read the response, before the URL is set on the
		// result.
		jsonParser.close();
		// Records the request URL on the returned object.
		serviceInfo.setURL(serviceURL);
		return serviceInfo;
	}

	@Override
	public LayerServiceInfo execute() throws Exception {
		return fetchLayerServiceInfo();
	}

}
