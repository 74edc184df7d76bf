/*
 * Converts between Esri-style JSON and Java values using the Jackson 1.x streaming API, plus a
 * pair of Java-serialization helpers for attribute maps. The static factory and object mapper are
 * shared by every call: createParser and createGenerator build per-call parsers and generators
 * from the factory, and the tree readers use the mapper. Streaming readers such as readAttributes,
 * readGraphic, readDoubleArray and readTimeZone expect the parser to already sit on the start
 * token of their value and stop on its matching end token, so callers advance the parser to a
 * value before handing it over. Writers either append fields to a caller's generator or build a
 * whole string in their own StringWriter. writeTypedMap and readTypedMap form a round trip that
 * keeps each attribute's Java type in a numeric code.
 */
package com.esri.core.internal.util;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.Graphic;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;

public class EsriJsonUtils implements Serializable {
	private final static String POINT_TYPE_NAME = "esriGeometryPoint";
	private final static String MULTIPOINT_TYPE_NAME = "esriGeometryMultipoint";
	private final static String POLYLINE_TYPE_NAME = "esriGeometryPolyline";
	private final static String POLYGON_TYPE_NAME = "esriGeometryPolygon";
	private final static String ENVELOPE_TYPE_NAME = "esriGeometryEnvelope";

	// object types
	private static final int TYPE_STRING = 0;
	private static final int TYPE_INTEGER = 1;
	private static final int TYPE_DOUBLE = 2;
	private static final int TYPE_LONG = 3;
	private static final int TYPE_BOOLEAN = 4;
	private static final int TYPE_FLOAT = 5;
	private static final int TYPE_DATE = 6;
	private static final int TYPE_CALENDAR = 7;
	private static final int TYPE_SHORT = 8;
	private static final int TYPE_NULL = 10;

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by readTree, createRenderer and getObjectMapper; the class holds no instance state,
	 * so all calls go through these two statics.
	 */
	static final ObjectMapper objectMapper = new ObjectMapper();
	public static final JsonFactory jsonFactory = new JsonFactory();

	/**
	 * Reads the array written by writeTypedMap, e.g. [{"n":"age","v":"42","t":1}] gives
	 * {age=Integer 42}. Returns null when the parser is not at, or cannot advance to, START_ARRAY;
	 * any exception is printed and whatever entries were read so far are returned.
	 */
	public static Map<String, Object> readTypedMap(JsonParser in) {
		String attrVal = null;
		String attrName = null;
		int attrType = -1;
		Map<String, Object> dict = new LinkedHashMap<String, Object>();
		try {
			// ready start token
			boolean atStart = (in.getCurrentToken() == null) ? (in.nextToken() == JsonToken.START_ARRAY)
					: (in.getCurrentToken() == JsonToken.START_ARRAY);

			if (!atStart) {
				// no data is available; skip
				return null;
			}

			// read array
			while (in.nextToken() != JsonToken.END_ARRAY) {
				// Reset per entry so a value or type from the previous object cannot leak into
				// this one.
				attrVal = null;
				attrName = null;
				attrType = -1;

				// unpack name/value/type structures
				while (in.nextToken() != JsonToken.END_OBJECT) {
					// The inner loop's nextToken lands on a FIELD_NAME; the following nextToken
					// moves onto its value, so getText and getIntValue below read the value, not
					// the name.
					String curField = in.getCurrentName();
					JsonToken token = in.nextToken();

					if ("n".equals(curField))
						attrName = in.getText();
					else if ("v".equals(curField)) {
						if (token == JsonToken.VALUE_NULL)
							attrVal = null;
						else
							attrVal = in.getText();
					} else if ("t".equals(curField))
						attrType = in.getIntValue();
					else
						in.skipChildren();

					// The put runs after every field once name and type are known, so with fields
					// in n, v, t order only the final field stores the entry; with other orders a
					// later field overwrites an earlier put, and LinkedHashMap keeps the key's
					// first position.
					if (attrName == null || attrType == -1)
						continue;

					// A JSON null "v" stores a null value whatever the type code says.
					if (attrVal == null) {
						dict.put(attrName, null);
						continue;
					}

					switch (attrType) {
					case TYPE_STRING:
						dict.put(attrName, attrVal);
						break;
					case TYPE_INTEGER:
						dict.put(attrName, new Integer(Integer.parseInt(attrVal)));
						break;
					case TYPE_DOUBLE:
						dict.put(attrName, new Double(Double.parseDouble(attrVal)));
						break;
					case TYPE_LONG:
						dict.put(attrName, new Long(Long.parseLong(attrVal)));
						break;
					case TYPE_BOOLEAN:
						// Boolean(String) is true only for "true", ignoring case; any other text
						// gives false.
						dict.put(attrName, new Boolean(attrVal));
						break;
					case TYPE_FLOAT:
						dict.put(attrName, new Float(Float.parseFloat(attrVal)));
						break;
					case TYPE_DATE:
						// Dates and calendars travel as epoch milliseconds, the same numbers
						// writeTypedMap writes.
						dict.put(attrName, new Date(Long.parseLong(attrVal)));
						break;
					case TYPE_CALENDAR:
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(Long.parseLong(attrVal));
						dict.put(attrName, calendar);
						break;
					case TYPE_SHORT:
						dict.put(attrName, new Short(Short.parseShort(attrVal)));
						break;
					case TYPE_NULL:
						dict.put(attrName, attrVal);
						break;
					// Unknown codes keep the raw text as a String.
					default:
						dict.put(attrName, attrVal);
					}
				}
			}

		} catch (JsonParseException jsonParseException) {
			jsonParseException.printStackTrace();
		} catch (JsonProcessingException jsonProcessingException) {
			jsonProcessingException.printStackTrace();
		} catch (IOException ioException) {
			ioException.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dict;
	}

	/**
	 * Null input returns an empty map; a non-array document returns null from the parser overload.
	 */
	public static Map<String, Object> readTypedMap(String strIn) {
		Map<String, Object> retMap = new LinkedHashMap<String, Object>();
		try {
			if (strIn != null) {
				JsonParser jsonParser = createParser(strIn);
				retMap = readTypedMap(jsonParser);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}	catch (Exception e) {
			e.printStackTrace();
		}
		return retMap;
	}

	/**
	 * Writes each entry as {"n":key,"v":text,"t":code}, with every value as a JSON string; e.g.
	 * {count=Long 5} becomes [{"n":"count","v":"5","t":3}]. Returns null for a null or empty map,
	 * and null if generation fails.
	 */
	public static String writeTypedMap(Map<String, Object> tMap) {
		StringWriter out = null;

		if (tMap == null || tMap.isEmpty()) {
			return null;
		}

		out = new StringWriter();
		JsonGenerator jsonGen = null;
		try {
			jsonGen = createGenerator(out);
			jsonGen.writeStartArray();
			for (String key : tMap.keySet()) {
				jsonGen.writeStartObject();
				Object val = tMap.get(key);

				// field name
				jsonGen.writeFieldName("n");
				jsonGen.writeString(key);

				// field value
				jsonGen.writeFieldName("v");
				if (val == null) {
					// Jackson writes a null String as JSON null, which readTypedMap turns back
					// into a null value.
					jsonGen.writeString((String) null);
					jsonGen.writeFieldName("t");
					// writeObject on a boxed Integer needs no codec; the generator writes it as a
					// plain number.
					jsonGen.writeObject(TYPE_NULL);
				} else if (val instanceof Double) {
					jsonGen.writeString(((Double) val).toString());
					jsonGen.writeFieldName("t");
					jsonGen.writeObject(TYPE_DOUBLE);
				} else if (val instanceof Short) {
					jsonGen.writeString(((Short) val).toString());
					jsonGen.writeFieldName("t");
					jsonGen.writeObject(TYPE_SHORT);
				} else if (val instanceof Float) {
					jsonGen.writeString(((Float) val).toString());
					jsonGen.writeFieldName("t");
					jsonGen.writeObject(TYPE_FLOAT);
				} else if (val instanceof Integer) {
					jsonGen.writeString(((Integer) val).toString());
					jsonGen.writeFieldName("t");
					jsonGen.writeObject(TYPE_INTEGER);
				} else if (val instanceof Long) {
					jsonGen.writeString(((Long) val).toString());
					jsonGen.writeFieldName("t");
					jsonGen.writeObject(TYPE_LONG);
				} else if (val instanceof Boolean) {
					jsonGen.writeString(val.equals(Boolean.TRUE) ? "true" : "false");
					jsonGen.writeFieldName("t");
					jsonGen.writeObject(TYPE_BOOLEAN);
				} else if (val instanceof String) {
					jsonGen.writeString(String.valueOf(val));
					jsonGen.writeFieldName("t");
					jsonGen.writeObject(TYPE_STRING);
				} else if (val instanceof Date) {
					jsonGen.writeString(String.valueOf(((Date) val).getTime()));
					jsonGen.writeFieldName("t");
					jsonGen.writeObject(TYPE_DATE);
				} else if (val instanceof Calendar) {
					jsonGen.writeString(String.valueOf(((Calendar) val).getTimeInMillis()));
					jsonGen.writeFieldName("t");
					jsonGen.writeObject(TYPE_CALENDAR);
				} else {
					jsonGen.writeString(String.valueOf(val));
					jsonGen.writeFieldName("t");
					jsonGen.writeObject(TYPE_STRING);
				}
				jsonGen.writeEndObject();
			}
			jsonGen.writeEndArray();

		} catch (JsonGenerationException e) {
			e.printStackTrace();
			// Nulling the writer makes the method return null instead of a partly written array.
			out = null;
		} catch (JsonProcessingException e) {
			e.printStackTrace();
			out = null;
		} catch (IOException e) {
			e.printStackTrace();
			out = null;
		} finally {
			// The generator is closed in finally so its buffered output is flushed to the
			// StringWriter before the buffer is read.
			if (jsonGen != null) {
				try {
					// close generator
					jsonGen.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return (out == null ? null : out.getBuffer().toString());
	}
	
	/**
	 * Same instance (including both null) is equal; exactly one null is unequal. Two positive IDs
	 * match if equal or if both are in the set checked by isWebMercatorWkid, e.g. 102100 and 3857;
	 * failing that, matching non-null text makes them equal.
	 */
	public static final boolean spatialReferencesEqual(SpatialReference sr1,
			SpatialReference sr2) {
		if (sr1 != sr2) {
			if (sr1 == null || sr2 == null)
				return false;

			if (sr1.getID() > 0 && sr2.getID() > 0) {

				if (sr1.getID() == sr2.getID()
						|| (isWebMercatorWkid(sr1.getID()) && isWebMercatorWkid(sr2
								.getID())))
					return true;
			}

			if (sr1.getText() != null && sr2.getText() != null
					&& sr1.getText().equals(sr2.getText()))
				return true;

			return false;
		}

		return true;
	}

	/**
	 * Any two of these four IDs are treated as the same spatial reference by
	 * spatialReferencesEqual.
	 */
	private final static boolean isWebMercatorWkid(int wkid) {
		return wkid == 102113 || wkid == 3785 || wkid == 102100
				|| wkid == 3857;
	}

	/**
	 * Fills the map from a flat JSON object; does nothing unless the parser is on START_OBJECT.
	 * Integers become Integer, decimals Double, booleans Boolean and null stays null.
	 */
	public static final void readAttributes(JsonParser in,
			Map<String, Object> attributes) throws IOException {
		if (in.getCurrentToken() == JsonToken.START_OBJECT) {
			while (in.nextToken() != JsonToken.END_OBJECT) {
				String curName = in.getCurrentName();
				// Moves from the field name onto its value so the token checks below see the
				// value.
				in.nextToken();
				try {
					if (in.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
						attributes.put(curName, in.getIntValue());
						continue;
					}

					if (in.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT) {
						attributes.put(curName, in.getDoubleValue());
						continue;
					}

					if (in.getCurrentToken() == JsonToken.VALUE_FALSE
							|| in.getCurrentToken() == JsonToken.VALUE_TRUE) {
						attributes.put(curName, in.getBooleanValue());
						continue;
					}

					if (in.getCurrentToken() == JsonToken.VALUE_NULL) {
						attributes.put(curName, null);
						continue;
					}

					// Strings and any other token are stored as their text. The children of a
					// nested object or array are skipped.
					attributes.put(curName, in.getText());
					in.skipChildren();
				}

				catch (JsonParseException notsupported) {
					// getIntValue throws for integers outside int range, so e.g. 3000000000 lands
					// here and is stored as a Long.
					if (in.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
						attributes.put(curName, in.getLongValue());
						continue;
					}

					attributes.put(curName, in.getText());
				}
			}
		}
	}

	/**
	 * Writes a flat JSON object; null or empty map gives null. Entries with a null key are
	 * dropped, null values become JSON null, and Long, Date and other types are written as their
	 * toString text, e.g. {id=Long 7} gives {"id":"7"}.
	 */
	public static final String toJsonObject(Map<String, Object> map)
			throws IOException {
		if (map == null || map.isEmpty())
			return null;
		StringWriter stringWriter = new StringWriter();
		JsonGenerator generator = createGenerator(stringWriter);
		generator.writeStartObject();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			if (entry.getKey() != null) {
				if (entry.getValue() == null) {
					generator.writeNullField(entry.getKey());
					continue;
				}

				if (entry.getValue() instanceof Integer)
					generator.writeNumberField(entry.getKey(),
							((Integer) entry.getValue()).intValue());
				else if (entry.getValue() instanceof Float)
					generator.writeNumberField(entry.getKey(),
							((Float) entry.getValue()).floatValue());
				else if (entry.getValue() instanceof Double)
					generator.writeNumberField(entry.getKey(),
							((Double) entry.getValue()).doubleValue());
				else if (entry.getValue() instanceof Boolean)
					generator.writeBooleanField(entry.getKey(),
							(Boolean) entry.getValue());
				else
					generator.writeStringField(entry.getKey(), entry.getValue()
							.toString());
			}
		}

		generator.writeEndObject();
		generator.close();
		return stringWriter.toString();
	}

	/**
	 * Writes the entry count then each key and value as objects; a null map is written as count 0,
	 * so readMap returns an empty map for it, not null.
	 */
	public static final void writeMap(ObjectOutputStream out,
			Map<String, Object> value) throws IOException {
		if (value == null)
			out.writeInt(0);
		else {
			out.writeInt(value.size());
			for (Map.Entry<String, Object> entry : value.entrySet()) {
				out.writeObject(entry.getKey());
				out.writeObject(entry.getValue());
			}
		}
	}

	/**
	 * Reads back writeMap's layout in order; keys must have been Strings or the cast fails. A
	 * count of zero or less yields an empty map.
	 */
	public static final Map<String, Object> readMap(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		int mapSize = in.readInt();

		if (mapSize > 0) {
			for (int i = 0; i < mapSize; ++i) {
				map.put((String) in.readObject(), in.readObject());
			}
		}

		return map;
	}

	public static final JsonNode readTree(JsonParser in) throws Exception {
		// Reads the whole value at the parser's position into a tree; a null parser gives null.
		return in == null ? null : objectMapper.readTree(in);
	}

	/**
	 * When the parser has no current token it is advanced once, so this call may consume a token.
	 */
	public static final boolean atStartObject(JsonParser in) throws Exception {
		boolean atStart = (in.getCurrentToken() == null) ? (in.nextToken() == JsonToken.START_OBJECT)
				: (in.getCurrentToken() == JsonToken.START_OBJECT);

		return atStart;
	}

	/**
	 * A MappingJsonFactory is created per call because its generators carry an ObjectMapper codec,
	 * which writeObject needs for maps, lists and beans.
	 */
	public final static String toJson(Object value) throws Exception {
		StringWriter s = new StringWriter();
		MappingJsonFactory jsonFactory = new MappingJsonFactory();
		JsonGenerator jsonGen = jsonFactory.createJsonGenerator(s);
		jsonGen.writeObject(value);
		jsonGen.close();
		s.close();
		return s.getBuffer().toString();
	}

	public final static String toJsonWithMapper(Object value) throws Exception {
		StringWriter s = new StringWriter();
		ObjectMapper mapper = new ObjectMapper();
		MappingJsonFactory jsonFactory = new MappingJsonFactory();
		JsonGenerator jsonGen = jsonFactory.createJsonGenerator(s);
		mapper.writeValue(jsonGen, value);
		jsonGen.close();
		s.close();
		return s.getBuffer().toString();
	}

	/**
	 * Joins elements with their toString text, null elements appearing as "null"; a null separator
	 * means a single space. Example: [1,2,3] with "-" gives "1-2-3"; a null array gives null.
	 */
	public static final String join(Object[] array, String separator)
			throws Exception {
		StringBuilder builder = null;

		if (array != null) {
			builder = new StringBuilder();
			boolean first = true;
			for (Object val : array) {
				if (!first) {
					builder.append(separator == null ? " " : separator);
				} else {
					first = false;
				}

				builder.append(val);
			}
		}

		return builder == null ? null : builder.toString();
	}

	// Json deserialization.

	public static final Geometry readGeometry(JsonParser reader) {
		// Returns only the geometry, dropping the spatial reference that readMapGeometry keeps.
		MapGeometry mapGeometry = GeometryEngine.jsonToGeometry(reader);
		return mapGeometry == null ? null : mapGeometry.getGeometry();
	}

	public static final MapGeometry readMapGeometry(JsonParser reader) {
		return GeometryEngine.jsonToGeometry(reader);
	}

	/**
	 * Maps the five Esri type names to Geometry.Type; any other name, or null, gives null.
	 * geometryTypeToString is the inverse.
	 */
	public static final Geometry.Type parseGeometryType(String geometryTypeName) {
		return POINT_TYPE_NAME.equals(geometryTypeName) ? Geometry.Type.POINT
				: MULTIPOINT_TYPE_NAME.equals(geometryTypeName) ? Geometry.Type.MULTIPOINT
						: POLYLINE_TYPE_NAME.equals(geometryTypeName) ? Geometry.Type.POLYLINE
								: POLYGON_TYPE_NAME.equals(geometryTypeName) ? Geometry.Type.POLYGON
										: ENVELOPE_TYPE_NAME
												.equals(geometryTypeName) ? Geometry.Type.ENVELOPE
												: null;

	}

	/**
	 * Types without an Esri name here, such as LINE, give null.
	 */
	public static final String geometryTypeToString(Geometry.Type geometryType) {

		String typeName = null;
		if (Geometry.Type.POINT.equals(geometryType)) {
			typeName = POINT_TYPE_NAME;
		} else if (Geometry.Type.MULTIPOINT.equals(geometryType)) {
			typeName = MULTIPOINT_TYPE_NAME;
		} else if (Geometry.Type.POLYLINE.equals(geometryType)) {
			typeName = POLYLINE_TYPE_NAME;
		} else if (Geometry.Type.POLYGON.equals(geometryType)) {
			typeName = POLYGON_TYPE_NAME;
		} else if (Geometry.Type.ENVELOPE.equals(geometryType)) {
			typeName = ENVELOPE_TYPE_NAME;
		}
		return typeName;
	}

	/**
	 * Writes {"wkid":N,"latestWkid":M} when the ID is not -1, otherwise {"wkt":text}; with neither
	 * it closes the generator and throws.
	 */
	public static final String spatialReferenceToJson(SpatialReference sr)
			throws Exception {
		StringWriter s = new StringWriter();
		JsonGenerator jsonGen = createGenerator(s);
		jsonGen.writeStartObject();
		if (sr.getID() != -1) {
			jsonGen.writeNumberField("wkid", sr.getID());
			jsonGen.writeNumberField("latestWkid", sr.getLatestID());
		} else if (sr.getText() != null) {
			jsonGen.writeStringField("wkt", sr.getText());
		} else {
			jsonGen.close();
			throw new Exception("The input spatial reference is invalid");
		}
		jsonGen.writeEndObject();
		jsonGen.close();
		return s.toString();
	}

	public static final Renderer readGraphicRenderer(JsonParser in)
			throws Exception {
		return createRenderer(in, Graphic.class);
	}

	public static final Renderer readFeatureRenderer(JsonParser in)
			throws Exception {
		return createRenderer(in, Feature.class);
	}
	   /**
	    * Reads the whole renderer object as a tree and picks the class from its "type" text; a
	    * missing or unknown type returns null. Each class is loaded by name and built through a
	    * constructor taking the JsonNode root.
	    */
	   @SuppressWarnings({ "unchecked", "rawtypes" })
	   private static final <V> Renderer createRenderer(JsonParser in, Class<V> type) throws Exception {
		    Renderer renderer = null;
		    JsonNode root = objectMapper.readTree(in);

		    JsonNode node = null;
		    if (root != null)
		      node = root.get("type");

		    if (node != null) {
		      String renType = node.getTextValue();
		      if ("simple".equals(renType))
		      {
		        Constructor ct = Class.forName("com.esri.core.renderer.SimpleRenderer").getConstructor(new Class[] { JsonNode.class });

		        renderer = (Renderer)ct.newInstance(new Object[] { root });
		      } else if ("uniqueValue".equals(renType))
		      {
		        Constructor ct = Class.forName("com.esri.core.renderer.UniqueValueRenderer").getConstructor(new Class[] { JsonNode.class });

		        renderer = (Renderer)ct.newInstance(new Object[] { root });
		      } else if ("classBreaks".equals(renType))
		      {
		        Constructor ct = Class.forName("com.esri.core.renderer.ClassBreaksRenderer").getConstructor(new Class[] { JsonNode.class });

		        renderer = (Renderer)ct.newInstance(new Object[] { root });
		      } else if ("dictionary".equals(renType))
		      {
		        Class dictionaryRenderer = Class.forName("com.esri.core.renderer.DictionaryRenderer");
		        // getDeclaredConstructor finds a constructor of any access, and setAccessible lets
		        // it be invoked even when it is not public.
		        Constructor ct = dictionaryRenderer.getDeclaredConstructor(new Class[] { JsonNode.class });

		        ct.setAccessible(true);

		        renderer = (Renderer)ct.newInstance(new Object[] { root });
		      }
		    }
		    return renderer; } 

	public static final Symbol readSymbol(JsonParser in) throws Exception
	{
		return SymbolParser.parse(in);
	}

	/**
	 * Same as readSymbol, but any exception is printed and null is returned.
	 */
	public static Symbol readSymbolSafely(JsonParser in)
	{
		Symbol symbol = null;

		try {
			symbol = SymbolParser.parse(in);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return symbol;
	}

	public static String graphicToJson(Graphic graphic,
			SpatialReference sr) throws Exception {
		return featureToJson(graphic, sr, true);
	}

	/**
	 * Writes {"attributes":{...},"geometry":{...}}; the geometry is omitted when absent or when
	 * writeGeometry is false. graphicToJson always passes true.
	 */
	public static String featureToJson(Feature feature,
			SpatialReference sr, boolean writeGeometry) throws Exception {
		StringWriter s = new StringWriter();
		MappingJsonFactory jsonFactory = new MappingJsonFactory();
		JsonGenerator jsonGen = jsonFactory.createJsonGenerator(s);
		jsonGen.writeStartObject();
		java.util.Map<String, Object> writeAttrs = feature.getAttributes();
		// this deals with the complex object in attributes fields
		jsonGen.writeFieldName("attributes");
		// The mapping factory's codec lets nested values in the attribute map be serialized as
		// JSON objects or arrays.
		jsonGen.writeObject(writeAttrs);
		if (feature.getGeometry() != null && writeGeometry) {
			jsonGen.writeFieldName("geometry");
			String geoJson = GeometryEngine.geometryToJson(sr,
					feature.getGeometry());
			// The geometry is already JSON text, so it is inserted raw rather than quoted as a
			// string.
			jsonGen.writeRawValue(geoJson);
		}
		jsonGen.writeEndObject();
		jsonGen.close();
		return s.getBuffer().toString();
	}

	/**
	 * Builds a Graphic from an object with "geometry" and "attributes" members, skipping other
	 * members; no symbol is read. Returns null when the parser is not on START_OBJECT, and missing
	 * members leave the geometry or attributes null.
	 */
	public static Graphic readGraphic(JsonParser in) throws Exception {
		Graphic graphic = null;

		if (in.getCurrentToken() == JsonToken.START_OBJECT) {
			Geometry geometry = null;
			Map<String, Object> attributes = null;

			while (in.nextToken() != JsonToken.END_OBJECT) {
				String curName = in.getCurrentName();
				// Positions the parser on the member's value, which readGeometry and
				// readAttributes expect as their start token.
				in.nextToken();
				if ("geometry".equals(curName)) {
					geometry = readGeometry(in);
				} else if ("attributes".equals(curName)) {
					attributes = new LinkedHashMap<String, Object>();
					readAttributes(in, attributes);
				} else {
					in.skipChildren();
				}
			}
			graphic = new Graphic(geometry, null, attributes);
		}

		return graphic;
	}

	public static final JsonGenerator createGenerator(StringWriter writer)
			throws IOException {
		return jsonFactory.createJsonGenerator(writer);
	}

	/**
	 * Relaxed parsing: backslash before any character, raw control characters inside strings, and
	 * NaN or Infinity as numbers are accepted. The stream and byte-array overloads enable the same
	 * three features.
	 */
	public static final JsonParser createParser(String jsonString)
			throws IOException {
		JsonParser in = jsonFactory.createJsonParser(jsonString);
		in.enable(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER);
		in.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
		in.enable(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS);
		return in;
	}

	public static final JsonParser createParser(java.io.InputStream stream)
			throws IOException {
		JsonParser in = jsonFactory.createJsonParser(stream);
		in.enable(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER);
		in.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
		in.enable(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS);
		return in;
	}

	public static final ObjectMapper getObjectMapper() {
		return objectMapper;
	}

	public static final String getString(JsonNode node, String name) {
		return getStringOrDefault(node, name, null);
	}

	/**
	 * node must be non-null; a missing child gives the default, while a present non-text child
	 * gives null from getTextValue.
	 */
	public static final String getStringOrDefault(JsonNode node, String name,
			String defaultString) {
		JsonNode child = node.get(name);
		return child != null ? child.getTextValue() : defaultString;
	}

	/**
	 * Null and empty strings are both left out of the output.
	 */
	public static final void writeOptionalString(JsonGenerator generator,
			String name, String value) throws Exception {
		if (value != null && value.length() > 0) {
			generator.writeStringField(name, value);
		}
	}

	/**
	 * Returns the field's text encoded with the platform default charset, or null when the field
	 * or its text is missing.
	 */
	public static final byte[] getBytes(JsonNode node, String name)
			throws Exception {
		byte[] bytes = null;
		JsonNode child = node.get(name);

		if (child != null) {
			String base64 = child.getTextValue();
			if (base64 != null) {
				bytes = base64.getBytes();
			}
		}

		return bytes;
	}

	public static final void writeBinary(JsonGenerator generator, String name,
			byte[] data) throws Exception {
		// writeBinaryField emits the bytes as a base64 string; null data writes no field.
		if (data != null) {
			generator.writeBinaryField(name, data);
		}
	}

	public static final int getInt(JsonNode node, String name, int defaultInt) {
		JsonNode child = node.get(name);
		return (child != null) ? child.getIntValue() : defaultInt;
	}

	public static final void writeInt(JsonGenerator generator, String name,
			int num) throws Exception {
		generator.writeNumberField(name, num);
	}

	public static final void writeLong(JsonGenerator generator, String name,
			long num) throws Exception {
		generator.writeNumberField(name, num);
	}

	public static final float getFloat(JsonNode node, String name,
			float defaultFloat) {
		JsonNode child = node.get(name);
		// The child is read as a double and then narrowed to float.
		return (float) ((child != null) ? child.getDoubleValue() : defaultFloat);
	}

	public static final void writeFloat(JsonGenerator generator, String name,
			float num) throws Exception {
		generator.writeNumberField(name, num);
	}

	public static final void writeDouble(JsonGenerator generator, String name,
			double num) throws Exception {
		generator.writeNumberField(name, num);
	}

	/**
	 * Formats with at most the given fraction digits, US symbols and no grouping, so the output
	 * always uses '.' and no separators; e.g. 3.14159 with 2 decimals writes 3.14, and 1234567.5
	 * writes 1234567.5. DecimalFormat rounds HALF_EVEN by default.
	 */
	public static final void writeRoundedDouble(JsonGenerator generator,
			String name, double num, int decimals) throws Exception {
		DecimalFormat numberFormat = new DecimalFormat();
		numberFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
		numberFormat.setMaximumFractionDigits(decimals);
		numberFormat.setGroupingUsed(false);
		generator.writeFieldName(name);
		// Written raw so the formatted digits appear as a JSON number, not a string.
		generator.writeRawValue(numberFormat.format(num));
	}

	public static final void writeBoolean(JsonGenerator generator, String name,
			boolean value) throws Exception {
		generator.writeBooleanField(name, value);
	}

	public static final void writeIntArray(JsonGenerator generator,
			String name, int[] values) throws Exception {
		if (values != null) {
			generator.writeArrayFieldStart(name);
			for (int i = 0; i < values.length; ++i) {
				generator.writeNumber(values[i]);
			}
			generator.writeEndArray();
		}
	}

	public static final void writeDoubleArray(JsonGenerator generator,
			String name, double[] values) throws Exception {
		if (values != null) {
			generator.writeArrayFieldStart(name);
			for (int i = 0; i < values.length; ++i) {
				generator.writeNumber(values[i]);
			}
			generator.writeEndArray();
		}
	}

	public static final void writeStringArray(JsonGenerator generator,
			String name, String[] values) throws Exception {
		if (values != null) {
			generator.writeArrayFieldStart(name);
			for (int i = 0; i < values.length; ++i) {
				generator.writeString(values[i]);
			}
			generator.writeEndArray();
		}
	}

	/**
	 * Reads a [R,G,B,A] array and packs it as ARGB, e.g. [255,0,0,128] gives 0x80FF0000; the array
	 * needs at least four elements. A missing or non-array member returns the default.
	 */
	public static final int getColor(JsonNode node, String name, int defaultColor) {
		JsonNode color = node.get(name);
		if (color != null && color instanceof ArrayNode) {
			ArrayNode colorRGB = (ArrayNode) color;
			defaultColor = packArgb(colorRGB.get(3).getIntValue(),
					colorRGB.get(0).getIntValue(),
					colorRGB.get(1).getIntValue(),
					colorRGB.get(2).getIntValue());
		}
		return defaultColor;
	}

	/**
	 * Components are expected in 0..255; larger values would spill into the neighbouring byte.
	 */
	private final static int packArgb(int a, int r, int g, int b) {
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	/**
	 * Inverse of getColor's packing: 0x80FF0000 writes [255,0,0,128].
	 */
	public static final void writeColor(JsonGenerator generator, String name,
			int color) throws Exception {
		generator.writeArrayFieldStart(name);
		generator.writeNumber((color >> 16) & 0xFF);// R
		generator.writeNumber((color >> 8) & 0xFF);// G
		generator.writeNumber((color) & 0xFF);// B
		// The mask drops the sign bits that >> copies in when alpha is 128 or more and the int is
		// negative.
		generator.writeNumber((color >> 24) & 0xFF);// A
		generator.writeEndArray();
	}

	/**
	 * Reads the nested name.size value, falling back to the default when either level is missing.
	 */
	public static final float getSymbolSize(JsonNode node, String name,
			float defaultSize) {
		double size = defaultSize;
		JsonNode symbol = node.get(name);
		if (symbol != null) {
			JsonNode symbolSize = symbol.get("size");
			if (symbolSize != null) {
				size = symbolSize.getDoubleValue();
			}
		}
		return (float) size;
	}

	/**
	 * Writes {name:{"size":n}} only for positive sizes; the size is truncated, so 7.9 is written
	 * as 7.
	 */
	public static final void writeSymbolSize(JsonGenerator generator,
			String name, float size) throws Exception {
		if (size > 0) {
			generator.writeObjectFieldStart(name);
			generator.writeNumberField("size", (int) size);
			generator.writeEndObject();
		}
	}

	/**
	 * Parser must be on START_ARRAY; each element is read with getDoubleValue. An empty array, or
	 * any other start token, returns null rather than an empty array.
	 */
	public static final double[] readDoubleArray(JsonParser in)
			throws IOException, JsonParseException {
		double[] array = null;
		if (in.getCurrentToken() == JsonToken.START_ARRAY) {
			java.util.ArrayList<Double> values = new java.util.ArrayList<Double>();
			while (in.nextToken() != JsonToken.END_ARRAY) {
				values.add(in.getDoubleValue());
			}

			if (!values.isEmpty()) {
				array = new double[values.size()];
				int index = 0;
				for (Double d : values) {
					array[index++] = d;
				}
			}
		}

		return array;
	}

	/**
	 * A null array gives a null parser instead of throwing.
	 */
	public static final JsonParser createParser(byte[] bytes)
			throws JsonParseException, IOException {
		JsonParser in = null;

		if (bytes != null) {
			in = jsonFactory.createJsonParser(bytes);
			in.enable(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER);
			in.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
			in.enable(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS);
		}

		return in;
	}

	/**
	 * Parser must be on START_OBJECT; only "timeZone" is read and other members are skipped.
	 * TimeZone.getTimeZone returns GMT for unrecognized IDs, and a repeated member keeps the last
	 * value.
	 */
	public static final java.util.TimeZone readTimeZone(JsonParser in)
			throws JsonParseException, IOException {
		java.util.TimeZone timezone = null;
		if (in.getCurrentToken() == JsonToken.START_OBJECT) {
			while (in.nextToken() != JsonToken.END_OBJECT) {
				String curName = in.getCurrentName();
				in.nextToken();
				if ("timeZone".equals(curName)) {
					timezone = java.util.TimeZone.getTimeZone(in.getText());
				} else {
					in.skipChildren();
				}
			}
		}

		return timezone;
	}

	/**
	 * Same contract as readDoubleArray, reading each element with getLongValue.
	 */
	public static long[] readLongArray(JsonParser in)
			throws JsonParseException, IOException {
		long[] array = null;
		if (in.getCurrentToken() == JsonToken.START_ARRAY) {
			java.util.ArrayList<Long> values = new java.util.ArrayList<Long>();
			while (in.nextToken() != JsonToken.END_ARRAY) {
				values.add(in.getLongValue());
			}

			if (!values.isEmpty()) {
				array = new long[values.size()];
				int index = 0;
				for (Long d : values) {
					array[index++] = d.longValue();
				}
			}
		}

		return array;
	}

	/**
	 * Points and multipoints map to POINT, lines and polylines to LINE, envelopes and polygons to
	 * POLYGON; null or any other type gives NONE.
	 */
	public static final FeatureTemplate.DRAWING_TOOL getDrawingTool(Geometry.Type geometryType) {
		FeatureTemplate.DRAWING_TOOL drawingTool = FeatureTemplate.DRAWING_TOOL.NONE;

		if (geometryType != null) {
			switch (geometryType) {
			case POINT:
				drawingTool = FeatureTemplate.DRAWING_TOOL.POINT;
				break;
			case MULTIPOINT:
				drawingTool = FeatureTemplate.DRAWING_TOOL.POINT;
				break;
			case LINE:
				drawingTool = FeatureTemplate.DRAWING_TOOL.LINE;
				break;
			case POLYLINE:
				drawingTool = FeatureTemplate.DRAWING_TOOL.LINE;
				break;
			case ENVELOPE:
				drawingTool = FeatureTemplate.DRAWING_TOOL.POLYGON;
				break;
			case POLYGON:
				drawingTool = FeatureTemplate.DRAWING_TOOL.POLYGON;
				break;
			default:
				drawingTool = FeatureTemplate.DRAWING_TOOL.NONE;
			}
		}
		return drawingTool;
	}

	/**
	 * Skips negative values and joins the rest with commas, e.g. [3,-1,5] gives "3,5"; an empty or
	 * all-negative array gives "".
	 */
	public static final String joinIntArray(int[] values) {
		StringBuilder builder = new StringBuilder();

		boolean isFirstValue = true;
		for (int value : values) {
			if (value < 0) {
				continue;
			}

			if (isFirstValue) {
				builder.append(value);
				isFirstValue = false;
			} else {
				builder.append(',').append(value);
			}
		}

		return builder.toString();
	}

	/**
	 * Skips null entries and joins the rest with commas, e.g. ["a",null,"b"] gives "a,b"; an empty
	 * array gives "".
	 */
	public static final String joinStringArray(String[] values) {
		StringBuilder builder = new StringBuilder();

		boolean isFirstValue = true;
		for (String value : values) {
			if (value == null) {
				continue;
			}

			if (isFirstValue) {
				builder.append(value);
				isFirstValue = false;
			} else {
				builder.append(',').append(value);
			}
		}

		return builder.toString();
	}

}
