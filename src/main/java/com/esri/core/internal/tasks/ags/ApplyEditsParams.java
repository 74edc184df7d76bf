/*
 * Builds the form parameters for an applyEdits request from three optional edit lists: features to
 * add, ids to delete and features to update. generateRequestParams writes only the lists that are
 * non-null. It turns feature arrays into a JSON array string through featuresToJson and id arrays
 * into a comma-separated string through idsToString. The spatial reference set here is passed
 * along with every feature.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskInput;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.Feature;

import java.util.LinkedHashMap;
import java.util.Map;

public class ApplyEditsParams extends TaskInput {
  private static final long serialVersionUID = 1L;
  public Feature[] adds;
  public long[] deletes;
  public Feature[] updates;
  /**
   * Applies only to updates; adds are always serialized with geometry.
   */
  public boolean updateGeometry = true;
  SpatialReference spatialReference;
  private String gdbVersion = null;

  public SpatialReference getSpatialReference() {
    return spatialReference;
  }

  public void setSpatialReference(SpatialReference sr) {
    spatialReference = sr;
  }

  public String getGdbVersion() {
    return gdbVersion;
  }

  public void setGdbVersion(String gdbVersion) {
    this.gdbVersion = gdbVersion;
  }

  @Override
  public Map<String, String> generateRequestParams() throws Exception {
    // A LinkedHashMap keeps keys in insertion order: f, adds, deletes, updates, gdbVersion.
    Map<String, String> params = new LinkedHashMap<>();
    params.put("f", "json");

    if (adds != null)
      params.put("adds", featuresToJson(adds, true));

    if (deletes != null)
      params.put("deletes", idsToString(deletes));

    if (updates != null)
      params.put("updates", featuresToJson(updates, updateGeometry));

    if (gdbVersion != null) {
      params.put("gdbVersion", gdbVersion);
    }

    return params;
  }

  String featuresToJson(Feature[] features, boolean includeGeometry)
      throws Exception {
    StringBuilder builder = new StringBuilder();
    builder.append('[');
    // Tracks whether anything has been written yet, so a comma goes only between written features;
    // e.g. features {A, null, B} give "[a,b]", and an all-null array gives "[]".
    boolean firstFeature = true;
    for (Feature feature : features) {
      if (feature == null)
        continue;

      if (firstFeature) {
        String fjson = EsriJsonUtils.featureToJson(feature,
            spatialReference, includeGeometry);
        if (fjson != null) {
          builder.append(fjson);
          firstFeature = false;
        }
      } else {
        String fjson = EsriJsonUtils.featureToJson(feature,
            spatialReference, includeGeometry);
        if (fjson != null) {
          builder.append(',');
          builder.append(fjson);
        }
      }
    }
    builder.append(']');

    return builder.toString();
  }

  String idsToString(long[] ids) throws Exception {
    StringBuilder builder = new StringBuilder();
    boolean first = true;
    for (long id : ids) {
      // Negative ids are dropped, so {5, -1, 7} becomes "5,7"; an array with no non-negative id
      // yields an empty string.
      if(id >= 0){
        if (first) {
          builder.append(id);
          first = false;
        } else {
          builder.append(',');
          builder.append(id);
        }
      }
    }

    return builder.toString();
  }

  @Override
  public boolean validate() {
    return true;
  }

}
