/*
 * Streams a batch geocoding response into a result object, keeping the spatial reference and each
 * parsed location and skipping every other field.
 */
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class BatchGeocodeResult {
  
  private SpatialReference _spatialReference;
  private List<LocatorGeocodeResult> _locations;
  
  public BatchGeocodeResult() {
    _locations = new ArrayList<LocatorGeocodeResult> ();
  }
  
  void setSpatialReference(SpatialReference spatialReference) {
    _spatialReference = spatialReference;
  }
  
  public SpatialReference getSpatialReference() {
    return _spatialReference;
  }
  
  public List<LocatorGeocodeResult> getLocations() {
    return _locations;
  }

  /**
   * Throws EsriServiceException unless the parser is at the object's start; returns with the
   * parser on the matching END_OBJECT, and since the list starts empty, getLocations never returns
   * null.
   */
  public static BatchGeocodeResult fromJson(JsonParser parser) throws Exception {
    if (!EsriJsonUtils.atStartObject(parser)) {
      throw new EsriServiceException("This response cannot be parsed.");
    }
    BatchGeocodeResult ret = null;
    ret = new BatchGeocodeResult();
    while(parser.nextToken() != JsonToken.END_OBJECT) {
      String name = parser.getCurrentName();
      parser.nextToken();
      if("spatialReference".equals(name)) {
        SpatialReference sr = SpatialReference.fromJson(parser);
        if(sr != null) {
          ret.setSpatialReference(sr);
        }
      }
      else if("locations".equals(name)) {
        // Each element's start token goes to LocatorGeocodeResult.fromJson; elements that yield
        // null are dropped, so the list can be shorter than the array.
        while (parser.nextToken() != JsonToken.END_ARRAY) {
          LocatorGeocodeResult result = LocatorGeocodeResult.fromJson(parser);
          if (result != null) {
            ret._locations.add(result);
          }
        }
      }
      else {
        // Skips a nested object or array value in one step; for a scalar value it does nothing.
        parser.skipChildren();
      }
    }
    return ret;
  }
}
