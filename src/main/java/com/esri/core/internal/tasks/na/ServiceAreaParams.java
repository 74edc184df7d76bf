/*
 * Adds the service area settings to the inherited network analysis settings and merges both into
 * one request map. readDefaults first fills the shared fields through the parent, then the breaks,
 * travel direction and output polygon type from the layer's JSON. generateRequestParams likewise
 * starts from the parent's map and appends the facilities, the breaks and the polygon and line
 * options. The fields are package-private and reached through plain getters and setters.
 * returnFacilities, a primitive, is the one setting here that is always sent.
 */
package com.esri.core.internal.tasks.na;

import com.esri.core.geometry.Unit;
import com.esri.core.internal.tasks.network.ServiceAreaRequestParams;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.tasks.na.NAFeatures;
import com.esri.core.tasks.na.NAOutputPolygon;
import com.esri.core.tasks.na.NATravelDirection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * The parameters of a service area layer's "/solveServiceArea" request: the facilities, the
 * break values and how the areas are drawn, besides the shared network analysis settings. A
 * setting left null is not sent, so the service's own default applies.
 */
public class ServiceAreaParams extends ServiceAreaRequestParams {
	private static final long serialVersionUID = 1L;
	/**
	 * Sent as the features' JSON under "facilities" when set.
	 */
	NAFeatures facilities;
	/**
	 * Break values joined with commas. readDefaults always replaces this with a non-null array,
	 * which may be empty.
	 */
	Double[] defaultBreaks;
	/**
	 * Source names sent through joinStringArray; null leaves the key out.
	 */
	String[] excludeSourcesFromPolygons;
	Boolean mergeSimilarPolygonRanges;
	NAOutputPolygon outputPolygons;
	Boolean overlapLines;
	Boolean overlapPolygons;
	Boolean splitLinesAtBreaks;
	Boolean splitPolygonsAtBreaks;
	Boolean trimOuterPolygon;
	/**
	 * Used together with trimPolygonDistanceUnits. Each is sent on its own, so setting one does
	 * not set the other.
	 */
	Double trimPolygonDistance;
	Unit.EsriUnit trimPolygonDistanceUnits;
	/**
	 * Primitive, so it defaults to false and is always written to the request.
	 */
	boolean returnFacilities;
	/**
	 * Sent as the Long's decimal text, e.g. 3600000 becomes "3600000".
	 */
	Long timeOfDay;
	NATravelDirection travelDirection;

	public ServiceAreaParams() {
	}

	public NAFeatures getFacilities() {
		return facilities;
	}

	public void setFacilities(NAFeatures facilities) {
		this.facilities = facilities;
	}

	public Double[] getDefaultBreaks() {
		return defaultBreaks;
	}

	public void setDefaultBreaks(Double[] defaultBreaks) {
		this.defaultBreaks = defaultBreaks;
	}

	public String[] getExcludeSourcesFromPolygons() {
		return excludeSourcesFromPolygons;
	}

	public void setExcludeSourcesFromPolygons(String[] excludeSourcesFromPolygons) {
		this.excludeSourcesFromPolygons = excludeSourcesFromPolygons;
	}

	public Boolean getMergeSimilarPolygonRanges() {
		return mergeSimilarPolygonRanges;
	}

	public void setMergeSimilarPolygonRanges(Boolean mergeSimilarPolygonRanges) {
		this.mergeSimilarPolygonRanges = mergeSimilarPolygonRanges;
	}

	public NAOutputPolygon getOutputPolygons() {
		return outputPolygons;
	}

	public void setOutputPolygons(NAOutputPolygon outputPolygons) {
		this.outputPolygons = outputPolygons;
	}

	public Boolean getOverlapLines() {
		return overlapLines;
	}

	public void setOverlapLines(Boolean overlapLines) {
		this.overlapLines = overlapLines;
	}

	public Boolean getOverlapPolygons() {
		return overlapPolygons;
	}

	public void setOverlapPolygons(Boolean overlapPolygons) {
		this.overlapPolygons = overlapPolygons;
	}

	public Boolean getSplitLinesAtBreaks() {
		return splitLinesAtBreaks;
	}

	public void setSplitLinesAtBreaks(Boolean splitLinesAtBreaks) {
		this.splitLinesAtBreaks = splitLinesAtBreaks;
	}

	public Boolean getSplitPolygonsAtBreaks() {
		return splitPolygonsAtBreaks;
	}

	public void setSplitPolygonsAtBreaks(Boolean splitPolygonsAtBreaks) {
		this.splitPolygonsAtBreaks = splitPolygonsAtBreaks;
	}

	public Boolean getTrimOuterPolygon() {
		return trimOuterPolygon;
	}

	public void setTrimOuterPolygon(Boolean trimOuterPolygon) {
		this.trimOuterPolygon = trimOuterPolygon;
	}

	public Double getTrimPolygonDistance() {
		return trimPolygonDistance;
	}

	public void setTrimPolygonDistance(Double trimPolygonDistance) {
		this.trimPolygonDistance = trimPolygonDistance;
	}

	public Unit.EsriUnit getTrimPolygonDistanceUnits() {
		return trimPolygonDistanceUnits;
	}

	public void setTrimPolygonDistanceUnits(Unit.EsriUnit trimPolygonDistanceUnits) {
		this.trimPolygonDistanceUnits = trimPolygonDistanceUnits;
	}

	public boolean isReturnFacilities() {
		return returnFacilities;
	}

	public void setReturnFacilities(boolean returnFacilities) {
		this.returnFacilities = returnFacilities;
	}

	public Long getTimeOfDay() {
		return timeOfDay;
	}

	public void setTimeOfDay(Long timeOfDay) {
		this.timeOfDay = timeOfDay;
	}

	public NATravelDirection getTravelDirection() {
		return travelDirection;
	}

	public void setTravelDirection(NATravelDirection travelDirection) {
		this.travelDirection = travelDirection;
	}

	/**
	 * Takes the shared defaults and the layer's "defaultBreaks", "travelDirection" and
	 * "outputPolygons".
	 */
	@Override
	public void readDefaults(JsonNode layer) {
		// The parent fills the shared fields first. This method then only overwrites
		// defaultBreaks, travelDirection and outputPolygons.
		super.readDefaults(layer);
		List<Double> breaks = new ArrayList<Double>();
		// path gives a missing node for an absent key, and iterating it yields nothing. So a layer
		// without "defaultBreaks" leaves an empty array, not null, and the key is still sent.
		for (JsonNode value : layer.path("defaultBreaks")) {
			// Jackson's asDouble converts numbers and numeric text; other values give 0.0.
			breaks.add(value.asDouble());
		}
		defaultBreaks = breaks.toArray(new Double[breaks.size()]);
		// getTextValue is null when the field is absent or not text, and that null is passed on to
		// fromString.
		travelDirection = NATravelDirection.fromString(layer.path("travelDirection").getTextValue());
		outputPolygons = NAOutputPolygon.fromString(layer.path("outputPolygons").getTextValue());
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		// Starts from the parent's map so the shared settings keep their order and the service
		// area keys follow them. A key written here replaces a parent key of the same name.
		Map<String, String> map = super.generateRequestParams();
		if (facilities != null) {
			map.put("facilities", facilities.toJson());
		}
		// Only null is skipped. An empty array from readDefaults is still joined and sent.
		if (defaultBreaks != null) {
			map.put("defaultBreaks", EsriJsonUtils.join(defaultBreaks, ","));
		}
		if (excludeSourcesFromPolygons != null) {
			map.put("excludeSourcesFromPolygons", EsriJsonUtils.joinStringArray(excludeSourcesFromPolygons));
		}
		// put skips null, so each unset option below is left to the service's default.
		put(map, "mergeSimilarPolygonRanges", mergeSimilarPolygonRanges);
		put(map, "outputPolygons", outputPolygons);
		put(map, "overlapLines", overlapLines);
		put(map, "overlapPolygons", overlapPolygons);
		put(map, "splitLinesAtBreaks", splitLinesAtBreaks);
		put(map, "splitPolygonsAtBreaks", splitPolygonsAtBreaks);
		put(map, "trimOuterPolygon", trimOuterPolygon);
		put(map, "trimPolygonDistance", trimPolygonDistance);
		put(map, "trimPolygonDistanceUnits", trimPolygonDistanceUnits);
		// Always "true" or "false", since the primitive has no unset state.
		map.put("returnFacilities", Boolean.toString(returnFacilities));
		put(map, "timeOfDay", timeOfDay);
		put(map, "travelDirection", travelDirection);
		return map;
	}
}
