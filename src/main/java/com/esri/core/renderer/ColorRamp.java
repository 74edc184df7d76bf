package com.esri.core.renderer;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Use to calculate color ramps dynamically. 
 *
 */
public abstract class ColorRamp {
	
	private static final String typeKey = "type";
	private String type;

  /**
   * Creates a new ColorRamp instance.
   */
	protected ColorRamp(String type) {
		this.type = type;
	}
	 /**
   * Create a new ColorRamp instance from json.
   */
	public ColorRamp(JsonNode json) {
		type = EsriJsonUtils.getString(json,typeKey);
	}

  /**
   * Generates string in json format.
   */
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jw = EsriJsonUtils.createGenerator(writer);
		jw.writeStartObject();
		toJson(jw);
		jw.writeEndObject();
		jw.close();
		return writer.toString();
	}

	/**
	 * This writes only "type". Subclass overrides are expected to add their own fields into the
	 * same object.
	 */
	protected void toJson(JsonGenerator jw) throws IOException,
			JsonGenerationException, Exception {
		jw.writeStringField(typeKey, type);
	}

	@Override
	public String toString() {
		return "ColorRamp [type=" + type + "]";
	}
	
	

}
