/*
 * Builds route solve results in two ways: from a native solver result handle, or from a streamed
 * JSON response. The native constructor reads the envelope, polyline, directions, conditions and
 * cost totals from the handle. It assembles one Route whose graphic carries a summary attribute
 * map, takes any requested stops and barriers from the parameters, then releases the handle.
 * fromJson collects per-route direction summaries and route geometries separately and joins them
 * by route id once the whole object has been read.
 */
package com.esri.core.tasks.na;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * RouteResult represents the result of a route solve operation.
 */
public class RouteResult extends NAResult {
	
	private List<Route> routes = new ArrayList<Route>();
	private FeatureSet stops = null;
	
	/**
	 * We are not to be instantiated from an API client.
	 */
	RouteResult() {
	}

	/**
	 * Adds exactly one Route per call. If any return-stops or return-barriers flag is set, params
	 * must be a LocalRouteParameters, because the clone methods are reached through that cast.
	 */
	RouteResult(long ptr, RouteParameters params) {
		Route route = new Route();
		// LinkedHashMap keeps the summary attributes in insertion order: cost totals, violation,
		// wait, start time, end time.
		Map<String, Object> summaryMap = new LinkedHashMap<String, Object>();

		byte[] rawEnvelope = getEnvelope(ptr);
		Geometry envelope = GeometryEngine.geometryFromEsriShape(rawEnvelope,
				Geometry.Type.ENVELOPE);

		byte[] rawGeom = getRoute(ptr);
		Geometry geom = GeometryEngine.geometryFromEsriShape(rawGeom,
				Geometry.Type.POLYLINE);

		RouteDirection[] directions = getDirections(ptr);

		// Store engine conditions (warnings) in messages as well, if any
		SolveCondition[] conditions = getConditions(ptr);
		if (conditions != null && conditions.length > 0) {
			// Messages are replaced only when the engine reports at least one condition; otherwise
			// any existing messages stay. Null conditions and null message arrays are skipped.
			messages = new ArrayList<NAMessage>();

			for (SolveCondition condition : conditions) {
				if (condition != null) {
					String[] msgs = condition
							.getMessagesForCondition(params);
					if (msgs != null) {
						for (String msg : msgs) {
							messages.add(new NAMessage(50, msg));
						}
					}
				}
			}
		}

		// The impedance name is appended after the accumulate names, so accumulate [Miles] with
		// impedance Minutes requests [Miles, Minutes].
		List<String> costAttrNames = new ArrayList<String>(
				Arrays.asList(params
						.getAccumulateAttributeNames()));
		costAttrNames.add(params
				.getImpedanceAttributeName());
		String[] accAttrNames = costAttrNames
				.toArray(new String[costAttrNames.size()]);
		double[] rscCosts = getTotalCosts(ptr, accAttrNames);

		// Costs are matched to names by position, giving Total_Miles and Total_Minutes in that
		// example. The loop follows the returned array's length, which must not exceed the number
		// of names.
		for (int i = 0; i < rscCosts.length; i++) {
			summaryMap.put("Total_" + accAttrNames[i], rscCosts[i]);
		}

		double totalViolationTime = getTotalViolation(ptr);
		double totalWaitTime = getTotalWait(ptr);

		// Violation and wait keys take the impedance name as a suffix, e.g. TotalViolation_Minutes
		// and TotalWait_Minutes.
		summaryMap.put("TotalViolation_"
				+ params.getImpedanceAttributeName(),
				totalViolationTime);
		summaryMap.put("TotalWait_"
				+ params.getImpedanceAttributeName(),
				totalWaitTime);

		route.totalWaitTime = totalWaitTime;
		route.totalViolationTime = totalViolationTime;

		// Start time of the route
		summaryMap.put("StartTime", getLocalStartTime(ptr));

		// End time of the route
		summaryMap.put("EndTime", getLocalEndTime(ptr));

		// drive time for route = sum of the direction minutes
		double totalRouteTime = 0;

		// total length of route
		double totalRouteLength = 0;
		// Drive time and length are summed from the directions rather than read as totals;
		// directions of 5 and 7.5 minutes give a drive time of 12.5.
		for (RouteDirection rd : directions) {
			totalRouteTime += rd.getMinutes();
			totalRouteLength += rd.getLength();
		}

		route.totalLength = totalRouteLength;
		route.totalDriveTime = totalRouteTime;

		route.envelope = (Envelope) envelope;

		// With a 12.5 drive time and a wait of 2, the total is 14.5 plus whatever totalStopTime
		// holds.
		route.totalTime = route.totalDriveTime + route.totalStopTime
				+ route.totalWaitTime;

		// The summary map becomes the route graphic's attributes, so these keys are what a caller
		// reads from the route feature.
		route.route = new Graphic(geom, null, summaryMap);
		route.routingDirections = Arrays.asList(directions);

		// Stops and barriers come from the parameters' clone methods, not from the native result,
		// and take the parameters' output spatial reference. A null clone leaves that field unset.
		if (params.isReturnStops()) {
			FeatureSet fsStops = new FeatureSet();
			Graphic[] stops = ((LocalRouteParameters) params).cloneStops();
			if (stops != null) {
				fsStops.setGraphics(stops);
				fsStops.setSpatialReference(params.getOutSpatialReference());
				this.stops = fsStops;
			}
		}

		if (params.isReturnPointBarriers()) {
			FeatureSet fsPointBarriers = new FeatureSet();
			Graphic[] stops = ((LocalRouteParameters) params)
					.clonePointBarriers();
			if (stops != null) {
				fsPointBarriers.setGraphics(stops);
				fsPointBarriers.setSpatialReference(params
						.getOutSpatialReference());
				this.pointBarriers = fsPointBarriers;
			}
		}

		if (params.isReturnPolylineBarriers()) {
			FeatureSet fsPolylineBarriers = new FeatureSet();
			Graphic[] stops = ((LocalRouteParameters) params)
					.clonePolylineBarriers();
			if (stops != null) {
				fsPolylineBarriers.setGraphics(stops);
				fsPolylineBarriers.setSpatialReference(params
						.getOutSpatialReference());
				this.polylineBarriers = fsPolylineBarriers;
			}
		}

		if (params.isReturnPolygonBarriers()) {
			FeatureSet fsPolygonBarriers = new FeatureSet();
			Graphic[] stops = ((LocalRouteParameters) params)
					.clonePolygonBarriers();
			if (stops != null) {
				fsPolygonBarriers.setGraphics(stops);
				fsPolygonBarriers.setSpatialReference(params
						.getOutSpatialReference());
				this.polygonBarriers = fsPolygonBarriers;
			}
		}

		routes.add(route);

		// Runs only after every read from the handle, so all data is already held in Java objects
		// when the native result is released.
		dispose(ptr);
	}

	private native void dispose(long ptr);

	private native byte[] getEnvelope(long ptr);

	private native byte[] getRoute(long ptr);

	private native double getTotalViolation(long ptr);

	private native double getTotalWait(long ptr);

	private native double[] getTotalCosts(long ptr, String[] resourceAttrNames);

	private native long getLocalStartTime(long ptr);

	private native long getLocalEndTime(long ptr);

	private native RouteDirection[] getDirections(long ptr);

	private native SolveCondition[] getConditions(long ptr);

	/**
	 * Return a list of routes. Each route holds a route path and its associated
	 * directions.
	 * 
	 * @return List of {@link com.esri.core.tasks.na.Route} objects.
	 */
	public List<Route> getRoutes() {
		// A new list is returned, so callers cannot add or remove routes in this result; the Route
		// objects themselves are shared.
		List<Route> returnList = new ArrayList<Route>(routes);
		return returnList;
	}

	/**
	 * Return the FeatureSet containing the stops.
	 * 
	 * @return A copied {@link com.esri.core.map.FeatureSet}. Could be
	 *         {@code null} if no stops were set.
	 */
	public FeatureSet getStops() {
		// Builds a new FeatureSet on each call from the stored stops' graphics and spatial
		// reference; returns null when no stops are held.
		FeatureSet returnStops = null;

		if (stops != null) {
			returnStops = new FeatureSet();
			returnStops.setGraphics(stops.getGraphics());
			returnStops.setSpatialReference(stops.getSpatialReference());
		}

		return returnStops;
	}

	/**
	 * Returns null unless the parser is at an object start. Each pass reads a field name, then
	 * advances onto its value. Each branch must consume that value fully so the next pass lands on
	 * the following field name.
	 */
	public static RouteResult fromJson(JsonParser jp) throws Exception {
		if (!EsriJsonUtils.atStartObject(jp))
			return null;

		RouteResult result = new RouteResult();

		String fieldName;
		HashMap<Integer, Route> routeMap = new HashMap<Integer, Route>();
		ArrayList<Graphic> routeGraphics = new ArrayList<Graphic>();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			fieldName = jp.getCurrentName();
			jp.nextToken();

			if ("directions".equals(fieldName)) {
				// directions element gives route id, directions and summary
				// info.
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					// Each array element describes one route. A routeId repeated in a later
					// element replaces the earlier Route in the map.
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						Route route = new Route();
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							fieldName = jp.getCurrentName();
							jp.nextToken();

							if ("routeId".equals(fieldName)) {
								route.routeID = jp.getIntValue();
							} else if ("routeName".equals(fieldName)) {
								route.routeName = jp.getText();
							} else if ("summary".equals(fieldName)) {
								if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
									while (jp.nextToken() != JsonToken.END_OBJECT) {
										fieldName = jp.getCurrentName();
										jp.nextToken();

										if ("totalLength".equals(fieldName)) {
											route.totalLength = jp
													.getDoubleValue();
										} else if ("totalTime"
												.equals(fieldName)) {
											route.totalTime = jp
													.getDoubleValue();
										} else if ("totalDriveTime"
												.equals(fieldName)) {
											route.totalDriveTime = jp
													.getDoubleValue();
										} else if ("envelope"
												.equals(fieldName)
												&& jp.getCurrentToken() == JsonToken.START_OBJECT) {
											// Start parsing envelope
											route.envelope = (Envelope) GeometryEngine
													.jsonToGeometry(jp)
													.getGeometry();
										}
									}
								}
							} else if ("features".equals(fieldName)
									&& jp.getCurrentToken() == JsonToken.START_ARRAY) {
								while (jp.nextToken() != JsonToken.END_ARRAY) {
									route.routingDirections.add(RouteDirection
											.fromJson(jp));
								}
							}
						}

						routeMap.put(route.routeID, route);
					}
				}
			} else if ("routes".equals(fieldName)) {
				// routes element gives the actual features {route geometry, id}
				FeatureSet routePolylineFS = FeatureSet.fromJson(jp, false, -1);
				for (Graphic g : routePolylineFS.getGraphics()) {
					routeGraphics.add(g);
				}
			} else if ("stops".equals(fieldName)) {
				result.stops = FeatureSet.fromJson(jp, false, -1);
			} else if ("barriers".equals(fieldName)) {
				result.pointBarriers = FeatureSet.fromJson(jp, false, -1);
			} else if ("polylineBarriers".equals(fieldName)) {
				result.polylineBarriers = FeatureSet.fromJson(jp, false, -1);
			} else if ("polygonBarriers".equals(fieldName)) {
				result.polygonBarriers = FeatureSet.fromJson(jp, false, -1);
			} else if ("messages".equals(fieldName)) {
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					result.messages = new ArrayList<NAMessage>();
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						result.messages.add(NAMessage.fromJson(jp));
					}
				}
			} else {
				// Unknown fields, including nested objects or arrays, are skipped whole.
				jp.skipChildren();
			}
		}

		// Associate the route attributes with the actual Route graphic.
		if (!routeMap.isEmpty()) {
			for (Graphic g : routeGraphics) {
				int routeId = (Integer) g.getAttributeValue("ObjectID");
				Route associatedRoute = routeMap.get(routeId);
				associatedRoute.route = g;
			}

			// Add routes that are associated with directions
			// Some of them may not have associated route graphic
			result.routes.addAll(routeMap.values());
		} else {
			// Without directions, every route graphic becomes its own Route with no summary or
			// directions.
			for (Graphic g : routeGraphics) {
				Route route = new Route();
				route.route = g;
				result.routes.add(route);
			}
		}

		return result;
	}

	@Override
	public int hashCode() {
		// Only routes and stops are hashed, the same fields equals compares.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((routes == null) ? 0 : routes.hashCode());
		result = prime * result + ((stops == null) ? 0 : stops.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RouteResult other = (RouteResult) obj;
		// Messages and barriers are not compared, so results with equal routes and stops are
		// equal.
		if (routes == null) {
			if (other.routes != null)
				return false;
		} else if (!routes.equals(other.routes))
			return false;
		if (stops == null) {
			if (other.stops != null)
				return false;
		} else if (!stops.equals(other.stops))
			return false;
		return true;
	}

	@Override
	public String toString() {

		// Shows at most the first three routes; with five routes, only the first three appear.
		return "RouteResult [routes="
				+ (routes != null ? routes.subList(0, Math.min(
						routes.size(), 3)) : null) + ", stops=" + stops + "]";
	}

	/*
	 * Passes the time and distance units and their conversion factors on to
	 * every route in the result set.
	 */
	void updateConvenience(String time, String distance, double min, double mile,
			double km) {
		// Applies only to routes already held, so it must be called after the routes are filled
		// in.
		for (Route r : routes) {
			r.updateConvenience(time, distance, min, mile, km);
		}
	}
}
