/*
 * Holds one sublayer of a web map, filled by the static fromJson from a streaming JSON parser and
 * then read through getters. Each recognised key sets one field, and any other key is skipped. The
 * layer definition is kept twice: as its whole JSON text and as the renderer taken from its
 * drawingInfo.
 */
package com.esri.core.portal;

import com.esri.core.map.FeatureSet;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * This class encapsulates a webmap subLayer.
 */
public class WebMapSubLayer {

  /**
   * Stays -1 when "id" is absent or is not an integer token.
   */
  int layerId = -1;

  String title;

  String name;

  String layerDefinition;

  /** The renderer of the layer definition's "drawingInfo" as JSON text. */
  String renderer;

  FeatureSet featureSet;

  String layerUrl;

  WebMapPopupInfo popupInfo;

  boolean showLegend = false;

  /**
   * Set only when "showLegend" appears, so an explicit false can be told apart from the default
   * false.
   */
  boolean showLegendSet = false;
  
  String legendUrl;

  /**
   * Instances come only from fromJson.
   */
  private WebMapSubLayer() {
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getLayerDefinition() {
    return layerDefinition;
  }

  public FeatureSet getFeatureSet() {
    return featureSet;
  }

  public int getLayerId() {
    return layerId;
  }

  public String getLayerURL() {
    return layerUrl;
  }

  public WebMapPopupInfo getWebMapPopupInfo() {
    return popupInfo;
  }

  public boolean isShowLegend() {
    return showLegend;
  }

  boolean isShowLegendSet() {
    return showLegendSet;
  }
  
  public String getLegendURL() {
	return legendUrl;
  }
  

  /**
   * Returns null, consuming nothing, unless the parser sits on START_OBJECT; otherwise it stops on
   * that object's END_OBJECT.
   */
  static WebMapSubLayer fromJson(JsonParser jp) throws Exception {
    WebMapSubLayer sublayer = null;
    if (jp != null && jp.getCurrentToken() == JsonToken.START_OBJECT) {
      sublayer = new WebMapSubLayer();
      while (jp.nextToken() != JsonToken.END_OBJECT) {
        String name = jp.getCurrentName();
        // Moves onto the value; each branch must consume it fully, so unknown keys call
        // skipChildren to pass nested objects or arrays.
        jp.nextToken();
        if ("id".equals(name) && jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
          sublayer.layerId = jp.getIntValue();
        } else if ("layerUrl".equals(name)) {
          sublayer.layerUrl = jp.getText();
        } else if ("popupInfo".equals(name)) {
          sublayer.popupInfo = WebMapPopupInfo.fromJson(jp);
        } else if ("featureSet".equals(name)) {
          sublayer.featureSet = FeatureSet.fromJson(jp, true);
        } else if ("layerDefinition".equals(name)) {
          ObjectMapper mapper = new ObjectMapper();
          // readTree consumes the whole layerDefinition subtree, leaving the parser on its closing
          // token.
          JsonNode ld = mapper.readTree(jp);
          sublayer.layerDefinition = ld.toString();
          // path yields a missing node instead of null when drawingInfo is absent, so get returns
          // null rather than throwing.
          JsonNode r = ld.path("drawingInfo").get("renderer");
          sublayer.renderer = r == null ? null : r.toString();
        } else if ("showLegend".equals(name)) {
          sublayer.showLegend = jp.getBooleanValue();
          sublayer.showLegendSet = true;
        } else if ("title".equals(name)) {
          sublayer.title = jp.getText();
        } else if ("name".equals(name)) {
          sublayer.name = jp.getText();
        } else if ("legendURL".equals(name)) {
        	sublayer.legendUrl = jp.getText();
        } else {
          jp.skipChildren();
        }
      }
    }
    return sublayer;
  }

}
