/*
 * Names the two relationship directions; toString gives the lower-case value instead of the
 * constant name.
 */
package com.esri.core.portal;

import java.util.EnumSet;

/**
 * Relationship direction
 * 
 */
public enum PortalRelationshipDirection {

  FORWARD("forward"),
  REVERSE("reverse");

  String value;

  PortalRelationshipDirection(String value) {
    this.value = value;
  }

  public String toString() {
    return value;
  }

  /**
   * Case-sensitive match on that value, not on the constant name; no match, null included, returns
   * null.
   */
  static PortalRelationshipDirection fromString(String s) {
    EnumSet<PortalRelationshipDirection> all =
        EnumSet.allOf(PortalRelationshipDirection.class);

    for (PortalRelationshipDirection e : all) {
      if (e.toString().equals(s)) {
        return e;
      }
    }
    return null;
  }

}
