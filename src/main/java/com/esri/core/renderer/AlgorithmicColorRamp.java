package com.esri.core.renderer;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * A color ramp whose colors are interpolated by an algorithm.
 * 
 */
public class AlgorithmicColorRamp extends ColorRamp {

  /**
   * Every color and algorithm accessor delegates here, so this must not be null.
   */
  private RampDefinition rampDefinition;

  /**
   * Creates a new algorithmic color ramp from the "fromColor", "toColor" and "algorithm" fields.
   * 
   * @param fromColor
   *          Color to start interpolating from
   * @param toColor
   *          Color to stop interpolating at
   * @param algorithm
   *          Type of color interpolation to perform
   */
  public AlgorithmicColorRamp(int fromColor, int toColor, RampDefinition.Algorithm algorithm) {
    super("algorithmic");
    rampDefinition = new RampDefinition(fromColor, toColor, algorithm);
  }

  /**
   * Creates a new AlgorithmicColorRamp
   * 
   * @param rampDefinition
   */
  public AlgorithmicColorRamp(RampDefinition rampDefinition) {
    super("algorithmic");
    // Stored by reference, so the setters below also change the caller's RampDefinition.
    this.rampDefinition = rampDefinition;
  }

  public AlgorithmicColorRamp(JsonNode jsonNode) {
    super(jsonNode);
    // Colors missing from the JSON default to 0.
    int _fromColor = EsriJsonUtils.getColor(jsonNode, "fromColor", 0);
    int _toColor = EsriJsonUtils.getColor(jsonNode, "toColor", 0);
    RampDefinition.Algorithm _algorithm = RampDefinition.Algorithm.fromString(EsriJsonUtils.getString(jsonNode, "algorithm"));

    rampDefinition = new RampDefinition(_fromColor, _toColor, _algorithm);
  }

  public int getFromColor() {
    return rampDefinition.getFromColor();
  }

  public void setFromColor(int fromColor) {
    rampDefinition.setFromColor(fromColor);
  }

  public int getToColor() {
    return rampDefinition.getToColor();
  }

  public void setToColor(int toColor) {
    rampDefinition.setToColor(toColor);
  }

  public RampDefinition.Algorithm getAlgorithm() {
    return rampDefinition.getAlgorithm();
  }

  public void setAlgorithm(RampDefinition.Algorithm algorithm) {
    rampDefinition.setAlgorithm(algorithm);
  }

  @Override
  protected void toJson(JsonGenerator jsonGen) throws IOException, JsonGenerationException, Exception {

    // The base ramp fields are written first, then the ramp definition's fields, all into the same
    // open object.
    super.toJson(jsonGen);
    rampDefinition.toJson(jsonGen);

  }

  @Override
  public String toString() {
    return "AlgorithmicColorRamp [rampDefinition=" + rampDefinition + "," + super.toString() + "]";
  }

}
