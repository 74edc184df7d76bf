package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.symbol.Symbol;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;

/**
 * A graphic element with a geometry, a symbol and attributes.
 */
public class Graphic implements Feature , Serializable {
	/**
	 * Attribute key that carries a graphic id inside an attribute map. The constructor moves its
	 * value into uid so it never shows up as an ordinary attribute.
	 */
	private static final String INTERNAL_GRAPHIC_UNIQUE_ID = "internalGraphicUniqueID";

	private static final long serialVersionUID = 1L;
	private Symbol symbol = null;
	private Geometry geometry;
	SpatialReference spatialReference = null;
	/**
	 * -1 means the graphic has no id. getId reports the same value.
	 */
	private int uid = -1;
	private int drawOrder = 0;

	/**
	 * graphic attributes.
	 */
	protected final Map<String, Object> attributes = Collections
			.synchronizedMap(new LinkedHashMap<String, Object>());

	/**
	 * Creates an empty graphic.
	 */
	Graphic() {
	};

	/**
	 * Constructor.
	 * 
	 * @param geometry
	 * @param smbl
	 */
	public Graphic(Geometry geometry, Symbol smbl) {
		this.geometry = geometry;
		this.symbol = smbl;

	}

	/**
	 * Constructor.
	 * 
	 * @param geometry
	 * @param smbl
	 * @param attrMap
	 */
	public Graphic(Geometry geometry, Symbol smbl, Map<String, Object> attrMap) {
		this.geometry = geometry;
		this.symbol = smbl;
		setAttributes(attrMap);
		// The id value must be an Integer. null leaves uid at -1, and the key is removed in both
		// cases.
		if (this.attributes!=null&&this.attributes.containsKey(INTERNAL_GRAPHIC_UNIQUE_ID)){
			Integer idx = (Integer) this.attributes.get(INTERNAL_GRAPHIC_UNIQUE_ID);
			uid = (idx==null)?-1:idx;
			this.attributes.remove(INTERNAL_GRAPHIC_UNIQUE_ID);
		}
	}
	
	public int getUid(){
		return uid;
	}

	public Graphic(Geometry geometry, Symbol smbl, int drawOrder){
		this(geometry, smbl);
		this.drawOrder = drawOrder;
	}

	public Graphic(Geometry geometry, Symbol smbl, Map<String, Object> attrMap, int drawOrder){
		this(geometry, smbl, attrMap);
		this.drawOrder = drawOrder;
	}
	
	/**
	 * uid is assigned after delegating, so an explicit uid overrides any id found in attrMap.
	 */
	Graphic(int uid, Geometry geometry, Symbol smbl, Map<String, Object> attrMap){
		this(geometry, smbl, attrMap);
		this.uid = uid;
	}
	
	Graphic(int uid, Geometry geometry, Symbol smbl, Map<String, Object> attrMap, int drawOrder){
		this(uid, geometry, smbl, attrMap);
		this.drawOrder = drawOrder;
	}

	/**
	 * get a copy of the symbol object for the current graphic.
	 * 
	 * @return Symbol: symbol object that define the graphic's appearance. for
	 *         it to be drawn.
	 */
	@Override
	public Symbol getSymbol() {
		// Callers receive a copy. Changing it does not affect this graphic until it is passed back
		// through setSymbol. If copying throws, the stack trace is printed and null is returned.
		Symbol result = null;
		if (this.symbol != null)
			try {
				result = this.symbol.copy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		return result;
	}

	void setSymbol(Symbol newSymbol) {
		this.symbol = newSymbol;

	}

	/**
	 * get geometry object that defines the graphic's location.
	 * 
	 * @return geometry of the graphic
	 */
	@Override
	public Geometry getGeometry() {
		return (this.geometry == null) ? null : this.geometry;
	}

	/**
	 * set new geometry for graphic.
	 * 
	 * @param g
	 *            new geometry for the current graphic.
	 */
	void setGeometry(Geometry g) {
		this.geometry = g;

	}

	/**
	 * Sets a map of attributes to the current graphic. The map contains the
	 * attribute name and the attribute value as the key value pairs.
	 * 
	 * @param attrMap
	 *            map of graphic attributes.
	 */
	void setAttributes(Map<String, Object> attrMap) {
		// A non-empty map is merged into the existing attributes, and keys it lacks are kept. A
		// null or empty map removes every attribute.
		if (attrMap != null && attrMap.size() > 0) {
			this.attributes.putAll(attrMap);
		} else {
			this.attributes.clear();
		}
	}

	/**
	 * Adds a graphic attribute to the graphic.
	 * 
	 * @param attrName
	 *            name of the attribute
	 * @param attrValue
	 *            value of the attribute
	 */
	void addAttribute(String attrName, Object attrValue) {
		this.attributes.put(attrName, attrValue);
	}

	void removeAttribute(String key) {
		this.attributes.remove(key);
	}

	public String[] getAttributeNames() {
		// Returns a snapshot, so later attribute changes do not alter the array.
		return (this.attributes == null) ? null : this.attributes
				.keySet()
				.toArray(new String[0]);
	}

	/**
	 * Returns the value of an attribute
	 * 
	 * @param attrName
	 *            name of the attribute
	 * @return the attribute value or null if the attribute does not exist.
	 */
	@Override
	public Object getAttributeValue(String attrName) {
		return (this.attributes == null) ? null : this.attributes.get(attrName);
	}

	/**
	 * Sets the value of an attribute
	 * 
	 * @param attrName
	 *            name of the attribute
	 * @param attrValue
	 *            value of the attribute
	 * @return the old value of the attribute or null if the attribute is new
	 */
	Object setAttributeValue(String attrName, Object attrValue) {
		return this.attributes.put(attrName, attrValue);
	}

	void removeAllAttribute() {
		this.attributes.clear();
	}

	/**
	 * get a copy of the map of graphic attributes.
	 * 
	 * @return copy of the graphic attributes.
	 */
	@Override
	public Map<String, Object> getAttributes() {
		// Returns a copy in insertion order. Writing to it does not change the graphic.
		return (this.attributes == null) ? null : new LinkedHashMap<String, Object>(
				this.attributes);
	}

	/**
	 * return the spatial reference of the graphic.
	 * 
	 * @return spatialReference of the graphic
	 */
	@Override
	public SpatialReference getSpatialReference() {
		return this.spatialReference;
	}

	public int getDrawOrder() {
		return drawOrder;
	}

	void setDrawOrder(int drawOrder) {
		this.drawOrder = drawOrder;
	}

	/**
	 * The parser must be on START_OBJECT, or null is returned. Unknown keys are skipped together
	 * with their nested content.
	 */
	public static Graphic fromJson(JsonParser jp) throws Exception {
		Graphic graphic = null;

		if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
			return graphic;
		}
		
		graphic = new Graphic();

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jp.getCurrentName();
			jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY

			if ("geometry".equals(fieldName)) {
				MapGeometry mapGeom = EsriJsonUtils.readMapGeometry(jp);
				// The spatial reference comes from the geometry JSON. It is the only place where
				// it is set on a graphic.
				graphic.spatialReference = mapGeom.getSpatialReference();
				graphic.setGeometry(mapGeom.getGeometry());
			} else if ("attributes".equals(fieldName)) {
				LinkedHashMap<String, Object> kvMap = new LinkedHashMap<String, Object>();
				EsriJsonUtils.readAttributes(jp, kvMap);
				graphic.setAttributes(kvMap);
			} else if ("symbol".equals(fieldName)) {
				Symbol symbol = EsriJsonUtils.readSymbolSafely(jp);
				graphic.setSymbol(symbol);
			}else if ("drawOrder".equals(fieldName)) {
				graphic.setDrawOrder(jp.getIntValue());
			} else {
				jp.skipChildren();
			}
		}

		return graphic;
	}

	public static String toJson(Graphic g) throws Exception {
		StringWriter writer = new StringWriter();
		// A mapping factory is used so that writeObject can serialize the attribute map.
		JsonGenerator jg = new MappingJsonFactory().createJsonGenerator(writer);
		jg.writeStartObject();

		// Only attributes and geometry are written. The symbol, draw order and id are left out.
		if (!g.getAttributes().isEmpty()) {
			Map<String, Object> feat_attr = g.getAttributes();
			jg.writeFieldName("attributes");
			jg.writeObject(feat_attr);
		}

		// The geometry carries the spatial reference when the graphic has one.
		if (g.getGeometry() != null) {
			jg.writeFieldName("geometry");
			jg.writeRawValue(GeometryEngine.geometryToJson(
					g.getSpatialReference(), g.getGeometry()));
		}

		jg.writeEndObject();
		jg.close();
		return writer.getBuffer().toString();
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("Graphic [");
		builder.append("ID=").append(uid);
		builder.append(", ");
		builder.append("Geometry=").
				append(this.geometry != null ? this.geometry.getType():null);
		builder.append(", Symbol=").append(symbol);
		builder.append(", Draw Order=").append(drawOrder);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public long getId() {
		// Widens the int uid, so a graphic without an id reports -1.
		return getUid();
	}
}
