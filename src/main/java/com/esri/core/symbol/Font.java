/*
 * Holds the font settings of a text symbol (family, size, style, weight and decoration), reads
 * them from a JSON node and writes them back as a JSON object string. A Font is created empty,
 * with a size, or from JSON, and then changed through its setters; toJson renders whatever the
 * fields hold at that moment. Size is the only field with a default, 8.0; the other fields stay
 * null until they are set or read from JSON.
 */
package com.esri.core.symbol;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

class Font
{
  private static final String FONT_KEY = "font";
  private static final String FAMILY_KEY = "family";
  private static final String SIZE_KEY = "size";
  private static final String STYLE_KEY = "style";
  private static final String WEIGHT_KEY = "weight";
  private static final String DECORATION_KEY = "decoration";
  private String family;
  /**
   * Default size of 8.0. Field initializers run before the constructor body, so this is also the
   * fallback the JSON constructor passes when the node has no usable size.
   */
  private float size = 8.0F;
  private FontStyle style;
  private FontWeight weight;
  private FontDecoration decoration;
  
  public Font() {}
  
  public Font(float paramFloat)
  {
    this.size = paramFloat;
  }
  
  public Font(JsonNode paramJsonNode)
  {
    this.family = EsriJsonUtils.getString(paramJsonNode, "family");
    this.size = EsriJsonUtils.getSymbolSize(paramJsonNode, "size", this.size);
    // Style, weight and decoration are read as strings and mapped through each type's fromString,
    // and whatever that returns is stored unchanged.
    this.style = FontStyle.fromString(EsriJsonUtils.getString(paramJsonNode, "style"));
    this.weight = FontWeight.fromString(EsriJsonUtils.getString(paramJsonNode, "weight"));
    this.decoration = FontDecoration.fromString(EsriJsonUtils.getString(paramJsonNode, "decoration"));
  }
  
  public String getFamily()
  {
    return this.family;
  }
  
  public void setFamily(String paramString)
  {
    this.family = paramString;
  }
  
  public float getSize()
  {
    return this.size;
  }
  
  public void setSize(float paramFloat)
  {
    this.size = paramFloat;
  }
  
  public FontStyle getStyle()
  {
    return this.style;
  }
  
  public void setStyle(FontStyle paramFontStyle)
  {
    this.style = paramFontStyle;
  }
  
  public FontWeight getWeight()
  {
    return this.weight;
  }
  
  public void setWeight(FontWeight paramFontWeight)
  {
    this.weight = paramFontWeight;
  }
  
  public FontDecoration getDecoration()
  {
    return this.decoration;
  }
  
  public void setDecoration(FontDecoration paramFontDecoration)
  {
    this.decoration = paramFontDecoration;
  }
  
  public String toJson()
    throws Exception
  {
    StringWriter localStringWriter = new StringWriter();
    JsonGenerator localJsonGenerator = EsriJsonUtils.createGenerator(localStringWriter);
    // A size of zero or less writes no object at all, so family, style, weight and decoration are
    // dropped with it. A NaN size also fails this test.
    if (this.size > 0.0F)
    {
      localJsonGenerator.writeStartObject();
      
      // The size is truncated to an int. So 10.7 is written as 10, and 0.5 passes the check above
      // but is written as 0.
      localJsonGenerator.writeNumberField("size", (int)this.size);
      if (this.family != null) {
        localJsonGenerator.writeStringField("family", this.family);
      }
      if (this.style != null) {
        localJsonGenerator.writeStringField("style", this.style.toString());
      }
      if (this.weight != null) {
        localJsonGenerator.writeStringField("weight", this.weight.toString());
      }
      if (this.decoration != null) {
        localJsonGenerator.writeStringField("decoration", this.decoration.toString());
      }
      localJsonGenerator.writeEndObject();
    }
    // Closing the generator flushes its output into the StringWriter before the text is read back.
    localJsonGenerator.close();
    return localStringWriter.toString();
  }
  
  public Font copy()
    throws Exception
  {
    // Field-by-field copy into a fresh Font. The family string and the style, weight and
    // decoration references are shared, not duplicated.
    Font localFont = new Font();
    localFont.family = this.family;
    localFont.size = this.size;
    localFont.style = this.style;
    localFont.weight = this.weight;
    localFont.decoration = this.decoration;
    return localFont;
  }
  
  @Override
  public int hashCode()
  {
    int i = 1;
    i = 31 * i + (this.decoration == null ? 0 : this.decoration.hashCode());
    i = 31 * i + (this.family == null ? 0 : this.family.hashCode());
    // floatToIntBits makes 0.0 and -0.0 hash differently and makes every NaN size hash alike,
    // which matches the size comparison in equals.
    i = 31 * i + Float.floatToIntBits(this.size);
    i = 31 * i + (this.style == null ? 0 : this.style.hashCode());
    i = 31 * i + (this.weight == null ? 0 : this.weight.hashCode());
    return i;
  }
  
  @Override
  public boolean equals(Object paramObject)
  {
    if (this == paramObject) {
      return true;
    }
    if (paramObject == null) {
      return false;
    }
    if (getClass() != paramObject.getClass()) {
      return false;
    }
    Font localFont = (Font)paramObject;
    // Style, weight and decoration are compared by reference, so two distinct objects that look
    // equal count as different.
    if (this.decoration != localFont.decoration) {
      return false;
    }
    if (this.family == null)
    {
      if (localFont.family != null) {
        return false;
      }
    }
    else if (!this.family.equals(localFont.family)) {
      return false;
    }
    if (Float.floatToIntBits(this.size) != Float.floatToIntBits(localFont.size)) {
      return false;
    }
    if (this.style != localFont.style) {
      return false;
    }
    return this.weight == localFont.weight;
  }
  
  @Override
  public String toString()
  {
    // Weight and decoration are not included in this text.
    return "Font [family=" + this.family + ", size=" + this.size + ", style=" + this.style + "]";
  }
}
