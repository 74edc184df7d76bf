package com.esri.core.tasks.identify;

import com.esri.core.geometry.Geometry;
import com.esri.core.internal.util.EsriJsonUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * One feature found by an identify: the layer it is in, its display value, attributes and
 * geometry. The service sends every attribute value as text.
 */
public class IdentifyResult {
	/**
	 * Stays -1 when the answer has no "layerId".
	 */
	private int layerId = -1;
	private String layerName;
	private String displayFieldName;
	private Object value;
	/**
	 * Keeps the attributes in the service's order; the map is never null.
	 */
	private Map<String, Object> attributes = new LinkedHashMap<String, Object>();
	private Geometry geometry;

	IdentifyResult() {
	}

	public int getLayerId() {
		return layerId;
	}

	public String getLayerName() {
		return layerName;
	}

	public String getDisplayFieldName() {
		return displayFieldName;
	}

	public Object getValue() {
		return value;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	/**
	 * Reads one entry of the "results" array; null unless the parser is at an object start.
	 */
	static IdentifyResult fromJson(JsonParser jp) throws Exception {
		if (!EsriJsonUtils.atStartObject(jp)) {
			return null;
		}
		IdentifyResult result = new IdentifyResult();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			// Steps from the field name onto its value.
			jp.nextToken();
			if ("layerId".equals(name)) {
				result.layerId = jp.getIntValue();
			} else if ("layerName".equals(name)) {
				result.layerName = jp.getText();
			} else if ("displayFieldName".equals(name)) {
				result.displayFieldName = jp.getText();
			} else if ("value".equals(name)) {
				// The value is kept as text, whatever its JSON type.
				result.value = jp.getText();
			} else if ("attributes".equals(name)) {
				EsriJsonUtils.readAttributes(jp, result.attributes);
			} else if ("geometry".equals(name)) {
				result.geometry = EsriJsonUtils.readGeometry(jp);
			} else {
				// Skips unknown fields together with any nested content.
				jp.skipChildren();
			}
		}
		return result;
	}
}
