package com.esri.core.symbol;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * SimpleLineSymbol is used to describe the outline of SimpleFillSymbols and the symbol for a
 * SimpleMarkerSymbol. In addition to the properties inherited from LineSymbol, SimpleLineSymbol contains
 * information like style.
 * 
 * 
 */
public class SimpleLineSymbol extends LineSymbol {

  /**
   * Type of symbol representation.
   */
  public static final String TYPE = "esriSLS";

  /**
   * LineSymbol STYLE for SimpleLineSymbol.
   */
  public enum STYLE {

    /**
     * Line styles. Each value is the string used for "style" in JSON.
     */
    DASH("esriSLSDash"), DASHDOT("esriSLSDashDot"), DASHDOTDOT("esriSLSDashDotDot"), DOT("esriSLSDot"), NULL(
        "esriSLSNull"), SOLID("esriSLSSolid");

    private String value;

    @Override
    public String toString() {
      return value;
    }

    private STYLE(String _value) {
      this.value = _value;
    }

    /**
     * Null or unrecognized text returns null. Matching is exact and case-sensitive.
     */
    public static STYLE fromString(String _value) {
      STYLE style = null;
      if (_value != null) {
        if ("esriSLSDash".equals(_value)) {
          style = DASH;
        } else if ("esriSLSDashDot".equals(_value)) {
          style = DASHDOT;
        } else if ("esriSLSDashDotDot".equals(_value)) {
          style = DASHDOTDOT;
        } else if ("esriSLSDot".equals(_value)) {
          style = DOT;
        } else if ("esriSLSNull".equals(_value)) {
          style = NULL;
        } else if ("esriSLSSolid".equals(_value)) {
          style = SOLID;
        }
      }
      return style;
    }
  };

	private static final long serialVersionUID = 1L;

	private STYLE style;

	/**
	 * Creates an empty SimpleLineSymbol.
	 */
	public SimpleLineSymbol(int color, float width) {
		super();
		// The style starts null. toJson then omits the "style" key altogether.
		style = null;
		this.setColor(color);
		this.setWidth(width);
	}

  /**
   * Creates SimpleLineSymbol from json.
   * 
   */
  public SimpleLineSymbol(JsonNode content) throws Exception {
    super(content);

    // A missing or unrecognized style in JSON leaves the style null.
    setStyle(STYLE.fromString(EsriJsonUtils.getString(content, "style")));
  }

	/**
	 * Creates an empty SimpleLineSymbol with given width, color and style.
	 * 
	 * @param color
	 *          Color of the line.
	 * @param width
	 *          Line width.
	 * @param style
	 *          STYLE of the line segments.
	 */
	public SimpleLineSymbol(int color, float width, STYLE style) {
		this(color, width);
		this.setStyle(style);
	}

	/**
	 * Set STYLE of SimpleLineSymbol.
	 * 
	 * @param style
	 *          STYLE of the line segments.
	 */
	public SimpleLineSymbol setStyle(STYLE style) {
		this.style = style;
		return this;
	}

	/**
	 * Returns STYLE of SimpleLineSymbol.
	 * 
	 * @return STYLE of the line segments.
	 */
	public STYLE getStyle() {
		return style;
	}

	/**
	 * Constructs a deep-copy SimpleLineSymbol.
	 * 
	 */
	public SimpleLineSymbol(SimpleLineSymbol other) {
		// Copies color, width, antiAlias and style. STYLE is an enum, so sharing the reference is
		// enough.
		this(other.getColor(), other.getWidth());

		this.antiAlias = other.antiAlias;
		this.style = other.style;
	}

	@Override
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator json = EsriJsonUtils.createGenerator(writer);
		json.writeStartObject();
    EsriJsonUtils.writeOptionalString(json, "type", TYPE);
		// The key is written only when a style is set, so a null style round-trips as an absent
		// key.
		if (style != null)
			EsriJsonUtils.writeOptionalString(json, "style", style.toString());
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
		// A null style hashes as 0, matching equals, which treats two null styles as equal.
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
		SimpleLineSymbol other = (SimpleLineSymbol) obj;
		if (style != other.style)
			return false;
		return true;

	}

	@Override
	public Symbol copy() throws Exception {
		return new SimpleLineSymbol(this);
	}

}
