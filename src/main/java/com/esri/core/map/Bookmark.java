/*
 * Builds a named map extent from a JSON object with fromJson, which walks the top-level keys and
 * runs an inner loop over the extent object. The spatial reference found inside the extent object
 * is stored on the bookmark itself, next to the envelope.
 */
package com.esri.core.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.EsriJsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A named extent of a map together with its spatial reference.
 */
public class Bookmark {

  SpatialReference spatialReference;
  Envelope extent;
  String name;

  public SpatialReference getSpatialReference() {
    return spatialReference;
  }

  public Envelope getExtent() {
    return extent;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return "Bookmark [spatialReference=" + spatialReference + ", extent=" + extent + ", name=" + name + "]";
  }

  public static Bookmark fromJson(JsonParser jr) throws Exception {
    Bookmark o = null;
    // Returns null unless the helper reports the parser at an object start.
    if (EsriJsonUtils.atStartObject(jr)) {
      o = new Bookmark();
      while (jr.nextToken() != JsonToken.END_OBJECT) {
        String fn = jr.getCurrentName();
        jr.nextToken();
        if (fn.equals("extent")) {
          // A fresh envelope gets each bound set separately, so bounds missing from the JSON are
          // simply not set.
          o.extent = new Envelope();
          while (jr.nextToken() != JsonToken.END_OBJECT) {
            String fn1 = jr.getCurrentName();
            jr.nextToken();
            if (fn1.equals("spatialReference")) {
              // Parsed from the extent object but kept on the bookmark rather than set on the
              // envelope.
              o.spatialReference = SpatialReference.fromJson(jr);
            }
            else if (fn1.equals("xmax")) {
              o.extent.setXMax(jr.getDoubleValue());
            }
            else if (fn1.equals("xmin")) {
              o.extent.setXMin(jr.getDoubleValue());
            }
            else if (fn1.equals("ymax")) {
              o.extent.setYMax(jr.getDoubleValue());
            }
            else if (fn1.equals("ymin")) {
              o.extent.setYMin(jr.getDoubleValue());
            }
            else {
              jr.skipChildren();
            }
          }
        }
        else if (fn.equals("name")) {
          o.name = jr.getText();
        }
        else {
          // Skips unknown values whole so their nested content does not leak into the key loop.
          jr.skipChildren();
        }
      }
    }
    return o;
  }

}
