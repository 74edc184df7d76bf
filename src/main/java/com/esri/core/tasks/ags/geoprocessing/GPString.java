package com.esri.core.tasks.ags.geoprocessing;

import org.codehaus.jackson.JsonParser;

/**
 * A string value.
 */
public class GPString extends GPParameter {

	private String value;

	public String getValue() {
		return value;
	}

	@Override
	public String generateValueParams() {
		return value;
	}

	@Override
	void readValue(JsonParser parser) throws Exception {
		value = parser.getText();
	}
}
