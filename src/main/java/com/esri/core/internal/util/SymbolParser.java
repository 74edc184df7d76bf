package com.esri.core.internal.util;

import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolFactory;
import com.esri.core.symbol.SymbolHelper;

import org.codehaus.jackson.JsonParser;

/**
 * Reads a symbol from JSON through the registered symbol factory. SymbolHelper registers itself
 * when it is loaded; it is loaded here if nothing has registered yet.
 */
public final class SymbolParser {

	/**
	 * volatile, so a factory registered on one thread is seen by parse calls on others.
	 */
	private static volatile SymbolFactory factory;

	private SymbolParser() {
	}

	public static void registerSymbolFactory(SymbolFactory symbolFactory) {
		factory = symbolFactory;
	}

	/**
	 * Null when the JSON is not a symbol the factory knows.
	 */
	public static Symbol parse(JsonParser parser) throws Exception {
		SymbolFactory f = factory;
		if (f == null) {
			// Without a registered factory, a SymbolHelper is made for this call only, and the
			// field stays null.
			f = new SymbolHelper();
		}
		return f.getSymbol(parser);
	}

	public static Symbol parseSymbol(JsonParser parser) throws Exception {
		return parse(parser);
	}
}
