/*
 * Holds the settings shared by network analysis solves and turns them into an ordered string map
 * through generateRequestParams. readDefaults can fill them beforehand from a layer's JSON
 * description. Several layer keys differ from the request keys: "impedance" is read but
 * "impedanceAttributeName" is sent, and "outputLineType" becomes "outputLines". ServiceAreaParams
 * calls this class's readDefaults and generateRequestParams first, then adds its own keys through
 * the protected put helper.
 */
package com.esri.core.internal.tasks.network;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.internal.tasks.TaskInput;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.tasks.na.AttributeParameterValue;
import com.esri.core.tasks.na.DirectionsLengthUnit;
import com.esri.core.tasks.na.DirectionsOutputType;
import com.esri.core.tasks.na.NAFeatures;
import com.esri.core.tasks.na.NAOutputLine;
import com.esri.core.tasks.na.UTurnRestriction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * The settings every network analysis solve shares (costs, restrictions, barriers, output and
 * directions); route, closest facility and service area requests build on it. A setting left null
 * is not sent, so the service's own default applies.
 */
public class RouteTaskParameters extends TaskInput {
	private static final long serialVersionUID = 1L;

	/**
	 * readDefaults takes it from the layer's "impedance" key.
	 */
	String impedanceAttributeName;
	String[] accumulateAttributeNames;
	/**
	 * readDefaults takes it from the layer's "restrictions" key.
	 */
	String[] restrictionAttributeNames;
	/**
	 * Each entry is sent as an object with attributeName, parameterName and value.
	 */
	AttributeParameterValue[] attributeParameterValues;
	SpatialReference outSpatialReference;
	/**
	 * Read from the layer's "outputLineType" key.
	 */
	NAOutputLine outputLines;
	Double outputGeometryPrecision;
	Unit.EsriUnit outputGeometryPrecisionUnits;
	/**
	 * Sent under "barriers", and its return flag under "returnBarriers". These are the only
	 * barrier keys not named after their field.
	 */
	NAFeatures pointBarriers;
	NAFeatures polylineBarriers;
	NAFeatures polygonBarriers;
	/**
	 * The return flags and returnZ are primitives, so they default to false and are always sent.
	 */
	boolean returnPointBarriers;
	boolean returnPolylineBarriers;
	boolean returnPolygonBarriers;
	boolean returnZ;
	UTurnRestriction restrictUTurns;
	Boolean useHierarchy;
	/**
	 * No setter or getter here; readDefaults fills it, keeping null when the layer lacks the key.
	 */
	Boolean ignoreInvalidLocations;
	Boolean returnDirections;
	/**
	 * No setter or getter here; readDefaults takes it from the layer's "directionsLanguage".
	 */
	String directionsLanguage;
	DirectionsLengthUnit directionsLengthUnit;
	String directionsStyleName;
	String directionsTimeAttributeName;
	/**
	 * No setter or getter here; readDefaults takes it from the layer's "directionsOutputType".
	 */
	DirectionsOutputType directionsOutputType;

	public RouteTaskParameters() {
	}

	public String getImpedanceAttributeName() {
		return impedanceAttributeName;
	}

	public void setImpedanceAttributeName(String impedanceAttributeName) {
		this.impedanceAttributeName = impedanceAttributeName;
	}

	public String[] getAccumulateAttributeNames() {
		return accumulateAttributeNames;
	}

	public void setAccumulateAttributeNames(String[] accumulateAttributeNames) {
		this.accumulateAttributeNames = accumulateAttributeNames;
	}

	public String[] getRestrictionAttributeNames() {
		return restrictionAttributeNames;
	}

	public void setRestrictionAttributeNames(String[] restrictionAttributeNames) {
		this.restrictionAttributeNames = restrictionAttributeNames;
	}

	public AttributeParameterValue[] getAttributeParameterValues() {
		return attributeParameterValues;
	}

	public void setAttributeParameterValues(AttributeParameterValue[] attributeParameterValues) {
		this.attributeParameterValues = attributeParameterValues;
	}

	public SpatialReference getOutSpatialReference() {
		return outSpatialReference;
	}

	public void setOutSpatialReference(SpatialReference outSpatialReference) {
		this.outSpatialReference = outSpatialReference;
	}

	public NAOutputLine getOutputLines() {
		return outputLines;
	}

	public void setOutputLines(NAOutputLine outputLines) {
		this.outputLines = outputLines;
	}

	public Double getOutputGeometryPrecision() {
		return outputGeometryPrecision;
	}

	public void setOutputGeometryPrecision(Double outputGeometryPrecision) {
		this.outputGeometryPrecision = outputGeometryPrecision;
	}

	public Unit.EsriUnit getOutputGeometryPrecisionUnits() {
		return outputGeometryPrecisionUnits;
	}

	public void setOutputGeometryPrecisionUnits(Unit.EsriUnit outputGeometryPrecisionUnits) {
		this.outputGeometryPrecisionUnits = outputGeometryPrecisionUnits;
	}

	public NAFeatures getPointBarriers() {
		return pointBarriers;
	}

	public void setPointBarriers(NAFeatures pointBarriers) {
		this.pointBarriers = pointBarriers;
	}

	public NAFeatures getPolylineBarriers() {
		return polylineBarriers;
	}

	public void setPolylineBarriers(NAFeatures polylineBarriers) {
		this.polylineBarriers = polylineBarriers;
	}

	public NAFeatures getPolygonBarriers() {
		return polygonBarriers;
	}

	public void setPolygonBarriers(NAFeatures polygonBarriers) {
		this.polygonBarriers = polygonBarriers;
	}

	public boolean isReturnPointBarriers() {
		return returnPointBarriers;
	}

	public void setReturnPointBarriers(boolean returnPointBarriers) {
		this.returnPointBarriers = returnPointBarriers;
	}

	public boolean isReturnPolylineBarriers() {
		return returnPolylineBarriers;
	}

	public void setReturnPolylineBarriers(boolean returnPolylineBarriers) {
		this.returnPolylineBarriers = returnPolylineBarriers;
	}

	public boolean isReturnPolygonBarriers() {
		return returnPolygonBarriers;
	}

	public void setReturnPolygonBarriers(boolean returnPolygonBarriers) {
		this.returnPolygonBarriers = returnPolygonBarriers;
	}

	public boolean isReturnZ() {
		return returnZ;
	}

	public void setReturnZ(boolean returnZ) {
		this.returnZ = returnZ;
	}

	public UTurnRestriction getRestrictUTurns() {
		return restrictUTurns;
	}

	public void setRestrictUTurns(UTurnRestriction restrictUTurns) {
		this.restrictUTurns = restrictUTurns;
	}

	public Boolean getUseHierarchy() {
		return useHierarchy;
	}

	public void setUseHierarchy(Boolean useHierarchy) {
		this.useHierarchy = useHierarchy;
	}

	public Boolean getReturnDirections() {
		return returnDirections;
	}

	public void setReturnDirections(Boolean returnDirections) {
		this.returnDirections = returnDirections;
	}

	public DirectionsLengthUnit getDirectionsLengthUnit() {
		return directionsLengthUnit;
	}

	public void setDirectionsStyleName(String directionsStyleName) {
		this.directionsStyleName = directionsStyleName;
	}

	public void setDirectionsTimeAttributeName(String directionsTimeAttributeName) {
		this.directionsTimeAttributeName = directionsTimeAttributeName;
	}

	/**
	 * Always true, since every setting may be left unset.
	 */
	@Override
	public boolean validate() {
		return true;
	}

	/**
	 * Takes the defaults a network analysis layer describes (its "?f=json" answer): impedance,
	 * accumulated attributes, restrictions, attribute parameter values, U-turns, hierarchy,
	 * output lines and the directions settings.
	 */
	public void readDefaults(JsonNode layer) {
		// getTextValue gives null for an absent or non-text field, leaving the impedance unset.
		impedanceAttributeName = layer.path("impedance").getTextValue();
		accumulateAttributeNames = texts(layer.path("accumulateAttributeNames"));
		restrictionAttributeNames = texts(layer.path("restrictions"));
		List<AttributeParameterValue> values = new ArrayList<AttributeParameterValue>();
		// Iterating an absent key yields nothing. Each element supplies its attributeName,
		// parameterName and value, and asText turns a number into text, e.g. 15 becomes "15".
		for (JsonNode value : layer.path("attributeParameterValues")) {
			values.add(new AttributeParameterValue(value.path("attributeName").getTextValue(), value.path(
					"parameterName").getTextValue(), value.path("value").asText()));
		}
		// An empty list gives an empty array rather than null. generateRequestParams then skips it
		// through its length check.
		attributeParameterValues = values.toArray(new AttributeParameterValue[values.size()]);
		restrictUTurns = UTurnRestriction.get(layer.path("restrictUTurns").getTextValue());
		outputLines = NAOutputLine.fromString(layer.path("outputLineType").getTextValue());
		// has keeps the field null when the layer lacks the key, so the service default applies
		// later. Otherwise asBoolean converts the present value.
		useHierarchy = layer.has("useHierarchy") ? Boolean.valueOf(layer.path("useHierarchy").asBoolean()) : null;
		ignoreInvalidLocations = layer.has("ignoreInvalidLocations") ? Boolean.valueOf(layer.path(
				"ignoreInvalidLocations").asBoolean()) : null;
		directionsLanguage = layer.path("directionsLanguage").getTextValue();
		// The layer key is plural, "directionsLengthUnits", and the request key below matches it.
		directionsLengthUnit = DirectionsLengthUnit.fromString(layer.path("directionsLengthUnits").getTextValue());
		directionsStyleName = layer.path("directionsStyleName").getTextValue();
		// Read from "directionsTimeAttribute" but sent as "directionsTimeAttributeName".
		directionsTimeAttributeName = layer.path("directionsTimeAttribute").getTextValue();
		directionsOutputType = DirectionsOutputType.fromString(layer.path("directionsOutputType").getTextValue());
	}

	/**
	 * Collects each element's text in order. A missing node gives an empty array, and a non-text
	 * element adds a null entry.
	 */
	private static String[] texts(JsonNode array) {
		List<String> texts = new ArrayList<String>();
		for (JsonNode text : array) {
			texts.add(text.getTextValue());
		}
		return texts.toArray(new String[texts.size()]);
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		// LinkedHashMap keeps the keys in the order they are written below.
		Map<String, String> map = new LinkedHashMap<String, String>();
		put(map, "impedanceAttributeName", impedanceAttributeName);
		// Only null is skipped here. An empty array, as readDefaults leaves for a layer without
		// the key, is still joined and sent.
		if (accumulateAttributeNames != null) {
			map.put("accumulateAttributeNames", EsriJsonUtils.joinStringArray(accumulateAttributeNames));
		}
		if (restrictionAttributeNames != null) {
			map.put("restrictionAttributeNames", EsriJsonUtils.joinStringArray(restrictionAttributeNames));
		}
		// Builds the JSON array by hand. Once something follows the "[", length is above 1, so
		// every entry but the first gets a leading comma. Two values give "[{...},{...}]".
		if (attributeParameterValues != null && attributeParameterValues.length > 0) {
			StringBuilder json = new StringBuilder("[");
			for (AttributeParameterValue value : attributeParameterValues) {
				Map<String, Object> entry = new LinkedHashMap<String, Object>();
				entry.put("attributeName", value.getAttributeName());
				entry.put("parameterName", value.getParameterName());
				entry.put("value", value.getValue());
				json.append(json.length() > 1 ? "," : "").append(EsriJsonUtils.toJsonObject(entry));
			}
			map.put("attributeParameterValues", json.append(']').toString());
		}
		if (outSpatialReference != null) {
			// Written under "outSR", not under the field's own name.
			map.put("outSR", EsriJsonUtils.spatialReferenceToJson(outSpatialReference));
		}
		put(map, "outputLines", outputLines);
		put(map, "outputGeometryPrecision", outputGeometryPrecision);
		put(map, "outputGeometryPrecisionUnits", outputGeometryPrecisionUnits);
		if (pointBarriers != null) {
			map.put("barriers", pointBarriers.toJson());
		}
		if (polylineBarriers != null) {
			map.put("polylineBarriers", polylineBarriers.toJson());
		}
		if (polygonBarriers != null) {
			map.put("polygonBarriers", polygonBarriers.toJson());
		}
		// Always sent, so false is stated explicitly rather than left to the service.
		map.put("returnBarriers", Boolean.toString(returnPointBarriers));
		map.put("returnPolylineBarriers", Boolean.toString(returnPolylineBarriers));
		map.put("returnPolygonBarriers", Boolean.toString(returnPolygonBarriers));
		map.put("returnZ", Boolean.toString(returnZ));
		// The remaining optional settings go through put, which leaves out the null ones.
		put(map, "restrictUTurns", restrictUTurns);
		put(map, "useHierarchy", useHierarchy);
		put(map, "ignoreInvalidLocations", ignoreInvalidLocations);
		put(map, "returnDirections", returnDirections);
		put(map, "directionsLanguage", directionsLanguage);
		put(map, "directionsLengthUnits", directionsLengthUnit);
		put(map, "directionsStyleName", directionsStyleName);
		put(map, "directionsTimeAttributeName", directionsTimeAttributeName);
		put(map, "directionsOutputType", directionsOutputType);
		return map;
	}

	/**
	 * Puts the value's text (an enum's service code) unless the value is null.
	 */
	protected static void put(Map<String, String> map, String name, Object value) {
		// map.put replaces any value already stored under the same name, keeping its original
		// position in the LinkedHashMap.
		if (value != null) {
			map.put(name, value.toString());
		}
	}
}
