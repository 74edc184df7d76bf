/*
 * Builds the geocode and find request from typed fields instead of the parent's ready-made
 * parameters map. The map is filled in order: query fields first, then the joined output fields,
 * the search extent and the output spatial reference. A field that is null or empty adds nothing,
 * so the map may hold only the query fields.
 */
package com.esri.core.internal.tasks.locator;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.geocode.LocatorRequestParameters;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Geocode and find parameters: the address or query fields plus the output fields, the search
 * extent and the spatial references, written into the request by generateRequestParams.
 */
public class LocatorInternalParams extends LocatorRequestParameters {
	private static final long serialVersionUID = 1L;

	public Map<String, String> queryParams;

	public List<String> outFields;

	public Envelope searchExtent;

	public SpatialReference inSR;

	public SpatialReference outSR;

	@Override
	public boolean validate() {
		// Only queryParams is required; the inherited parameters map plays no part in this class.
		return queryParams != null;
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		Map<String, String> params = new LinkedHashMap<String, String>();
		// Copied first, so a query field named like a key written below is replaced by that later
		// value.
		if (queryParams != null)
			params.putAll(queryParams);
		// Joins the names with commas, e.g. ["Addr", "City"] becomes "Addr,City". An empty list
		// sends no "outFields".
		if (outFields != null && !outFields.isEmpty()) {
			StringBuilder fields = new StringBuilder();
			for (String field : outFields) {
				if (fields.length() > 0)
					fields.append(',');
				fields.append(field);
			}
			params.put("outFields", fields.toString());
		}
		// The extent is written in inSR, which is separate from the outSR asked for in the answer.
		if (searchExtent != null && !searchExtent.isEmpty())
			params.put("searchExtent", GeometryEngine.geometryToJson(inSR, searchExtent));
		if (outSR != null)
			params.put("outSR", outSR.toJson());
		return params;
	}
}
