package com.esri.core.symbol;

import android.graphics.Color;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * <p>
 * The SimpleMarkerSymbol is used to render Point geometries and Multipoint geometries. The geometries are
 * represented on the map by a simple circle, square, triangle, etc.
 * </p>
 * 
 * <p>
 * Following are the different all of SMarkerSymbol.STYLE types for SimpleMarkerSymbol:
 * </p>
 * 
 * <ul>
 * <li>STYLE.CIRCLE</li>
 * <li>STYLE.CROSS</li>
 * <li>STYLE.DIAMOND</li>
 * <li>STYLE.SQUARE</li>
 * <li>STYLE.X</li>
 * <li>STYLE.TRIANGLE</li>
 * </ul>
 * 
 */
public class SimpleMarkerSymbol extends MarkerSymbol {

  /**
   * Type of symbol representation.
   */
  public static final String TYPE = "esriSMS";

  /**
   * Marker STYLE for SimpleMarkerSymbol.
   */
  public enum STYLE {

    /**
     * Marker shapes. Each value is the string used for "style" in JSON.
     */
    CIRCLE("esriSMSCircle"), CROSS("esriSMSCross"), DIAMOND("esriSMSDiamond"), SQUARE("esriSMSSquare"), X(
        "esriSMSX"), TRIANGLE("esriSMSTriangle");

    String value;

    private STYLE(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }

    /**
     * Null or unrecognized text returns null.
     */
    public static STYLE fromString(String v) {
      STYLE style = null;
      if ("esriSMSCircle".equals(v))
        style = CIRCLE;
      else if ("esriSMSCross".equals(v))
        style = CROSS;
      else if ("esriSMSDiamond".equals(v))
        style = DIAMOND;
      else if ("esriSMSSquare".equals(v))
        style = SQUARE;
      else if ("esriSMSX".equals(v))
        style = X;
      else if ("esriSMSTriangle".equals(v))
        style = TRIANGLE;
      return style;
    }

    @Override
    public String toString() {
      return value;
    }

  };

	private static final long serialVersionUID = 1L;

	/**
	 * Default color is opaque red. The JSON constructor keeps it when "color" is absent.
	 */
	private int color = Color.argb(255, 255, 0, 0);
	private SimpleLineSymbol outline;
	private float size;
	private STYLE style;

	/**
	 * Constructs an SimpleMarkerSymbol from the given color, size and STYLE.
	 * 
	 * @param color
	 *          Circle color.
	 * @param size
	 *          Width and height of circle.
	 * 
	 * @param style
	 *          STYLE of marker symbol.
	 */
	public SimpleMarkerSymbol(int color, int size, STYLE style) {
		super();
		setColor(color);
		// setSize also sets width and height, so the marker is always square.
		setSize(size);
		setStyle(style);
	}

	/**
	 * Constructs a deep-copy SimpleMarkerSymbol.
	 * 
	 */
	public SimpleMarkerSymbol(SimpleMarkerSymbol other) throws Exception {
		// The base copy is followed by setSize, which overwrites width and height with the
		// source's size.
		super(other);

		this.setColor(other.getColor());
		this.setSize(other.getSize());
		this.setStyle(other.getStyle());
		if (other.outline != null) {
			// The outline is copied, so the two symbols do not share it.
			this.outline = (SimpleLineSymbol) other.getOutline().copy();
		} else {
			this.outline = null;
		}
	}

	/**
	 * Constructs a SimpleMarkerSymbol from its json representation.
	 */
	public SimpleMarkerSymbol(JsonNode content) throws Exception {
		super(content);

		color = EsriJsonUtils.getColor(content, "color", color);
		// size is still 0 here, so a missing "size" stays 0. It is assigned directly, so width and
		// height keep the values the base constructor read.
		size = EsriJsonUtils.getInt(content, "size", (int) size);
		String styleStr = EsriJsonUtils.getString(content, "style");

		JsonNode outlineJson = content.get("outline");
		if (outlineJson != null) {
			outline = new SimpleLineSymbol(outlineJson);
		}

		// The style stays null when absent or unrecognized.
		if (styleStr != null)
			style = STYLE.fromString(styleStr);
	}

	/**
	 * Returns color of marker symbol.
	 * 
	 * @return color of marker symbol.
	 */
	public int getColor() {
		return color;
	}

	/**
	 * Sets color of marker symbol.
	 * 
	 * @param color
	 *          for circle marker symbol.
	 */
	public SimpleMarkerSymbol setColor(int color) {
		this.color = color;
		return this;
	}

	/**
	 * Returns size of the marker symbol.
	 * 
	 * @return size of the marker symbol.
	 */
	public float getSize() {
		return size;
	}

	/**
	 * <p>
	 * Sets the size of the marker symbol.
	 * </p>
	 * 
	 * @param size
	 *          the size of the marker symbol.
	 */
	public SimpleMarkerSymbol setSize(float size) {
		this.size = size;
		setWidth(size);
		setHeight(size);
		return this;
	}

	/**
	 * Returns STYLE of the marker symbol.
	 * 
	 * @return STYLE of the marker symbol.
	 */
	public STYLE getStyle() {
		return style;
	}

	/**
	 * Sets STYLE for the marker symbol.
	 * 
	 * @param style
	 *          for the marker symbol.
	 */
	public SimpleMarkerSymbol setStyle(STYLE style) {
		this.style = style;
		return this;
	}

	/**
	 * Returns LineSymbol used to render outline of the marker symbol.
	 * 
	 * @return The LineSymbol used to render outline of the marker symbol.
	 */
	public SimpleLineSymbol getOutline() {
		return outline;
	}

	/**
	 * Sets LineSymbol used to render outline of the marker symbol.
	 * 
	 * @param outline
	 *          The line symbol the used to render outline of the marker symbol.
	 */
	public SimpleMarkerSymbol setOutline(SimpleLineSymbol outline) {
		this.outline = outline;
		return this;
	}

	@Override
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator json = EsriJsonUtils.createGenerator(writer);
		json.writeStartObject();
		EsriJsonUtils.writeOptionalString(json, "type", TYPE);
		super.writeProperties(json);
		EsriJsonUtils.writeColor(json, "color", color);
		// Size is written as an int, so 7.9 becomes 7.
		EsriJsonUtils.writeInt(json, "size", (int) size);
		// style is null when it was absent or unrecognized in the JSON.
		if (style != null)
			EsriJsonUtils.writeOptionalString(json, "style", style.getValue());
		if (outline != null) {
			json.writeFieldName("outline");
			// writeRaw bypasses the generator's separators, so the colon after the field name is
			// written by hand before the outline's own JSON object.
			json.writeRaw(':');
			json.writeRaw(outline.toJson());
		}
		json.writeEndObject();
		json.close();
		String jsonString = writer.toString();
		return jsonString;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + color;
		result = prime * result + ((outline == null) ? 0 : outline.hashCode());
		result = prime * result + Float.floatToIntBits(size);
		result = prime * result + ((style != null) ? style.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		SimpleMarkerSymbol other = (SimpleMarkerSymbol) obj;
		if (color != other.color)
			return false;
		if (outline == null) {
			if (other.outline != null)
				return false;
		} else if (!outline.equals(other.outline))
			return false;
		if (Float.floatToIntBits(size) != Float.floatToIntBits(other.size))
			return false;
		if (style != other.style)
			return false;
		return true;
	}

	@Override
	public Symbol copy() throws Exception {
		return new SimpleMarkerSymbol(this);
	}
}
