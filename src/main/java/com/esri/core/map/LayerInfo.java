package com.esri.core.map;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

/**
 * Defines a layer that can be used to create a map layer from a source other than an ArcRest Layer
 */
public class LayerInfo implements LayerInfoItem {
	private int id = -1;
 	private LayerSource layerSource;
	private String definitionExpression;

	/**
	 * Constructs a layer info with the given id and source
	 */
	public LayerInfo(int layerId, LayerSource source) {
		id = layerId;
	 	layerSource = source;
	}

	/**
	 * Gets id within map
	 * @return layer id
	 */
	@Override
	public int getId() {
		return id;
	}

	/**
	 * Sets id within map
	 * @param id layer id
	 */
	@Override
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Gets source that identifies layer
	 * @return {@link LayerSource}
	 */
	public LayerSource getLayerSource() {
		return layerSource;
	}

	/**
	 * Sets source that identifies layer
	 * @param layerSource {@link LayerSource}
	 */
	public void setLayerSource(LayerSource layerSource) {
		this.layerSource = layerSource;
	}

	/**
	 * Gets definition expression of internal layer
	 * @return definition expression
	 */
	public String getDefinitionExpression() {
		return definitionExpression;
	}

	/**
	 * Sets definition expression of internal layer
	 * @param definitionExpression definition expression
	 */
	public void setDefinitionExpression(String definitionExpression) {
		this.definitionExpression = definitionExpression;
	}

	/**
	 * Converts the LayerInfoItem to JSON format.
	 *
	 * @return String in JSON format
	 * @throws Exception 
	 */
	@Override
	public String toJson() throws Exception {
		// Opens and closes the object around the field writer below. The protected overload writes
		// fields only, so more fields can be added to an object that is already open.
		StringWriter writer = new StringWriter();
		JsonGenerator node = EsriJsonUtils.createGenerator(writer);
		node.writeStartObject();
		toJson(node);
		node.writeEndObject();
		node.close();
		return writer.toString();
	}

	/**
	 * Writes the fields of this LayerInfo in JSON format.
	 *
	 * @param node
	 *            the (already initialized) parent node.
	 */
	protected void toJson(JsonGenerator node) throws IOException,
			JsonGenerationException, Exception {
		// The id is always written, including a negative one.
		node.writeNumberField("id", id);
		node.writeFieldName("source");
		// layerSource must be non-null. Its JSON is inserted raw as the "source" value.
		node.writeRawValue(layerSource.toJson());
		// A null or empty expression is left out entirely rather than written as "".
		if (definitionExpression != null && definitionExpression.length() > 0)
			node.writeStringField("definitionExpression", definitionExpression);
	}
}
