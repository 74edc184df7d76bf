/*
 * Names the item relationship types, each carrying the string its toString returns.
 */
package com.esri.core.portal;

import java.util.EnumSet;

/**
 * Relationship types
 * 
 */
public enum PortalRelationshipType {
  FEATURED_ITEMS2ITEM("FeaturedItems2Item"),
  WMA2CODE("WMA2Code"),
  MAP2SERVICE("Map2Service"),
  SERVICE2DATA("Service2Data"),
  MOBILE_APP2CODE("MobileApp2Code"),
  MAP2FEATURECOLLECTION ("Map2FeatureCollection");

  String value;

  PortalRelationshipType(String value) {
    this.value = value;
  }

  public String toString() {
    return value;
  }

  /**
   * Looks up a constant by exact, case-sensitive match of its value, e.g. Map2Service gives
   * MAP2SERVICE; an unknown string or null returns null.
   */
  static PortalRelationshipType fromString(String s) {
    EnumSet<PortalRelationshipType> all =
        EnumSet.allOf(PortalRelationshipType.class);

    for (PortalRelationshipType e : all) {
      if (e.toString().equals(s)) {
        return e;
      }
    }
    return null;
  }

}
