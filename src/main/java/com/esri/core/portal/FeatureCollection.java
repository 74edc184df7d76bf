/*
 * Parses a JSON object into a FeatureCollection holding a showLegend flag and a list of
 * sub-layers. fromJson reads field names and values until the closing brace, then copies the
 * collection's flag onto every layer that did not set its own.
 */
package com.esri.core.portal;

import com.esri.core.internal.util.EsriJsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FeatureCollection {

  private boolean showLegend = false;
  private ArrayList<WebMapSubLayer> layers = null;

  private FeatureCollection() {
  }

  public boolean isShowLegend() {
    return this.showLegend;
  }

  public List<WebMapSubLayer> getLayers() {
    return this.layers;
  }

  /**
   * Returns null when the parser is not at an object start.
   */
  public static FeatureCollection fromJson(final JsonParser jp)
      throws Exception {
    if (!EsriJsonUtils.atStartObject(jp)) {
      return null;
    }

    FeatureCollection collection = new FeatureCollection();

    JsonToken jt;
    while ((jt = jp.nextToken()) != JsonToken.END_OBJECT) {
      String key = jp.getCurrentName();
      // Moves from the field name to its value, so the checks below read the value token.
      jt = jp.nextToken();

      if ("showLegend".equals(key)) {
        collection.showLegend = jp.getBooleanValue();
        continue;
      }

      if ("layers".equals(key)) {
        jt = jp.getCurrentToken();
        if (jt == JsonToken.START_ARRAY) {
          collection.layers = new ArrayList<WebMapSubLayer>();
          // Each step lands on an element's first token for WebMapSubLayer.fromJson; an empty
          // array yields an empty list, not null.
          while ((jt = jp.nextToken()) != JsonToken.END_ARRAY) {

            WebMapSubLayer layer = WebMapSubLayer.fromJson(jp);
            collection.layers.add(layer);
          }
        } else
          jp.skipChildren();
        continue;
      }
    }

    // layers without their own setting inherit the collection's showLegend.
    if (collection.layers != null) {
      for (WebMapSubLayer layer : collection.layers) {
        if (!layer.isShowLegendSet()) {
          layer.showLegend = collection.showLegend;
        }
      }
    }

    return collection;
  }
}
