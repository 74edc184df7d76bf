package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.EsriJsonUtils;

import org.codehaus.jackson.JsonParser;

/**
 * A value kept as the JSON the service gave, and sent back as such.
 */
public abstract class GPJsonValue extends GPParameter {

	/**
	 * Null until it is set or read; generateValueParams then returns null.
	 */
	private String json;

	/**
	 * Sets the value as the JSON sent for it, such as 12.5 for a double.
	 */
	public void setJson(String json) {
		this.json = json;
	}

	@Override
	public String generateValueParams() {
		return json;
	}

	@Override
	void readValue(JsonParser parser) throws Exception {
		// Keeps any value, object or scalar, as re-serialized JSON, so a string value keeps its
		// quotes.
		json = EsriJsonUtils.readTree(parser).toString();
	}
}
