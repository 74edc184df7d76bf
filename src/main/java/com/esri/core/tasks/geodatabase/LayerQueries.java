package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The query of each layer that goes into a generated geodatabase, keyed by layer id, as the
 * service's layerQueries: {"0":{"queryOption":"useFilter","where":"...","useGeometry":true}}.
 */
public class LayerQueries {

	/**
	 * A TreeMap keeps ids ascending, so toJson is stable: layers added as 3 then 0 are written "0"
	 * then "3".
	 */
	private final TreeMap<Integer, String> queries = new TreeMap<Integer, String>();

	/**
	 * Takes the layer's features that match the where clause (all of them for null) and, when
	 * useGeometry is set, lie in the geodatabase extent.
	 */
	public void add(int layerId, String where, boolean useGeometry) throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator gen = EsriJsonUtils.createGenerator(writer);
		gen.writeStartObject();
		// A null where gives queryOption "all" and no where key.
		gen.writeStringField("queryOption", where == null ? "all" : "useFilter");
		if (where != null)
			gen.writeStringField("where", where);
		gen.writeBooleanField("useGeometry", useGeometry);
		gen.writeEndObject();
		gen.close();
		// Adding a layer id again replaces its earlier query.
		queries.put(layerId, writer.toString());
	}

	public int size() {
		return queries.size();
	}

	public Object[] toArray() {
		// The entries are Map.Entry<Integer, String> in id order, each value being the query's
		// JSON text.
		return queries.entrySet().toArray();
	}

	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator gen = EsriJsonUtils.createGenerator(writer);
		gen.writeStartObject();
		for (Map.Entry<Integer, String> query : queries.entrySet()) {
			gen.writeFieldName(query.getKey().toString());
			// The value is already JSON text, so it is written raw rather than quoted again.
			gen.writeRawValue(query.getValue());
		}
		gen.writeEndObject();
		gen.close();
		return writer.toString();
	}

	/**
	 * Reads the queries from their object or from a string holding it.
	 */
	public static LayerQueries fromJson(JsonParser parser) throws Exception {
		// A string holding the object is parsed once more so that both forms read the same way.
		if (parser.getCurrentToken() == JsonToken.VALUE_STRING) {
			parser = EsriJsonUtils.createParser(parser.getText());
			parser.nextToken();
		}
		LayerQueries result = new LayerQueries();
		JsonNode tree = EsriJsonUtils.readTree(parser);
		for (Iterator<String> ids = tree.getFieldNames(); ids.hasNext();) {
			String id = ids.next();
			// Keys must be integers; "x" throws NumberFormatException. The value is stored as
			// re-serialized JSON text.
			result.queries.put(Integer.valueOf(id), tree.get(id).toString());
		}
		return result;
	}

	@Override
	public int hashCode() {
		return queries.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Compares stored JSON text, so the same query with its fields in another order is not
		// equal.
		return obj instanceof LayerQueries && queries.equals(((LayerQueries) obj).queries);
	}
}
