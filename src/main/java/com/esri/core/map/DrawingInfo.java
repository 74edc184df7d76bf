/*
 * Holds a layer's renderer, transparency, labeling entries and two display flags, and converts
 * them to and from their JSON object form. fromJson reads fields from a parser sitting on the
 * object's start, handing the renderer to EsriJsonUtils and each label entry to
 * LabelingInfo.fromJson. toJson writes the fields back, embedding each nested object's own JSON
 * text as a raw value. The setters store values without any checks.
 */
package com.esri.core.map;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.renderer.Renderer;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Dynamic layer/table drawing information.
 * 
 */
public class DrawingInfo implements Serializable {

  /**
   * fromJson and toJson both use these keys, so the names read and the names written always match.
   */
  private static final String showLabelsKey = "showLabels";
  private static final String scaleSymbolsKey = "scaleSymbols";
  private static final String labelingInfoKey = "labelingInfo";
  private static final String transparencyKey = "transparency";
  private static final String rendererKey = "renderer";
  private static final long serialVersionUID = 1L;
  /**
   * When this is null, toJson leaves out the labeling key; fromJson sets a non-null array whenever
   * that key appears, even an empty one.
   */
  LabelingInfo[] labelingInfos;
  boolean scaleSymbols;
  boolean showLabels;
  Renderer renderer;
  int transparency;

  public DrawingInfo(Renderer renderer, int transparency) {
    super();
    this.renderer = renderer;
    this.transparency = transparency;
  }

  public DrawingInfo() {
    super();
  }

  /**
   * Gets the renderer.
   * 
   * @return the renderer
   */
  public Renderer getRenderer() {
    return renderer;
  }

  /**
   * Sets the renderer.
   * 
   * @param renderer
   *          the new renderer
   */
  public void setRenderer(Renderer renderer) {
    this.renderer = renderer;
  }

  /**
   * Gets the transparency.
   * 
   * @return the transparency
   */
  public int getTransparency() {
    return transparency;
  }

  /**
   * Sets the transparency of a layer.
   * 
   * @param transparency
   *          the new transparency
   */
  public void setTransparency(int transparency) {
    this.transparency = transparency;
  }

  /**
   * Gets the labeling info.
   * 
   * @return the labeling info
   */
  public LabelingInfo[] getLabelingInfo() {
    return labelingInfos;
  }

  /**
   * Sets the labeling info.
   * 
   * @param labelingInfo
   *          the new labeling info
   */
  public void setLabelingInfo(LabelingInfo[] labelingInfo) {
    labelingInfos = labelingInfo;
  }

  /**
   * Checks if is scale symbols.
   * 
   * @return the scale symbols
   */
  public boolean getScaleSymbols() {
    return scaleSymbols;
  }

  /**
   * Sets the scale symbols.
   * 
   * @param scaleSymbols
   *          the new scale symbols
   */
  public void setScaleSymbols(boolean scaleSymbols) {
    this.scaleSymbols = scaleSymbols;
  }

  /**
   * Gets the show labels.
   * 
   * @return the show labels
   */
  public boolean getShowLabels() {
    return showLabels;
  }

  /**
   * Sets the show labels.
   * 
   * @param showLabels
   *          the new show labels
   */
  public void setShowLabels(boolean showLabels) {
    this.showLabels = showLabels;
  }

  /**
   * Returns null unless the parser is on START_OBJECT; otherwise reads up to the matching
   * END_OBJECT. Fields missing from the input keep their defaults: null renderer and labels,
   * transparency 0, both flags false.
   */
  public static DrawingInfo fromJson(JsonParser jp) throws Exception {

    DrawingInfo drawingInfo = null;

    if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
      return null;
    }

    drawingInfo = new DrawingInfo();
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String name = jp.getCurrentName();
      // Each branch reads from this value token. skipChildren in the last branch jumps past a
      // nested object or array, so the loop's next token is the following field name.
      jp.nextToken(); // move to value, or
                      // START_OBJECT/START_ARRAY
      if (rendererKey.equals(name)) {
        Renderer renderer = EsriJsonUtils.readFeatureRenderer(jp);
        drawingInfo.renderer = renderer;
      } else if (transparencyKey.equals(name)) {
        // The value is read as text and parsed as an integer: "50" gives 50, while 50.5 makes
        // parseInt throw NumberFormatException.
        drawingInfo.transparency = Integer.parseInt(jp.getText());
      } else if (labelingInfoKey.equals(name)) {
        ArrayList<LabelingInfo> list = new ArrayList<LabelingInfo>();
        // A value that is not an array, such as JSON null, leaves the list empty, so the result is
        // a zero-length array rather than null.
        if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
          // Each step moves onto an element's first token. The loop depends on
          // LabelingInfo.fromJson leaving the parser on that element's last token.
          while (jp.nextToken() != JsonToken.END_ARRAY) {
         	LabelingInfo element =  LabelingInfo.fromJson(jp);
            list.add(element);
          }
        }
        drawingInfo.labelingInfos = list
				.toArray(new LabelingInfo[list.size()]);
      } else if (scaleSymbolsKey.equals(name)) {
        drawingInfo.scaleSymbols = jp.getBooleanValue();
      } else if (showLabelsKey.equals(name)) {
        drawingInfo.showLabels = jp.getBooleanValue();
      } else {
        // skip unknown fields
        jp.skipChildren();
      }
    }

    return drawingInfo;
  }

  public String toJson() throws Exception {
    StringWriter writer = new StringWriter();
    JsonGenerator jsonGen = EsriJsonUtils.createGenerator(writer);
    jsonGen.writeStartObject();
    if (renderer != null) {
      jsonGen.writeFieldName(rendererKey);
      // The renderer's JSON text is copied in verbatim, so it must be one complete JSON value.
      jsonGen.writeRawValue(renderer.toJson());
    }
    // Transparency and both flags are written every time, even when they hold their defaults.
    jsonGen.writeNumberField(transparencyKey, transparency);
    jsonGen.writeBooleanField(scaleSymbolsKey, scaleSymbols);
    jsonGen.writeBooleanField(showLabelsKey,
        showLabels);

    if (labelingInfos != null) {
      jsonGen.writeFieldName(labelingInfoKey);
      jsonGen.writeStartArray();
      for (LabelingInfo info : labelingInfos) {
        jsonGen.writeRawValue(info.toJson());
      }
      jsonGen.writeEndArray();
    }

    jsonGen.writeEndObject();
    // Closing flushes the generator into the StringWriter, so the text is complete before it is
    // read.
    jsonGen.close();

    return writer.toString();
  }

  @Override
  public String toString() {
    // Only the first five labeling entries are listed; with 8 entries, the subList covers indexes
    // 0 to 4.
    return "DrawingInfo [renderer=" + renderer + ", transparency="
        + transparency + ", labelingInfos="
        + (labelingInfos != null ? Arrays.asList(labelingInfos).subList(0, Math.min(labelingInfos.length, 5)) : null)
        + ", scaleSymbols=" + scaleSymbols + ", showLabels=" + showLabels
        + "]";
  }
}
