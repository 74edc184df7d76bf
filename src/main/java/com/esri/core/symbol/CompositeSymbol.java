package com.esri.core.symbol;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.internal.util.SymbolParser;

import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;

/**
 * Symbol used to render points, lines, and polygons that concatenates
 * {@link Symbol}s together.
 * 
 */
public class CompositeSymbol implements Symbol {

	private static final long serialVersionUID = 1L;

	private List<Symbol> symbols = null;

	/**
	 * Constructs a CompositeSymbol with an initially empty collection of
	 * Symbols.
	 */
	public CompositeSymbol() {
		symbols = new LinkedList<Symbol>();
	}

	/**
	 * Constructs a CompositeSymbol with the provided collections of Symbols.
	 * 
	 * @param symbs
	 *            A set of Symbols that create the composite symbol.
	 * @throws NullPointerException
	 *             is thrown if symbs is null or any of its elements are null.
	 */
	public CompositeSymbol(List<Symbol> symbs) {
		setSymbols(symbs);
	}

	public CompositeSymbol(JsonNode item) {
		if (item == null) {
			throw new NullPointerException("Input symbol cannot be null.");
		}

		symbols = new LinkedList<Symbol>();

		JsonNode tempNode = null;
		ArrayNode arrayNode = null;

		// A missing "symbols" field makes get return null, and the loop below then throws a
		// NullPointerException outside the try block.
		arrayNode = (ArrayNode)item.get("symbols");

		// Any parse failure of one child aborts construction, wrapped as a RuntimeException.
		try {
			for (int i = 0; i < arrayNode.size(); i++) {
				tempNode = arrayNode.get(i);

				Symbol sym = SymbolParser.parseSymbol(EsriJsonUtils.createParser(tempNode.toString()));
				symbols.add(sym);
			}
		} catch (Exception e) {			
			throw new RuntimeException(e);			
		}
	}

	/**
	 * Adds a copy of a Symbol to this CompositeSymbol.
	 * 
	 * @param sym
	 *            The Symbol to add to this CompositeSymbol.
	 * @throws NullPointerException
	 *             is thrown if sym is null.
	 */
	public void add(Symbol sym) {
		if (sym == null) {
			throw new NullPointerException("Input symbol cannot be null.");
		}
		// Only blocks adding an equal symbol; a symbol nested deeper that contains this one is not
		// detected.
		if (equals(sym)) {
			throw new RuntimeException("Cannot add composite symbol to itself.");
		}
		try {
			// Stores a copy, so later changes to the caller's symbol do not affect this composite.
			symbols.add(sym.copy());
		} catch (Exception e) {			
			throw new RuntimeException(e);
		}
	}

	/**
	 * Removes all Symbols from this CompositeSymbol.
	 */
	public void removeAll() {
		symbols.clear();
	}

	/**
	 * Returns a copy of the Symbols that are contained in this CompositeSymbol.
	 * 
	 * @return A copy of the Symbols.
	 */
	public List<Symbol> getSymbols() {
		// A new list is returned, but it holds the same symbol instances, so the elements
		// themselves are shared.
		return new LinkedList<Symbol>(symbols);
	}

	/**
	 * Sets the collections of Symbols that are contained in this
	 * CompositeSymbol. All previous Symbols are removed.
	 * 
	 * @param symbs
	 *            The collection of Symbols to set as menber of this
	 *            CompositeSymbol.
	 */
	public void setSymbols(List<Symbol> symbs) {
		if (symbs == null) {
			throw new NullPointerException("Input symbols cannot be null.");
		}

		// The list is replaced before validation, so a null element part way through leaves only
		// the symbols before it.
		symbols = new LinkedList<Symbol>();

		for (Symbol sym : symbs) {
			if (sym == null) {
				throw new NullPointerException("Input symbol cannot be null.");
			}
			add(sym);
		}
	}

	/**
	 * Symbol override for serialization support
	 * 
	 * @function toJson
	 * @throws Exception
	 */

	@Override
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator generator = EsriJsonUtils.createGenerator(writer);
		generator.writeStartObject();
		generator.writeStringField("type", "esriCS");

		generator.writeArrayFieldStart("symbols");

		for (Symbol symb : symbols) {
			// Each child's JSON is inserted raw, so it must already be a complete JSON value.
			generator.writeRawValue(symb.toJson());
		}

		generator.writeEndArray();
		generator.writeEndObject();
		generator.close();

		return writer.toString();
	}

	/**
	 * Symbol override to force subclasses to implement
	 * 
	 * @function copy
	 * @return copy of the symbol object
	 * @throws Exception
	 */
	@Override
	public Symbol copy() throws Exception {
		// The constructor copies each child through add, giving a copy independent of this one.
		return new CompositeSymbol(symbols);
	}

}
