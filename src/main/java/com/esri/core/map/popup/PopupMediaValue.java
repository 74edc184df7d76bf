/*
 * Parses and writes the value part of a popup media descriptor, which holds either image URLs or
 * chart field names. fromJson picks the concrete subclass from the first key it recognizes and
 * fills every later recognized key into that same object. toJson checks the runtime subclass and
 * writes back only the keys that are non-null.
 */
package com.esri.core.map.popup;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import java.io.StringWriter;
import java.util.ArrayList;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public abstract class PopupMediaValue {

	/**
	 * The kind of media value.
	 * 
	 */
	public enum VALUE_TYPE {
		IMAGE, CHART
	};

	public abstract VALUE_TYPE getType();

	/**
	 * Convert from JSON string
	 * 
	 * @param parser
	 *            The jsonparser.
	 * @return PopupMediaValue
	 * @throws Exception
	 */
	public static PopupMediaValue fromJson(JsonParser parser) throws Exception {
		if (!EsriJsonUtils.atStartObject(parser))
			throw new EsriServiceException("This response cannot be parsed.");

		// Stays null until a recognized key appears, so an empty object or one with only unknown
		// keys yields null.
		PopupMediaValue info = null;

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = parser.getCurrentName();
			parser.nextToken(); // move to value, or START_OBJECT or
								// START_ARRAY
			if ("sourceURL".equals(fieldname)) {
				// sourceURL and linkURL imply an image value; the instance is created once and
				// reused by later keys.
				if (info == null)
					info = new PopupImageMediaValue();
				((PopupImageMediaValue) info).sourceURL = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null
						: parser.getText();
			} else if ("linkURL".equals(fieldname)) {
				if (info == null)
					info = new PopupImageMediaValue();
				((PopupImageMediaValue) info).linkURL = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null
						: parser.getText();
			} else if ("fields".equals(fieldname)) {
				if (info == null)
					info = new PopupChartMediaValue();
				// A null or other non-array value leaves this list empty, so fields becomes a
				// zero-length array rather than null.
				ArrayList<String> fields = new ArrayList<String>();
				// When the "fields" value is an array, reads strings until its closing bracket.
				if (parser.getCurrentToken() == JsonToken.START_ARRAY)
					while (parser.nextToken() != JsonToken.END_ARRAY)
						fields.add(parser.getText());

				((PopupChartMediaValue) info).fields = fields
						.toArray(new String[0]);
			} else if ("normalizeField".equals(fieldname)) {
				if (info == null)
					info = new PopupChartMediaValue();
				String normalizeField = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null
						: parser.getText();
				((PopupChartMediaValue) info).normalizeField = normalizeField;
			} else
				parser.skipChildren();
		}
		return info;
	}

	public String toJson() throws Exception {

		StringWriter writer = new StringWriter();
		JsonGenerator jgen = EsriJsonUtils.createGenerator(writer);

		jgen.writeStartObject();
		// Any subclass other than the two handled here is written as an empty object {}.
		if (this instanceof PopupImageMediaValue) {
			PopupImageMediaValue instance = (PopupImageMediaValue) this;
			if (instance.sourceURL != null) {
				jgen.writeStringField("sourceURL", instance.sourceURL);
			}
			if (instance.linkURL != null) {
				jgen.writeStringField("linkURL", instance.linkURL);
			}
		} else if (this instanceof PopupChartMediaValue) {
			PopupChartMediaValue instance = (PopupChartMediaValue) this;
			// A zero-length fields array is still written, as "fields": [].
			if (instance.fields != null) {
				jgen.writeArrayFieldStart("fields");
				for (String value : instance.fields) {
					jgen.writeString(value);
				}
				jgen.writeEndArray();
			}
			if (instance.normalizeField != null) {
				jgen.writeStringField("normalizeField", instance.normalizeField);
			}
		}
		jgen.writeEndObject();
		// Closing the generator flushes its output into the StringWriter before the text is read.
		jgen.close();
		return writer.toString();
	}
}
