/*
 * A marker symbol that carries a text string along with its own colour, alignments and a Font that
 * holds size, family, style, weight and decoration. Instances come from the numeric, family, copy
 * or JSON constructors. All but the JSON one finish in initialize, which sets the text, colour and
 * alignments and sizes the marker from the font size, so the font must be configured before that
 * call. Size and font setters delegate to the Font. toJson writes the inherited properties, the
 * type, the offsets, the font's own JSON and the text fields into one object.
 */
package com.esri.core.symbol;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

public class TextSymbol extends MarkerSymbol
{
  private static final long serialVersionUID = 1L;
  public static final String TYPE = "esriTS";
  /**
   * Colour as an int. It defaults to 0, which is also the JSON fallback when no colour is present.
   */
  private int color;
  /**
   * Every constructor starts from a fresh Font of size 8.0. The numeric and family constructors
   * adjust it, while the copy and JSON constructors replace it.
   */
  private Font font = new Font();
  private String text = null;
  private HorizontalAlignment horizontalAlignment;
  private VerticalAlignment verticalAlignment;
  
  public TextSymbol(int paramInt1, String paramString, int paramInt2)
  {
    // The font size must be set before initialize, because initialize copies it into width and
    // height.
    this.font.setSize(paramInt1);
    initialize(paramString, paramInt2, TextSymbol.HorizontalAlignment.LEFT, TextSymbol.VerticalAlignment.BOTTOM);
  }
  
  public TextSymbol(int paramInt1, String paramString, int paramInt2, HorizontalAlignment paramHorizontalAlignment, VerticalAlignment paramVerticalAlignment)
  {
    this.font.setSize(paramInt1);
    initialize(paramString, paramInt2, paramHorizontalAlignment, paramVerticalAlignment);
  }
  
  public TextSymbol(TextSymbol paramTextSymbol)
  {
    super(paramTextSymbol);
    try
    {
      // The font is duplicated through Font.copy so the two symbols don't share it. If copying
      // throws, a default Font is used instead.
      this.font = paramTextSymbol.font.copy();
    }
    catch (Exception localException)
    {
      this.font = new Font();
    }
    // The copied font is already in place, so initialize sizes the new symbol from it.
    initialize(paramTextSymbol.getText(), paramTextSymbol.getColor(), paramTextSymbol.getHorizontalAlignment(), paramTextSymbol.getVerticalAlignment());
  }
  
  public TextSymbol(String paramString1, String paramString2, int paramInt)
  {
    this.font.setFamily(paramString1);
    // Size stays at the Font default of 8.0.
    initialize(paramString2, paramInt, TextSymbol.HorizontalAlignment.LEFT, TextSymbol.VerticalAlignment.BOTTOM);
  }
  
  public TextSymbol(JsonNode paramJsonNode)
  {
    super(paramJsonNode);
    if (paramJsonNode != null)
    {
      // Font settings come from a nested "font" object when present, and otherwise from fields on
      // the symbol node itself.
      JsonNode localJsonNode = paramJsonNode.get("font");
      if (localJsonNode != null) {
        this.font = new Font(localJsonNode);
      } else {
        this.font = new Font(paramJsonNode);
      }
      // The current colour, which is 0 at this point, is the fallback when the node gives no
      // colour.
      this.color = EsriJsonUtils.getColor(paramJsonNode, "color", this.color);
      String str1 = EsriJsonUtils.getString(paramJsonNode, "horizontalAlignment");
      if (str1 != null) {
        try
        {
          // An unknown label makes fromString return null, and any exception is swallowed, so the
          // alignment stays null. Unlike the other constructors, no LEFT/BOTTOM default is applied
          // here.
          this.horizontalAlignment = TextSymbol.HorizontalAlignment.fromString(str1);
        }
        catch (Exception localException1) {}
      }
      String str2 = EsriJsonUtils.getString(paramJsonNode, "verticalAlignment");
      if (str2 != null) {
        try
        {
          this.verticalAlignment = TextSymbol.VerticalAlignment.fromString(str2);
        }
        catch (Exception localException2) {}
      }
      this.text = EsriJsonUtils.getString(paramJsonNode, "text");
      
      setWidth(this.font.getSize());
      setHeight(this.font.getSize());
    }
  }
  
  /**
   * Shared ending of the non-JSON constructors. Width and height are both taken from the font size
   * at this moment; for example, both are 8 when the family constructor left the size at its
   * default.
   */
  private void initialize(String paramString, int paramInt, HorizontalAlignment paramHorizontalAlignment, VerticalAlignment paramVerticalAlignment)
  {
    this.text = paramString;
    this.color = paramInt;
    setWidth(getSize());
    setHeight(getSize());
    this.horizontalAlignment = paramHorizontalAlignment;
    this.verticalAlignment = paramVerticalAlignment;
  }
  
  public String getText()
  {
    return this.text;
  }
  
  public TextSymbol setText(String paramString)
  {
    this.text = paramString;
    return this;
  }
  
  public int getColor()
  {
    return this.color;
  }
  
  public void setColor(int paramInt)
  {
    this.color = paramInt;
  }
  
  public float getSize()
  {
    return this.font.getSize();
  }
  
  public TextSymbol setSize(float paramFloat)
  {
    // Only the font changes here; width and height keep the values set during construction.
    this.font.setSize(paramFloat);
    return this;
  }
  
  @Override
  public String toJson() throws Exception {
	StringWriter localStringWriter = new StringWriter();
	JsonGenerator localJsonGenerator = EsriJsonUtils
			.createGenerator(localStringWriter);
	localJsonGenerator.writeStartObject();

	// Inherited properties are written first, then this class's own fields, all into the same
	// object.
	super.writeProperties(localJsonGenerator);

	EsriJsonUtils.writeOptionalString(localJsonGenerator, "type", "esriTS");

	EsriJsonUtils.writeFloat(localJsonGenerator, "xoffset", offsetX);
	EsriJsonUtils.writeFloat(localJsonGenerator, "yoffset", offsetY);

	localJsonGenerator.writeFieldName("font");
	// Font.toJson output is inserted unchanged as the value of "font". When the font size is 0 or
	// less, Font writes no object there.
	localJsonGenerator.writeRawValue(this.font.toJson());
	// Text and the two alignments are written only when non-null, while colour is always written.
	if (this.text != null) {
		EsriJsonUtils.writeOptionalString(localJsonGenerator, "text",
				this.text);
	}
	EsriJsonUtils.writeColor(localJsonGenerator, "color", this.color);
	if (this.verticalAlignment != null) {
		// Alignments are written as their lower-case labels, for example CENTER as "center", which
		// fromString reads back.
		EsriJsonUtils.writeOptionalString(localJsonGenerator,
				"verticalAlignment", this.verticalAlignment.toString());
	}
	if (this.horizontalAlignment != null) {
		EsriJsonUtils.writeOptionalString(localJsonGenerator,
				"horizontalAlignment", this.horizontalAlignment.toString());
	}
	localJsonGenerator.writeEndObject();
	localJsonGenerator.close();

	return localStringWriter.toString();
}
  
  @Override
  public Symbol copy()
    throws Exception
  {
    // Copies go through the copy constructor, so the font is duplicated rather than shared.
    return new TextSymbol(this);
  }
  
  public HorizontalAlignment getHorizontalAlignment()
  {
    return this.horizontalAlignment;
  }
  
  public TextSymbol setHorizontalAlignment(HorizontalAlignment paramHorizontalAlignment)
  {
    this.horizontalAlignment = paramHorizontalAlignment;
    return this;
  }
  
  public VerticalAlignment getVerticalAlignment()
  {
    return this.verticalAlignment;
  }
  
  public TextSymbol setVerticalAlignment(VerticalAlignment paramVerticalAlignment)
  {
    this.verticalAlignment = paramVerticalAlignment;
    return this;
  }
  
  public String getFontFamily()
  {
    return this.font.getFamily();
  }
  
  public TextSymbol setFontFamily(String paramString)
  {
    this.font.setFamily(paramString);
    return this;
  }
  
  public FontStyle getFontStyle()
  {
    return this.font.getStyle();
  }
  
  public TextSymbol setFontStyle(FontStyle paramFontStyle)
  {
    this.font.setStyle(paramFontStyle);
    return this;
  }
  
  public FontWeight getFontWeight()
  {
    return this.font.getWeight();
  }
  
  public TextSymbol setFontWeight(FontWeight paramFontWeight)
  {
    this.font.setWeight(paramFontWeight);
    return this;
  }
  
  public FontDecoration getFontDecoration()
  {
    return this.font.getDecoration();
  }
  
  public TextSymbol setFontDecoration(FontDecoration paramFontDecoration)
  {
    this.font.setDecoration(paramFontDecoration);
    return this;
  }
  
  @Override
  public int hashCode()
  {
    int i = super.hashCode();
    i = 31 * i + this.color;
    // Font hashing and equality cover all five font fields, so two symbols that differ only in
    // font weight are unequal.
    i = 31 * i + (this.font == null ? 0 : this.font.hashCode());
    i = 31 * i + (this.horizontalAlignment == null ? 0 : this.horizontalAlignment.hashCode());
    i = 31 * i + (this.text == null ? 0 : this.text.hashCode());
    i = 31 * i + (this.verticalAlignment == null ? 0 : this.verticalAlignment.hashCode());
    return i;
  }
  
  @Override
  public boolean equals(Object paramObject)
  {
    if (this == paramObject) {
      return true;
    }
    if (!super.equals(paramObject)) {
      return false;
    }
    if (getClass() != paramObject.getClass()) {
      return false;
    }
    TextSymbol localTextSymbol = (TextSymbol)paramObject;
    if (this.color != localTextSymbol.color) {
      return false;
    }
    if (this.font == null)
    {
      if (localTextSymbol.font != null) {
        return false;
      }
    }
    else if (!this.font.equals(localTextSymbol.font)) {
      return false;
    }
    if (this.horizontalAlignment != localTextSymbol.horizontalAlignment) {
      return false;
    }
    if (this.text == null)
    {
      if (localTextSymbol.text != null) {
        return false;
      }
    }
    else if (!this.text.equals(localTextSymbol.text)) {
      return false;
    }
    return this.verticalAlignment == localTextSymbol.verticalAlignment;
  }
  
  public static enum HorizontalAlignment
  {
    LEFT("left"),  RIGHT("right"),  CENTER("center");
    
    /**
     * Lower-case label used both for JSON output and for parsing.
     */
    String label;
    
    private HorizontalAlignment(String paramString)
    {
      this.label = paramString;
    }
    
    @Override
    public String toString()
    {
      return this.label;
    }
    
    public static HorizontalAlignment fromString(String paramString)
    {
      HorizontalAlignment localHorizontalAlignment = null;
      // Matching is exact and case-sensitive: "left" maps to LEFT, while "Left", null or any other
      // string gives null.
      if ("left".equals(paramString)) {
        localHorizontalAlignment = LEFT;
      } else if ("right".equals(paramString)) {
        localHorizontalAlignment = RIGHT;
      } else if ("center".equals(paramString)) {
        localHorizontalAlignment = CENTER;
      }
      return localHorizontalAlignment;
    }
  }
  
  public static enum VerticalAlignment
  {
    TOP("top"),  MIDDLE("middle"),  BOTTOM("bottom");
    
    String label;
    
    private VerticalAlignment(String paramString)
    {
      this.label = paramString;
    }
    
    @Override
    public String toString()
    {
      return this.label;
    }
    
    public static VerticalAlignment fromString(String paramString)
    {
      // Same rules as HorizontalAlignment.fromString: only "top", "middle" and "bottom" match, and
      // anything else, including null, returns null.
      VerticalAlignment localVerticalAlignment = null;
      if ("top".equals(paramString)) {
        localVerticalAlignment = TOP;
      } else if ("middle".equals(paramString)) {
        localVerticalAlignment = MIDDLE;
      } else if ("bottom".equals(paramString)) {
        localVerticalAlignment = BOTTOM;
      }
      return localVerticalAlignment;
    }
  }
}
