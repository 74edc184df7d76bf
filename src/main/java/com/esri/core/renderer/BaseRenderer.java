package com.esri.core.renderer;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

public abstract class BaseRenderer implements Renderer {

  private static final long serialVersionUID = -2017454218136048601L;

  protected RotationType rotationType = null;
  protected String rotationExpression = null;

  static final String TYPE = "type";
  static final String ROTATION_TYPE = "rotationType";
  static final String ROTATION_EXPRESSION = "rotationExpression";

  /**
   * creates a blank renderer
   */
  public BaseRenderer() {
  }

  /**
   * 
   * deserialize to a BaseRenderer object
   * 
   * @param jsonRend
   *          {@link JsonNode}
   */
  protected BaseRenderer(JsonNode jsonRend) {
    // A null node leaves both rotation fields null. A JSON null value is treated like an absent
    // key.
    if (jsonRend != null) {
      JsonNode defaultRotationTypeNode = jsonRend.get(ROTATION_TYPE);
      if (defaultRotationTypeNode != null && !defaultRotationTypeNode.isNull()) {
        String strRotationType = defaultRotationTypeNode.getTextValue();
        rotationType = RotationType.fromString(strRotationType);
      }
      JsonNode defaultRotationExprNode = jsonRend.get(ROTATION_EXPRESSION);
      if (defaultRotationExprNode != null && !defaultRotationExprNode.isNull()) {
        String strRotationExpr = defaultRotationExprNode.getTextValue();
        rotationExpression = strRotationExpr;
      }
    }
  }

  /**
   * Set the rotation type.
   * 
   * @param rotationType
   *          rotation type
   */
  public void setRotationType(RotationType rotationType) {
    this.rotationType = rotationType;
  }

  /**
   * Return the rotation type.
   * 
   * @return rotationType
   */
  public RotationType getRotationType() {
    return rotationType;
  }

  /**
   * sets the rotation Expression. Defines how to calculate the rotation.
   * 
   * @param rotationExpression
   *          expr
   */
  public void setRotationExpression(String rotationExpression) {
    this.rotationExpression = rotationExpression;
  }

  /**
   * gets the rotation Expression. Defines how to calculate the rotation.
   * 
   * @return String
   */
  public String getRotationExpression() {
    return rotationExpression;
  }

  @Override
  public String toJson() throws Exception {
    // Writes the enclosing braces. The protected toJson below only adds fields to the already-open
    // object, so overrides must not open or close it.
    StringWriter writer = new StringWriter();
    JsonGenerator jsonGen = EsriJsonUtils.createGenerator(writer);
    jsonGen.writeStartObject();
    toJson(jsonGen);
    jsonGen.writeEndObject();
    jsonGen.close();
    return writer.toString();
  }

  protected void toJson(JsonGenerator jsonGen) throws Exception {
    // type and rotation type
    jsonGen.writeStringField(TYPE, getType());
    // The type field is always written; rotationType is written only when set.
    if (rotationType != null) {
      jsonGen.writeStringField(ROTATION_TYPE, rotationType.getValue());
    }
    // rotationExpression
    EsriJsonUtils.writeOptionalString(jsonGen, ROTATION_EXPRESSION, rotationExpression);
  }

  /**
   * Supplies the value written as the JSON "type" field.
   */
  protected abstract String getType();

}
