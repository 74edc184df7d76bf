package com.esri.core.symbol;

import android.graphics.Color;

import com.esri.core.internal.util.EsriJsonUtils;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Symbol used to render a polygon.
 * 
 * <ul>
 * <li>{@link SimpleFillSymbol}: the simple polygon symbol
 * <li>{@link PictureFillSymbol}: the picture polygon symbol
 * </ul>
 * 
 */
public abstract class FillSymbol implements Symbol {

	private static final long serialVersionUID = 1L;

	/**
	 * Default fill is fully transparent black, so only the outline shows until a color is set.
	 */
	int color = Color.argb(0, 0, 0, 0);
	/**
	 * Default outline is a black, one point wide simple line.
	 */
	LineSymbol outline = new SimpleLineSymbol(Color.BLACK, 1);

	public FillSymbol() {
	}

	/**
	 * Fields absent from the JSON keep the defaults above.
	 */
	public FillSymbol(JsonNode item) throws Exception {
		color = EsriJsonUtils.getColor(item, "color", color);

		JsonNode outlineNode = item.get("outline");
		if (outlineNode != null) {
			outline = (LineSymbol) new SimpleLineSymbol(outlineNode);
		}
	}

	/**
	 * Gets the color of this polygon.
	 * 
	 * @return The color of this polygon.
	 * @category accessors
	 */
	public int getColor() {
		return color;
	}

	/**
	 * Sets the color of this polygon.
	 * 
	 * @param vcolor
	 *            The color of this polygon in the format Color.RGB()
	 * @category accessors
	 */
	public FillSymbol setColor(int vcolor) {
		this.color = vcolor;
		return this;
	}

	/**
	 * Gets the transparency of this polygon. The transparency of this polygon
	 * is specified using an integer.
	 * 
	 * @return The transparency of this polygon.
	 * @category accessors
	 */
	public int getAlpha() {
		return Color.alpha(color);
	}

	/**
	 * Set the transparency of this polygon. The transparency of this polygon is
	 * specified using an integer.
	 * 
	 * @param valpha
	 *            The transparency of this polygon in integer format
	 * @category accessors
	 */
	public FillSymbol setAlpha(int valpha) {
		// Replaces only the top byte; for example alpha 128 on 0x00FF0000 gives 0x80FF0000. Alpha
		// is not masked, so values above 255 overflow into the sign bit.
		color = valpha << 24 | (color & 0x00ffffff);
		return this;
	}

	/**
	 * @return outline of this polygon.
	 * @category accessors
	 */
	public LineSymbol getOutline() {
		return outline;
	}

	/**
	 * Sets the outline of this polygon.
	 * 
	 * @param outline
	 *            The outline of this polygon.
	 * 
	 * @category accessors
	 */
	public FillSymbol setOutline(LineSymbol outline) {
		this.outline = outline;
		return this;
	}

	void writeProperties(JsonGenerator generator) throws Exception {
		EsriJsonUtils.writeColor(generator, "color", color);
		if (outline != null) {
			generator.writeFieldName("outline");
			// The field name is written, then a raw colon and raw JSON, so the outline's JSON is
			// spliced in as the value.
			generator.writeRaw(':');
			generator.writeRaw(outline.toJson());
		}
	}

	/**
	 * Returns null for null, empty, or unrecognized input; the type is chosen by substring search
	 * on the whole text, not by the "type" field.
	 */
	public static FillSymbol fromJson(String jsonSymbol) throws Exception {
	    FillSymbol fillSym = null;

	    if ((jsonSymbol != null) && (!jsonSymbol.isEmpty())) {

	      ObjectMapper mapper = new ObjectMapper();
	      JsonFactory factory = mapper.getJsonFactory();
	      JsonParser parser = factory.createJsonParser(jsonSymbol);

	      JsonNode item = parser.readValueAsTree();

	      // esriSFS is tested first, so text that contains both markers becomes a
	      // SimpleFillSymbol.
	      if (jsonSymbol.contains("esriSFS")) {
	        fillSym = new SimpleFillSymbol(item);
	      }
	      else if (jsonSymbol.contains(PictureFillSymbol.TYPE)) {
	        fillSym = new PictureFillSymbol(item);
	      }
	    }

	    return fillSym;
	}
 
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + color;
		result = prime * result + ((outline == null) ? 0 : outline.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so different subclasses with equal fields are never equal.
		if (getClass() != obj.getClass())
			return false;
		FillSymbol other = (FillSymbol) obj;
		if (color != other.color)
			return false;
		if (outline == null) {
			if (other.outline != null)
				return false;
		} else if (!outline.equals(other.outline))
			return false;
		return true;
	}

}
