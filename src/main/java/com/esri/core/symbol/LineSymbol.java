package com.esri.core.symbol;

import android.graphics.Color;

import com.esri.core.internal.util.EsriJsonUtils;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * Symbol used to render a polyline.
 * 
 */
public abstract class LineSymbol implements Symbol {

	private static final long serialVersionUID = 1L;

	/**
	 * Default color is opaque green; width defaults to 0.
	 */
	int color = Color.argb(255, 0, 255, 0);
	boolean antiAlias = true;
	float width;

	public LineSymbol() {

	}

	/**
	 * Missing JSON fields keep these defaults.
	 */
	public LineSymbol(JsonNode item) throws Exception {
		color = EsriJsonUtils.getColor(item, "color", color);
		width = EsriJsonUtils.getFloat(item, "width", width);
	}

	/**
	 * @return The color of this line symbol.
	 * @category accessors
	 */
	public int getColor() {
		return color;
	}

	/**
	 * Sets the color of this line symbol.
	 * 
	 * @param vcolor
	 *            The color of this line symbol in the format Color.RGB()
	 * @category accessors
	 */
	public LineSymbol setColor(int vcolor) {
		this.color = vcolor;
		return this;
	}

	/**
	 * @return The width of the line in screen points.
	 * @category accessors
	 */
	public float getWidth() {
		return width;
	}

	/**
	 * Sets the width of this line symbol. The width is specified in screen
	 * points. The default value of width is 0.
	 * 
	 * @param vwidth
	 *            The width of this line symbol.
	 * @category accessors
	 */
	public LineSymbol setWidth(float vwidth) {
		this.width = vwidth;
		return this;
	}

	/**
	 * Gets the transparency of this line symbol. The transparency of this
	 * line symbol is specified using an integer.
	 * 
	 * @return The transparency of this line symbol.
	 * @category accessors
	 */
	public int getAlpha() {
		return Color.alpha(color);
	}

	/**
	 * Sets the transparency of this line symbol. The transparency of this
	 * line symbol is specified using an integer.
	 * 
	 * @param valpha
	 *            The transparency of this line symbol in integer format
	 * @category accessors
	 */
	public LineSymbol setAlpha(int valpha) {
		// Overwrites the alpha byte only; for example 0x80 on 0xFF00FF00 gives 0x8000FF00. Alpha
		// is unmasked, so values above 255 spill past bit 31.
		color = valpha << 24 | (color & 0x00ffffff);
		return this;
	}

	/**
	 * Gets if antialiasing is enabled.
	 * 
	 * @return True if antialiasing is enabled.
	 */
	public boolean isAntiAlias() {
		return antiAlias;
	}

	/**
	 * Set if antialiasing is enabled.
	 * 
	 * @param vantiAlias
	 *            True to enable antialiasing.
	 * @return this line symbol.
	 * @category accessors
	 */
	public LineSymbol setAntiAlias(boolean vantiAlias) {
		this.antiAlias = vantiAlias;
		return this;
	}

	/**
	 * antiAlias is not serialized, so it is lost in a JSON round trip but still counts in equals
	 * and hashCode.
	 */
	void writeProperties(JsonGenerator generator) throws Exception {
		EsriJsonUtils.writeColor(generator, "color", color);
		EsriJsonUtils.writeFloat(generator, "width", width);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the same constants Boolean.hashCode uses.
		result = prime * result + (antiAlias ? 1231 : 1237);
		result = prime * result + color;
		result = prime * result + Float.floatToIntBits(width);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LineSymbol other = (LineSymbol) obj;
		if (antiAlias != other.antiAlias)
			return false;
		if (color != other.color)
			return false;
		// A primitive == comparison, so NaN widths are never equal while hashCode treats them
		// alike; MarkerSymbol compares bit patterns instead.
		if (width != other.width)
			return false;
		return true;
	}

}
