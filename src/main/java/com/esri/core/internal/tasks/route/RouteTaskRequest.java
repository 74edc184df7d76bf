package com.esri.core.internal.tasks.route;

import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.na.NetworkDescription;
import com.esri.core.tasks.na.RouteResult;

import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * The requests of an online route layer: its description (defaults and network) and "/solve".
 */
public class RouteTaskRequest extends ServiceTask<RouteResult> {
	private static final long serialVersionUID = 1L;

	public RouteTaskRequest(RouteTaskParameters params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	@Override
	public RouteResult execute() throws Exception {
		// execute always solves; the two retrieve methods are called directly.
		return solve();
	}

	/**
	 * The layer's own defaults, as parameters to change and solve with.
	 */
	public RouteTaskParameters retrieveDefaultParameters() throws Exception {
		RouteTaskParameters params = new RouteTaskParameters();
		// The layer's description, fetched with no query, holds its defaults.
		params.readDefaults(fetchJson(serviceURL, null, false));
		return params;
	}

	public NetworkDescription retrieveNetworkDescription() throws Exception {
		return NetworkDescription.fromJson(fetchJson(serviceURL, null, false));
	}

	/**
	 * Sends "/solve" with these parameters; a service error is thrown as EsriServiceException.
	 */
	public RouteResult solve() throws Exception {
		RouteTaskParameters params = (RouteTaskParameters) actionInput;
		// POST is used only when the stops ask for a compressed request. Without stops, the
		// parameters go in the URL.
		JsonParser jp = fetch(serviceURL + "/solve", params.generateRequestParams(), params.getStops() != null
				&& params.getStops().isCompressedRequest());
		try {
			return RouteResult.fromJson(jp);
		} finally {
			// The parser is closed even when reading the result fails.
			jp.close();
		}
	}

	/**
	 * Fetches a JSON answer, in the request body (POST) when asked to, else in the URL.
	 */
	JsonParser fetch(String url, Map<String, String> params, boolean post) throws Exception {
		return post ? RestRequestHandler.postJson(url, params, false, getServiceCredentials()) : RestRequestHandler
				.fetchJsonAuth(url, params, getServiceCredentials());
	}

	JsonNode fetchJson(String url, Map<String, String> params, boolean post) throws Exception {
		JsonParser jp = fetch(url, params, post);
		try {
			// The whole answer is read into a tree before the parser is closed.
			return EsriJsonUtils.readTree(jp);
		} finally {
			jp.close();
		}
	}
}
