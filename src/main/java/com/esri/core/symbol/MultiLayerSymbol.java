package com.esri.core.symbol;

import org.codehaus.jackson.JsonNode;

/**
 * Symbol that keeps its JSON representation as given.
 * 
 */
public class MultiLayerSymbol implements Symbol {

	private static final long serialVersionUID = 1L;

	/**
	 * Type prefix for multi layer advanced rendering symbols
	 */
	public static String TYPE_PREFIX = "CIM";

	private String json;

	public MultiLayerSymbol() {
	}

	/**
	 * With a null node the JSON stays null, so toJson returns null.
	 */
	public MultiLayerSymbol(JsonNode item) {
		if (item != null) {
			this.json = item.toString();
		}
	}

	public MultiLayerSymbol(String jsonString) {
		this.json = jsonString;
	}

	/**
	 * Symbol override for serialization support
	 * 
	 * @return JSON string representation of the MultiLayerSymbol.
	 * @throws Exception
	 */
	@Override
	public String toJson() throws Exception {

		return this.json;
	}

	/**
	 * Copies the object.
	 * 
	 * @return a copy.
	 */
	@Override
	public MultiLayerSymbol copy() throws Exception {
		// Strings are immutable, so sharing the same text is enough for a copy.
		return new MultiLayerSymbol(this.toJson());
	}
}
