package com.esri.core.internal.tasks.route;

import com.esri.core.tasks.na.NAFeatures;

import java.util.Map;

/**
 * The parameters of a route layer's "/solve" request: the shared network analysis settings plus
 * the stops and which outputs to return.
 */
public class RouteTaskParameters extends com.esri.core.internal.tasks.network.RouteTaskParameters {
	private static final long serialVersionUID = 1L;

	NAFeatures stops;
	/**
	 * Routes are returned unless this is turned off; stops are returned only when asked for.
	 */
	boolean returnRoutes = true;
	boolean returnStops;

	public RouteTaskParameters() {
	}

	public NAFeatures getStops() {
		return stops;
	}

	public void setStops(NAFeatures stops) {
		this.stops = stops;
	}

	public boolean isReturnRoutes() {
		return returnRoutes;
	}

	public void setReturnRoutes(boolean returnRoutes) {
		this.returnRoutes = returnRoutes;
	}

	public boolean isReturnStops() {
		return returnStops;
	}

	public void setReturnStops(boolean returnStops) {
		this.returnStops = returnStops;
	}

	/**
	 * Valid with at least one stop given.
	 */
	@Override
	public boolean validate() {
		return stops != null;
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		// Starts from the shared network settings, then adds this request's own.
		Map<String, String> map = super.generateRequestParams();
		if (stops != null) {
			map.put("stops", stops.toJson());
		}
		// Both flags are always sent, as "true" or "false", so the service's own defaults for them
		// never apply.
		map.put("returnRoutes", Boolean.toString(returnRoutes));
		map.put("returnStops", Boolean.toString(returnStops));
		return map;
	}
}
