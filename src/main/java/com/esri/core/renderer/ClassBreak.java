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

public class ClassBreak {

  /**
   * Both bounds default to 0.0 when never set or absent from the JSON.
   */
  double classMinValue;
  double classMaxValue;
  String label;
  String description;
  Symbol symbol;

  /**
   * creates a blank ClassBreak
   */
  public ClassBreak() {
  }

  /**
   * deserialize to a ClassBreak object
   * 
   * @param jsonObj
   *          JsonNode
   * @throws Exception
   */
  public ClassBreak(JsonNode jsonObj) throws Exception {
    if (jsonObj != null) {
      JsonNode symbolIdNode = jsonObj.get("symbol");
      if (symbolIdNode != null) {
        symbol = SymbolHelper.parseSymbol(symbolIdNode);
      }
      JsonNode labelNode = jsonObj.get("label");
      if (labelNode != null) {
        label = labelNode.getTextValue();
      }
      JsonNode descNode = jsonObj.get("description");
      if (descNode != null) {
        description = descNode.getTextValue();
      }
      JsonNode classMinValueNode = jsonObj.get("classMinValue");
      if (classMinValueNode != null) {
        classMinValue = classMinValueNode.getDoubleValue();
      }
      JsonNode classMaxValueNode = jsonObj.get("classMaxValue");
      if (classMaxValueNode != null) {
        classMaxValue = classMaxValueNode.getDoubleValue();
      }
    }
  }

  /**
   * Get the min value for a class break object.
   * 
   * @return double
   */
  public double getClassMinValue() {
    return classMinValue;
  }

  /**
   * Set the min value for a class break object
   * 
   * @param min
   *          double
   */
  public void setClassMinValue(double min) {
    this.classMinValue = min;
  }

  /**
   * Get the Max value for a class break object
   * 
   * @return double
   */
  public double getClassMaxValue() {
    return classMaxValue;
  }

  /**
   * Set the Max value for a class break object
   * 
   * @param max
   *          double
   */
  public void setClassMaxValue(double max) {
    this.classMaxValue = max;
  }

  /**
   * Get the label for a class break object
   * 
   * @return String
   */
  public String getLabel() {
    return label;
  }

  /**
   * Set the label for a class break object
   * 
   * @param label
   *          String
   */
  public void setLabel(String label) {
    this.label = label;
  }

  /**
   * Get the description for a class break object
   * 
   * @return String
   */
  public String getDescription() {
    return description;
  }

  /**
   * Set the description for a class break object
   * 
   * @param description
   *          String
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * Get the symbol for a class break object
   * 
   * @return Symbol
   */
  public Symbol getSymbol() {
    return symbol;
  }

  /**
   * Set the symbol for a class break object
   * 
   * @param symbol
   *          Symbol
   */
  public void setSymbol(Symbol symbol) {
    this.symbol = symbol;
  }

  /**
   * The parser must be on the break's START_OBJECT, or an EsriServiceException is thrown. It
   * returns with the parser on the matching END_OBJECT.
   */
  public static ClassBreak fromJson(JsonParser jp) throws Exception {

    ClassBreak cb = new ClassBreak();

    if (!EsriJsonUtils.atStartObject(jp))
      throw new EsriServiceException(
          "Unable to parse the Response for this UniqueValue.");

    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String name = jp.getCurrentName();
      jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
      if ("classMinValue".equals(name)) {
        cb.classMinValue = jp.getDoubleValue();
      } else if ("classMaxValue".equals(name)) {
        cb.classMaxValue = jp.getDoubleValue();
      } else if ("label".equals(name)) {
        cb.label = jp.getText();
      } else if ("description".equals(name)) {
        cb.description = jp.getText();
      } else if ("symbol".equals(name)) {
        cb.symbol = SymbolHelper.createSymbol(jp);
      } else {
        // Unknown fields are skipped, including whole nested objects and arrays.
        jp.skipChildren();
      }
    }

    return cb;
  }

  public String toJson() throws Exception {
    StringWriter writer = new StringWriter();
    JsonGenerator jsonGen = EsriJsonUtils.createGenerator(writer);

    jsonGen.writeStartObject();

    // A null label or description is written as a JSON null rather than left out.
    jsonGen.writeStringField("label", label);
    jsonGen.writeStringField("description", description);
    jsonGen.writeNumberField("classMaxValue", classMaxValue);

    if (symbol != null) {
      // writeRaw bypasses the generator's separator handling, so the colon between the name and
      // the raw symbol JSON is written by hand. Without it the output is not valid JSON.
      jsonGen.writeFieldName("symbol");
      jsonGen.writeRaw(':');
      jsonGen.writeRaw(symbol.toJson());
    }

    jsonGen.writeEndObject();
    jsonGen.close();

    return writer.toString();
  }

}
