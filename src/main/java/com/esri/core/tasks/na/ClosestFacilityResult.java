package com.esri.core.tasks.na;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.FeatureSet;

import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * The result of a closest facility solve: a route from each incident to each facility found
 * (named "incident - facility"), and the facilities when asked for.
 */
public class ClosestFacilityResult extends NAResult {
	/**
	 * The routes, directions, messages and barriers, read as a route solve's are.
	 */
	private RouteResult routeResult;

	private FeatureSet facilities;

	ClosestFacilityResult() {
	}

	/**
	 * Returns a new list each call; the Route objects are shared.
	 */
	public List<Route> getRoutes() {
		// Throws NullPointerException unless the result was read by fromJson.
		return routeResult.getRoutes();
	}

	public FeatureSet getFacilities() {
		return facilities;
	}

	/**
	 * Reads the "/solveClosestFacility" answer: "routes", "directions", "messages", the barriers
	 * and "facilities".
	 */
	static ClosestFacilityResult fromJson(JsonParser jp) throws Exception {
		JsonNode root = EsriJsonUtils.readTree(jp);
		ClosestFacilityResult result = new ClosestFacilityResult();
		// The answer is read into a tree once. A new parser over that tree gives the route part
		// and the facilities from the same data.
		result.routeResult = RouteResult.fromJson(root.traverse());
		// These fields point to the same lists as the route result.
		result.messages = result.routeResult.messages;
		result.pointBarriers = result.routeResult.pointBarriers;
		result.polylineBarriers = result.routeResult.polylineBarriers;
		result.polygonBarriers = result.routeResult.polygonBarriers;
		if (root.has("facilities")) {
			result.facilities = FeatureSet.fromJson(root.get("facilities").traverse());
		}
		return result;
	}

	/**
	 * Sets the routes' time and length totals; see Route.updateConvenience.
	 */
	void updateConvenience(String time, String distance, double min, double mile, double km) {
		routeResult.updateConvenience(time, distance, min, mile, km);
	}

	@Override
	public String toString() {
		return "ClosestFacilityResult [routes=" + routeResult + ", facilities=" + facilities + "]";
	}
}
