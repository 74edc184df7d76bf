package com.esri.core.renderer;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The UniqueValue class defines a render information for a unique value. Each
 * of these objects defines a symbol and label for each of the different
 * features. Use {@link com.esri.core.symbol.SymbolHelper} to parse symbols from
 * Json.
 */
public class UniqueValue {

  /**
   * String value representing a unique value for a feature field. If the
   * renderer contains more than one valueField, this attribute should be an
   * array of strings.
   */
  Object[] value;
  /**
   * Label for the value. Used when showing legend information.
   */
  String label;
  /**
   * Description for the value. Used when showing legend information.
   * */
  String description;
  /**
   * Symbol used to render a feature in a layer that has a unique value.
   */
  Symbol symbol;

  public UniqueValue() {
    // no-op
  }

  /**
   * Constructor which takes a JsonNode instance.
   *
   * @throws Exception
   *           if unable to parse json.
   */
  public UniqueValue(JsonNode mn) throws Exception {
    // A null node gives an entry with no value, which the renderer drops.
    JsonNode node;
    if (mn != null) {
      node = mn.get("symbol");
      if (node != null) {
        symbol = SymbolHelper.parseSymbol(node);
      }
      node = mn.get("label");
      if (node != null) {
        label = node.getTextValue();
      }
      node = mn.get("description");
      if (node != null) {
        description = node.getTextValue();
      }
      node = mn.get("value");
      if (node != null) {
        // The whole text is stored as a single element. UniqueValueRenderer splits it per field
        // when more than one field is used.
        value = new String[] { node.getTextValue() };
      }
    }
  }


  /**
   * If the renderer contains more than one valueField, this attribute should be
   * an array of strings.
   * 
   * @return an array of values.
   */
  public Object[] getValue() {
    return value;
  }


  /**
   * Sets a String value representing a unique value for a feature field. If the
   * renderer contains more than one valueField, this attribute should be an
   * array of strings.
   * 
   * @param value
   *          The unique value(s).
   */
  public void setValue(Object[] value) {
    this.value = value;
  }


  public String getLabel() {
    return label;
  }

  /**
   * Mainly used when showing legend information.
   * 
   * @param label
   *          the label to use.
   */
  public void setLabel(String label) {
    this.label = label;
  }

  public String getDescription() {
    return description;
  }

  /**
   * This description is used when showing legend information.
   * 
   * @param description
   *          for the single value.
   */
  public void setDescription(String description) {
    this.description = description;
  }

  public Symbol getSymbol() {
    return symbol;
  }

  /**
   * Sets the symbol that will be used to represent all geometries having this
   * unique value.
   * 
   * @param symbol
   *          the symbol for this unique value.
   */
  public void setSymbol(Symbol symbol) {
    this.symbol = symbol;
  }

  public static UniqueValue fromJson(JsonParser jp) throws Exception {
    UniqueValue uv = new UniqueValue();
    if (!EsriJsonUtils.atStartObject(jp)) {
      throw new EsriServiceException("Unable to parse the Response for this UniqueValue.");
    }

    // Expects a field name at each step; after the next nextToken the parser sits on that field's
    // value.
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String key = jp.getCurrentName();
      jp.nextToken(); // move to other token
      if ("value".equals(key)) {
        // Stores the token's text, so a numeric JSON value becomes its string form, e.g. 5 becomes
        // "5".
        uv.value = new Object[1];
        uv.value[0] = jp.getText();
      } else if ("label".equals(key)) {
        uv.label = jp.getText();
      } else if ("description".equals(key)) {
        uv.description = jp.getText();
      } else if ("symbol".equals(key)) {
        // Consumes the whole symbol object, leaving the parser at its end so the loop continues
        // correctly.
        uv.symbol = SymbolHelper.createSymbol(jp);
      } else {
        // Skips unknown keys together with any nested object or array, so the loop sees only this
        // object's own fields.
        jp.skipChildren();
      }
    }
    return uv;
  }

  public String toJson(String delimiter) throws Exception {
    StringWriter writer = new StringWriter();
    JsonGenerator g = EsriJsonUtils.createGenerator(writer);
    g.writeStartObject();

    // Label and description are always written, as JSON null when unset.
    g.writeStringField("label", label);
    g.writeStringField("description", description);

    // Multi-field values are joined with the renderer's delimiter, e.g. {"A","B"} with "," gives
    // "A,B", which the renderer's JSON constructor splits back.
    String valueString = EsriJsonUtils.join(value, delimiter);

    // A null join result leaves "value" out.
    if (valueString != null) {
      g.writeStringField("value", valueString);
    }

    if (symbol != null) {
      g.writeFieldName("symbol");
      // writeRaw emits no separator, so the colon is written explicitly.
      g.writeRaw(':');
      g.writeRaw(symbol.toJson());
    }
    g.writeEndObject();
    g.close();
    return writer.toString();
  }
}
