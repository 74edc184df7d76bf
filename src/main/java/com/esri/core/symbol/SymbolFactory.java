package com.esri.core.symbol;

import org.codehaus.jackson.JsonParser;

/**
 * Builds a symbol from its JSON description; registered with the symbol parser.
 */
public interface SymbolFactory {

	/**
	 * @return the symbol, or null when the JSON does not describe one this factory knows
	 */
	Symbol getSymbol(JsonParser parser);
}
