/*
 * Reads one layer definition JSON object into private fields and exposes them through getters;
 * with no setters, fromJson is the only place these fields get values. Nested parts (drawing info,
 * fields, templates, source) go to their own fromJson parsers, and unknown keys are skipped whole.
 * Keys absent from the JSON leave Java defaults: null for objects, false for hasAttachments and
 * 0.0 for both scales.
 */
package com.esri.core.internal.map;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.DrawingInfo;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.Field;
import com.esri.core.map.LayerSource;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class LayerDefinition {
	private boolean hasAttachments;

	// May be null.
	private String definitionExpression;

	private double maxScale;
	private double minScale;
	private String label;
	private DrawingInfo drawingInfo;
	private ArrayList<Field> fields;
	private String name;
	private List<FeatureTemplate> templates;

	// May be null.
	private String copyrightText;

	private String geometryType;
	private String layerId;
	private String type;
	private LayerSource source;
	private String objectIdField;

	public String getLabel() {
		return label;
	}

	public DrawingInfo getDrawingInfo() {
		return drawingInfo;
	}

	public ArrayList<Field> getFields() {
		return fields;
	}

	public boolean hasAttachments() {
		return hasAttachments;
	}

	public String getName() {
		return name;
	}

	public List<FeatureTemplate> getTemplates() {
		return templates;
	}

	public String getCopyrightText() {
		return copyrightText;
	}

	public String getGeometryType() {
		return geometryType;
	}

	public String getLayerId() {
		return layerId;
	}

	public String getType() {
		return type;
	}

	public String getDefinitionExpression() {
		return definitionExpression;
	}

	public LayerSource getSource() {
		return source;
	}

	public double getMinScale() {
		return minScale;
	}

	public double getMaxScale() {
		return maxScale;
	}

	public String getObjectIdField() {
		return objectIdField;
	}

	/**
	 * Returns null when EsriJsonUtils.atStartObject reports the parser is not at an object start;
	 * otherwise fills a new definition from the key/value pairs up to the matching END_OBJECT.
	 */
	public static LayerDefinition fromJson(JsonParser jp) throws Exception {
		LayerDefinition result = null;

		if (!EsriJsonUtils.atStartObject(jp)) {
			return result;
		}

		result = new LayerDefinition();

		// The loop's nextToken lands on a key, and the nextToken below moves onto its value. So
		// each branch starts on the value's first token and must end on its last token to keep the
		// next pass aligned.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName();
			jp.nextToken();
			if ("definitionExpression".equals(fieldname)) {
				result.definitionExpression = jp.getText();
			} else if ("id".equals(fieldname)) {
				result.layerId = jp.getText();
			} else if ("hasAttachments".equals(fieldname)) {
				result.hasAttachments = jp.getBooleanValue();
			} else if ("drawingInfo".equals(fieldname)) {
				result.drawingInfo = DrawingInfo.fromJson(jp);
			} else if ("fields".equals(fieldname)) {
				// The list is created before the token check, so a non-array value such as null
				// gives an empty list; templates, by contrast, stays null in that case.
				result.fields = new ArrayList<Field>();
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						Field field = Field.fromJson(jp);
						result.fields.add(field);
					}
				}
			} else if ("type".equals(fieldname)) {
				result.type = jp.getText();
			} else if ("templates".equals(fieldname)) {
				JsonToken t = jp.getCurrentToken();
				if (t == JsonToken.START_ARRAY) {
					result.templates = new ArrayList<FeatureTemplate>();
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						result.templates.add(FeatureTemplate.fromJson(jp));
					}
				}
			} else if ("source".equals(fieldname)) {
				result.source = LayerSource.fromJson(jp);
			} else if ("minScale".equals(fieldname)) {
				result.minScale = jp.getDoubleValue();
			} else if ("maxScale".equals(fieldname)) {
				result.maxScale = jp.getDoubleValue();
			} else if ("name".equals(fieldname)) {
				result.name = jp.getText();
			} else if ("objectIdField".equals(fieldname)) {
				result.objectIdField = jp.getText();
			} else {
				// skipChildren passes over an entire nested object or array and does nothing on a
				// scalar, so an unknown structured key cannot throw the key/value loop out of
				// step.
				jp.skipChildren();
			}
		}

		return result;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Prints only a few fields, and shows the source by its type; the null guard covers JSON
		// that had no source key.
		builder.append("LayerDefinition [mDefinitionExpression=").append(definitionExpression).append(", mMaxScale=")
				.append(maxScale).append(", mMinScale=").append(minScale).append(", mName=").append(name)
				.append(", mSource=").append(source == null ? null : source.getType()).append("]");
		return builder.toString();
	}

}
