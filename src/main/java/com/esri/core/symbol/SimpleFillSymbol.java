package com.esri.core.symbol;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * <p>
 * SimpleFillSymbol is used to render Polygon and Multipoint geometries.
 * </p>
 * 
 */
public class SimpleFillSymbol extends FillSymbol {
  /**
   * Type of symbol representation.
   */
  public static final String TYPE = "esriSFS";

  /**
   * Fill styles. Each value is the string used for "style" in JSON.
   */
  public static enum STYLE {
    NULL("esriSFSNull"), SOLID("esriSFSSolid"), HORIZONTAL("esriSFSHorizontal"), VERTICAL("esriSFSVertical"), FORWARD_DIAGONAL(
        "esriSFSForwardDiagonal"), BACKWARD_DIAGONAL("esriSFSBackwardDiagonal"), CROSS("esriSFSCross"), DIAGONAL_CROSS(
        "esriSFSDiagonalCross");

    private String value;

    private STYLE(String s) {
      value = s;
    }

    public String getValue() {
      return value;
    }

    public static STYLE fromString(String v) {
      STYLE[] values = STYLE.values();
      for (STYLE style : values) {
        if (style.getValue().equals(v)) {
          return style;
        }
      }
      // Null or unrecognized text returns null rather than throwing.
      return null;
    }

    @Override
    public String toString() {
      return value;
    }

  };

  private static final String typeKey = "type";
  private static final String styleKey = "style";

	private static final long serialVersionUID = 1L;

	private STYLE style;

	/**
	 * Constructs an empty SimpleFillSymbol.
	 * 
	 * @param color
	 *          Color of the base fill pattern.
	 * @param stype
	 *          STYLE of the base fill.
	 */
	public SimpleFillSymbol(int color, STYLE stype) {
		super();
		setColor(color);
		// setStyle stores its argument as given, so a null stype leaves the style null.
		style = STYLE.SOLID;
		setStyle(stype);
	}

	/**
	 * Constructs a SimpleFillSymbol from json representation defined by SFillSymbol.
	 * 
	 */
	public SimpleFillSymbol(JsonNode content) throws Exception {
		super(content);
		// A missing or unrecognized style in JSON leaves the style null.
		setStyle(STYLE.fromString(EsriJsonUtils.getString(content, styleKey)));
	}

	/**
	 * Constructs a SimpleFillSymbol with given color and STYLE.SOLID.
	 * 
	 * @param color
	 *          Color of the base fill pattern.
	 */
	public SimpleFillSymbol(int color) {
		this(color, STYLE.SOLID);
	}

	/**
	 * Constructs a deep copy of SimpleFillSymbol.
	 * 
	 */
	public SimpleFillSymbol(SimpleFillSymbol src) throws Exception {
		this(src.getColor(), src.getStyle());
		if (src.outline != null) {
			// The outline is copied through copy(), so the two symbols do not share it.
			this.outline = (com.esri.core.symbol.LineSymbol) src.getOutline().copy();
		} else {
			this.outline = null;
		}
	}

	/**
	 * Set STYLE of the base fill pattern.
	 * 
	 * @param style
	 *          STYLE of the base fill pattern.
	 */
	public SimpleFillSymbol setStyle(STYLE style) {
		this.style = style;
		return this;
	}

	/**
	 * Returns STYLE of the base fill pattern.
	 * 
	 * @return STYLE of the base fill pattern.
	 */
	public STYLE getStyle() {
		return style;
	}

	@Override
	public String toJson() throws Exception {

		StringWriter writer = new StringWriter();
		JsonGenerator json = EsriJsonUtils.createGenerator(writer);

		json.writeStartObject();
		EsriJsonUtils.writeOptionalString(json, typeKey, TYPE);
		// style may be null here. A symbol built from JSON without a known style has none.
		if (style != null)
			EsriJsonUtils.writeOptionalString(json, styleKey, style.getValue());
		super.writeProperties(json);
		json.writeEndObject();
		json.close();
		String jsonString = writer.toString();
		return jsonString;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((style == null) ? 0 : style.hashCode());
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
		SimpleFillSymbol other = (SimpleFillSymbol) obj;
		// Enum constants are compared by identity.
		if (style != other.style)
			return false;
		return true;
	}

	@Override
	public Symbol copy() throws Exception {
		SimpleFillSymbol cpy = new SimpleFillSymbol(this.color, this.style);
		cpy.outline = outline == null ? null : (LineSymbol) outline.copy();
		return cpy;
	}

}
