package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.symbol.Symbol;

import java.util.HashMap;
import java.util.Map;

/**
 * Utilities related to features (graphics) in application.
 */
public class FeatureUtil {

  /**
   * Updates the FeatureSet with geometry type.
   * 
   * @param fset
   *          The FeaturetSet.
   * @param geometryType
   *          The geometry type represented by given features.
   */
  public static final void updateFeatureSetGeometryType(FeatureSet fset, Geometry.Type geometryType) {
    if (fset != null) {
      fset.setGeometryType(geometryType);
    }
  }

  /**
   * Creates new feature (Graphic).
   * 
   * @param uid
   *          Unique id.
   * @param geometry
   *          The geometry object.
   * @param symbol
   *          The symbol describing the feature.
   * @param attrs
   *          The attributes field-value map.
   * @return The Graphic representing the feature.
   */
  public static final Graphic newGraphic(int uid, Geometry geometry, Symbol symbol, Map<String, Object> attrs) {
    return new Graphic(uid, geometry, symbol, attrs);
  }

  /**
   * Creates new feature (Graphic).
   * 
   * @param uid
   *          Unique id.
   * @param geometry
   *          The geometry object.
   * @param symbol
   *          The symbol describing the feature.
   * @param attrs
   *          The attributes field-value map.
   * @param drawOrder
   *          Drawing order
   * @return The Graphic representing the feature.
   */
  public static final Graphic newGraphic(int uid, Geometry geometry, Symbol symbol, Map<String, Object> attrs,
      int drawOrder) {
    return new Graphic(uid, geometry, symbol, attrs, drawOrder);
  }

  /**
   * Transforms the features from FeatureSet result into map, with the feature
   * identifiers as keys and features (Graphic) as the values. Without an object
   * id field, the keys are a sequence starting at 0.
   * 
   * @param feas
   *          The features.
   * @param objectIdField
   *          Name of the field containing feature OBJECT ID.
   * @return The map of identifiers to features.
   */
  public static final Map<Integer, Graphic> getGraphicMap(FeatureSet feas, String objectIdField) {
    Map<Integer, Graphic> map = new HashMap<Integer, Graphic>();
    if (feas == null) {
      return map;
    }
    // Sequence keys start at this value when no object id field is given.
    final int localObjectId = 0;
    Graphic[] graphics = feas.getGraphics();
    if (graphics != null) {
      Integer seq = new Integer(localObjectId);
      for (Graphic fea : graphics) {
        // Null entries are skipped and, on the sequence path, do not consume a number.
        if (fea != null) {
          if (objectIdField != null) {
            // The cast throws ClassCastException if the id is stored as a Long or other
            // non-Integer; a missing id maps the graphic under a null key.
            Object p = fea.getAttributeValue(objectIdField);
            seq = (Integer) p;
            // Graphics sharing an object id overwrite each other, so only the last one remains.
            map.put(seq, fea);
          } else {

            // Post-increment uses the current value as the key, so three graphics get keys 0, 1
            // and 2.
            Integer p = seq++;
            map.put(p, fea);
          }
        }
      }
    }
    return map;
  }
}
