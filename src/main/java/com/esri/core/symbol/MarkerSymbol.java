package com.esri.core.symbol;

import com.esri.core.internal.util.EsriJsonUtils;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Symbol used to render a point.
 * 
 * <ul>
 * <li>{@link SimpleMarkerSymbol}: the simple marker symbol
 * <li>{@link PictureMarkerSymbol}: the picture marker symbol
 * <li>{@link TextSymbol}: the text marker symbol
 * </ul>
 * 
 */
public abstract class MarkerSymbol implements Symbol {

	private static final long serialVersionUID = 1L;

	/**
	 * alpha is not part of copying, JSON, equals or hashCode.
	 */
	int alpha = 255;
	float height, offsetX, offsetY, width, angle = 0;

	public MarkerSymbol() {
	}

	/**
	 * Copies geometry only; alpha keeps its default of 255.
	 */
	public MarkerSymbol(MarkerSymbol copy) {
		if (copy == null) {
			throw new IllegalArgumentException("The MarkerSymbol object is null.");
		}
		angle = copy.angle;
		height = copy.height;
		width = copy.width;
		offsetX = copy.offsetX;
		offsetY = copy.offsetY;
	}
	
	public MarkerSymbol(JsonNode item) {
	    if (item == null) {
	      throw new IllegalArgumentException("The JsonNode object is null.");
	    }
		// Each field keeps its current value when absent from the JSON.
		offsetX = EsriJsonUtils.getFloat(item, "xoffset", offsetX);
		offsetY = EsriJsonUtils.getFloat(item, "yoffset", offsetY);
		width = EsriJsonUtils.getFloat(item, "width", width);
		height = EsriJsonUtils.getFloat(item, "height", height);
		angle = EsriJsonUtils.getFloat(item, "angle", angle);
	}

	/**
	 * Gets the angle of rotation.
	 * 
	 * @return the rotation angle (in degrees).
	 */
	public float getAngle() {
		return angle;
	}

	/**
	 * Sets the angle of rotation.
	 * 
	 * @param angle
	 *            the rotation angle (in degrees).
	 * 
	 * @return Reference to `this' for chaining `set' methods.
	 */
	public MarkerSymbol setAngle(float angle) {
		this.angle = angle;
		return this;
	}

	/**
	 * @return the size of the width of this marker symbol.
	 * @category accessors
	 */
	public float getWidth() {
		return width;
	}

	/**
	 * Sets the size of the width of this marker symbol.
	 * 
	 * @param vwidth
	 *            The size to set the width to (in screen units).
	 * @category accessors
	 */
	protected void setWidth(float vwidth) {
		this.width = vwidth;
	}

	/**
	 * @return the size of the height of this marker symbol.
	 * @category accessors
	 */
	public float getHeight() {
		return height;
	}

	/**
	 * Sets the size of the height of this marker symbol.
	 * 
	 * @param vheight
	 *            The size to set the height to (in screen units).
	 * @category accessors
	 */
	protected void setHeight(float vheight) {
		this.height = vheight;
	}

	/**
	 * @return the offset of this marker symbol along the X axis.
	 * @category accessors
	 */
	public float getOffsetX() {
		return offsetX;
	}

	/**
	 * Sets the offset of this marker symbol along the X axis.
	 * 
	 * @param offsetX
	 *            the offset to set to this marker symbol (in screen units).
	 * 
	 * @return Reference to `this' for chaining `set' methods.
	 * @category accessors
	 */
	public MarkerSymbol setOffsetX(float offsetX) {
		this.offsetX = offsetX;
		return this;
	}

	/**
	 * @return the offset of the marker along the Y axis.
	 * @category accessors
	 */
	public float getOffsetY() {
		return offsetY;
	}

	/**
	 * Sets the offset of this marker symbol along the Y axis.
	 * 
	 * @param offsetY
	 *            the offset to set to this marker symbol (in screen units).
	 * 
	 * @return Reference to `this' for chaining `set' methods.
	 * @category accessors
	 */
	public MarkerSymbol setOffsetY(float offsetY) {
		this.offsetY = offsetY;
		return this;
	}

	void writeProperties(JsonGenerator generator) throws Exception {
		EsriJsonUtils.writeFloat(generator, "xoffset", offsetX);
		EsriJsonUtils.writeFloat(generator, "yoffset", offsetY);
		EsriJsonUtils.writeFloat(generator, "width", width);
		EsriJsonUtils.writeFloat(generator, "height", height);
		EsriJsonUtils.writeFloat(generator, "angle", angle);
	}

	/**
	 * Returns null for null, empty or unrecognized input. The type is found by substring order, so
	 * esriSMS wins over esriPMS and esriTS.
	 */
	public static MarkerSymbol fromJson(String jsonSymbol) throws Exception {
		MarkerSymbol markerSym = null;
		if ((jsonSymbol != null) && (!jsonSymbol.isEmpty())){

		ObjectMapper mapper = new ObjectMapper();
		JsonFactory factory = mapper.getJsonFactory();
		JsonParser parser = factory.createJsonParser(jsonSymbol);

		JsonNode item = parser.readValueAsTree();
		
		if (jsonSymbol.contains("esriSMS")) {
			markerSym = new SimpleMarkerSymbol(item);
		} else if (jsonSymbol.contains("esriPMS")) {
			markerSym = new PictureMarkerSymbol(item);
		} else if (jsonSymbol.contains("esriTS")) {
			markerSym = new TextSymbol(item);
		}

		}
		return markerSym;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(height);
		result = prime * result + Float.floatToIntBits(offsetX);
		result = prime * result + Float.floatToIntBits(offsetY);
		result = prime * result + Float.floatToIntBits(width);
		result = prime * result + Float.floatToIntBits(angle);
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
		MarkerSymbol other = (MarkerSymbol) obj;
		// Bit comparison makes NaN equal to NaN and 0.0 unequal to -0.0, which keeps equals
		// consistent with hashCode.
		if (Float.floatToIntBits(height) != Float.floatToIntBits(other.height))
			return false;
		if (Float.floatToIntBits(offsetX) != Float.floatToIntBits(other.offsetX))
			return false;
		if (Float.floatToIntBits(offsetY) != Float.floatToIntBits(other.offsetY))
			return false;
		if (Float.floatToIntBits(width) != Float.floatToIntBits(other.width))
			return false;
		if (Float.floatToIntBits(angle) != Float.floatToIntBits(other.angle))
			return false;
		return true;
	}

}
