/*
 * Holds the settings for a map-service export and turns them into ordered string query parameters.
 * Constructors fix the extent, bbox spatial reference, size and optional dynamic layers; setters
 * cover the rest. buildRequestMap, reached through generateRequestParams, writes "f" first, then
 * bbox, size, format, transparency, dpi and image spatial reference. Layer definitions, dynamic
 * layers, time options, time, hidden layers and geodatabase version follow, and any setting left
 * unset is omitted. Spatial references go out as JSON when the superclass says that form is
 * enabled and supported, and as a numeric ID otherwise.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.DynamicLayerInfo;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeOptions;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;

public class MapExportParams extends ExportParams {
  private static final long serialVersionUID = 1L;
  Envelope extent;
  /**
   * -1 marks an unset size; size is written only when both values are positive.
   */
  int width = -1, height = -1;
  /**
   * Defaults to a "png" format with transparency on, so both parameters are sent unless changed.
   */
  String format = "png";
  boolean transparent = true;
  SpatialReference imageSR;
  SpatialReference bboxSR;
  boolean json = false;
  /**
   * Kept as given; buildRequestMap sends a non-blank value prefixed with "hide:".
   */
  String layers = null;
  Map<Integer, String> layerDefs = null;
  /**
   * A dpi of zero or less is not sent.
   */
  float dpi = 0;
  private List<DynamicLayerInfo> dynamicLayers;
  private Map<Integer, TimeOptions> timeOptions;
  private TimeExtent time;

  private String gdbVersion = null;

  @Override
  public Map generateRequestParams() throws Exception {
    return buildRequestMap();
  }

  public MapExportParams(Envelope extent, SpatialReference sr, int width, int height) {
    // Chains with null dynamic layers, so no dynamicLayers parameter is produced unless they are
    // set later.
    this(extent, sr, width, height, null);
  }

  public MapExportParams(Envelope extent, SpatialReference sr, int width, int height,
      List<DynamicLayerInfo> dynamicLayers) {
    this.extent = extent;
    this.width = width;
    this.height = height;
    // The sr argument becomes the bbox spatial reference, not the image spatial reference.
    this.bboxSR = sr;
    this.dynamicLayers = dynamicLayers;
  }

  public Envelope getExtent() {
    return extent;
  }

  public void setExtent(Envelope extent) {
    this.extent = extent;
  }

  public int getWidth() {
    return width;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getHeight() {
    return height;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public String getFormat() {
    return format;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  public boolean isTransparent() {
    return transparent;
  }

  public void setTransparent(boolean transparent) {
    this.transparent = transparent;
  }

  public SpatialReference getImageSR() {
    return imageSR;
  }

  /*
   * Used to set outputSR.
   */
  public void setImageSR(SpatialReference imageSR) {
    this.imageSR = imageSR;
  }

  public boolean isJson() {
    return json;
  }

  public void setJson(boolean json) {
    this.json = json;
  }

  public String getLayers() {
    return layers;
  }

  /*
   * A blank string is replaced by "-1".
   */
  public void setLayers(String layers) {
    // null stays null, so no layers parameter is written; "" or "  " becomes "-1", which
    // buildRequestMap then sends as "hide:-1".
    if (layers != null && layers.trim().length() < 1) {
      layers = "-1";
    }
    this.layers = layers;
  }

  public void setDpi(float dpi) {
    this.dpi = dpi;
  }

  public List<DynamicLayerInfo> getDynamicLayers() {
    return dynamicLayers;
  }

  public void setDynamicLayers(List<DynamicLayerInfo> dynamicLayers) {
    this.dynamicLayers = dynamicLayers;
  }

  public Map<Integer, TimeOptions> getTimeOptions() {
    return timeOptions;
  }

  public void setTimeOptions(Map<Integer, TimeOptions> timeOption) {
    this.timeOptions = timeOption;
  }

  public TimeExtent getTime() {
    return time;
  }

  public void setTime(TimeExtent time) {
    this.time = time;
  }

  @Override
  public boolean validate() {
    return false;
  }

  public HashMap<String, String> buildRequestMap() {
    // The LinkedHashMap behind the HashMap type keeps parameters in insertion order, with "f"
    // first.
    HashMap<String, String> outRequestMap = new LinkedHashMap<String, String>();

    // The json flag switches the response format between "json" and "image".
    outRequestMap.put("f", json ? "json" : "image");

    if (extent != null) {
      String bboxStr = extent.getXMin() + "," + extent.getYMin() + "," + extent.getXMax() + "," + extent.getYMax();
      outRequestMap.put("bbox", bboxStr);
      // The bbox spatial reference is written only together with an extent.
      if (isSpatialReferenceJsonEnabled() && isSpatialReferenceJsonSupported()) {
        outRequestMap.put("bboxSR", toSpatialReferenceJson(bboxSR));
      } else if (bboxSR != null) {
        outRequestMap.put("bboxSR", Integer.toString(bboxSR.getID()));
      }
    }

    // For example, 1024 by 768 gives "1024,768".
    if (width > 0 && height > 0) {
      String size = width + "," + height;
      outRequestMap.put("size", size);
    }

    if (format != null)
      outRequestMap.put("format", format);

    // Transparency is always sent, as "true" or "false".
    outRequestMap.put("transparent", transparent ? "true" : "false");
    // The dpi is truncated to an int, for example 96.7 gives "96".
    if (dpi > 0)
      outRequestMap.put("dpi", Integer.toString((int) dpi));

    if (imageSR != null) {
      if (isSpatialReferenceJsonEnabled() && isSpatialReferenceJsonSupported()) {
        outRequestMap.put("imageSR", toSpatialReferenceJson(imageSR));
      } else {
        outRequestMap.put("imageSR", Integer.toString(imageSR.getID()));
      }
    }

    // LayerDefs map <layer id, whereClause>.
    if (layerDefs != null && !layerDefs.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      boolean first = true;
      // Entries become id:clause joined by semicolons, for example {0:"A>1", 2:"B<5"} gives
      // "0:A>1;2:B<5", in the map's iteration order.
      for (Map.Entry<Integer, String> e : layerDefs.entrySet()) {
        if (first) {
          first = false;
        } else {
          sb.append(';');
        }
        sb.append(e.getKey());
        sb.append(':');
        sb.append(e.getValue());
      }
      outRequestMap.put("layerDefs", sb.toString());
    }

    // Each layer's JSON is written raw into one array, so two layers give "[{...},{...}]".
    if (this.dynamicLayers != null && !this.dynamicLayers.isEmpty()) {
      StringWriter writer = new StringWriter();
      try {
        JsonGenerator generator = EsriJsonUtils.createGenerator(writer);
        generator.writeStartArray();
        for (DynamicLayerInfo info : this.dynamicLayers) {
          generator.writeRawValue(info.toJson());
        }
        generator.writeEndArray();
        // Closing the generator flushes its output into the writer before the writer is read
        // below.
        generator.close();
      } catch (IOException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
      outRequestMap.put("dynamicLayers", writer.toString());
    }

    // Builds one JSON object keyed by layer id, for example layer 3 gives {"3":{...}} with that
    // layer's TimeOptions JSON as the value.
    if (timeOptions != null && !timeOptions.isEmpty()) {
      StringWriter writer = new StringWriter();
      try {
        JsonGenerator generator = EsriJsonUtils.createGenerator(writer);
        generator.writeStartObject();
        for (Integer layerId : timeOptions.keySet()) {
          generator.writeFieldName(layerId.toString());
          TimeOptions info = timeOptions.get(layerId);
          generator.writeRawValue(info.toJson());
        }
        generator.writeEndObject();
        generator.close();

      } catch (IOException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
      outRequestMap.put("layerTimeOptions", writer.toString());
    }

    if (time != null) {
      outRequestMap.put("time", time.toString());
    }
    if (this.layers != null && this.layers.trim().length() > 0) {
      // The layers in the layers string are always hidden.
      outRequestMap.put("layers", "hide:" + this.layers);
    }

    // A null or empty version string is left out.
    if (gdbVersion != null && gdbVersion.length() > 0)
      outRequestMap.put("gdbVersion", gdbVersion);

    return outRequestMap;
  }

  public Map<Integer, String> getLayerDefs() {
    return layerDefs;
  }

  public void setLayerDefs(Map<Integer, String> layerDefs) {
    this.layerDefs = layerDefs;
  }

  public String getGdbVersion() {
    return gdbVersion;
  }

  public void setGdbVersion(String gdbVersion) {
    this.gdbVersion = gdbVersion;
  }

}
