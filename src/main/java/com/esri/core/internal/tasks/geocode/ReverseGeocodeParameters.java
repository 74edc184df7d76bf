package com.esri.core.internal.tasks.geocode;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskInput;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Input of a reverse geocode: the point, the search distance in meters and the spatial
 * references of the point and of the answer.
 */
public class ReverseGeocodeParameters extends TaskInput {
	private static final long serialVersionUID = 1L;

	public Point point;

	public double distance;

	public SpatialReference inSpatialReference;

	public SpatialReference outSpatialReference;

	@Override
	public boolean validate() {
		// An empty point has no location to search from, so it is rejected as well as null.
		return point != null && !point.isEmpty();
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("location", GeometryEngine.geometryToJson(inSpatialReference, point));
		// A distance of zero or less is left out, so the service's own search distance applies.
		// For example, 100 is sent as "100.0".
		if (distance > 0)
			params.put("distance", String.valueOf(distance));
		// When outSpatialReference is null, no outSR is sent and the answer comes in the service's
		// default reference.
		if (outSpatialReference != null)
			params.put("outSR", outSpatialReference.toJson());
		return params;
	}
}
