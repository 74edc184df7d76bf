package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.EsriJsonUtils;

import org.codehaus.jackson.JsonParser;

/**
 * A string value.
 */
public class GPString extends GPParameter {

	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String generateValueParams() {
		return value;
	}

	/**
	 * A value that is not a plain string (an object such as a size estimate) is kept as its JSON.
	 */
	@Override
	void readValue(JsonParser parser) throws Exception {
		// Scalars keep their plain text, so a string loses its quotes; arrays and objects are kept
		// as JSON.
		value = parser.getCurrentToken().isScalarValue() ? parser.getText() : EsriJsonUtils.readTree(parser)
				.toString();
	}
}
