package com.esri.core.tasks.na;

import com.esri.core.internal.tasks.route.RouteTaskParameters;

/**
 * The parameters of an online route solve, kept in the route layer's request parameters.
 */
public class OnlineRouteParameters extends NAParameters implements RouteParameters {

	/**
	 * Starts from empty parameters; OnlineRouteTask gives it the layer's defaults instead.
	 */
	public OnlineRouteParameters() {
		// Sets _params before any inherited accessor can run.
		_params = new RouteTaskParameters();
	}

	RouteTaskParameters getParams() {
		// The constructor sets _params to a route parameters object. Assigning any other kind
		// makes this cast throw ClassCastException.
		return (RouteTaskParameters) _params;
	}

	public NAFeatures getStops() {
		return getParams().getStops();
	}

	public void setStops(NAFeatures stops) {
		getParams().setStops(stops);
	}

	public void setReturnDirections(boolean returnDirections) {
		getParams().setReturnDirections(returnDirections);
	}

	public DirectionsLengthUnit getDirectionsLengthUnit() {
		return getParams().getDirectionsLengthUnit();
	}

	public boolean isReturnStops() {
		return getParams().isReturnStops();
	}

	public void setReturnStops(boolean returnStops) {
		getParams().setReturnStops(returnStops);
	}

	public void setReturnRoutes(boolean returnRoutes) {
		getParams().setReturnRoutes(returnRoutes);
	}

	public void setDirectionsTimeAttributeName(String timeAttribute) {
		getParams().setDirectionsTimeAttributeName(timeAttribute);
	}
}
