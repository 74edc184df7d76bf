/*
 * Names the user roles by their lower-case string values.
 */
package com.esri.core.portal;

public enum PortalUserRole {
  ORG_ADMIN("org_admin"),
  ORG_PUBLISHER("org_publisher"),
  ORG_USER("org_user"),
  ORG_VIEWER("org_viewer"),
  UNKNOWN_ROLE("unknown_role");

  String value;

  PortalUserRole(String value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return value;
  }

  /**
   * Exact, case-sensitive match on value; any unmatched string, null included, maps to
   * UNKNOWN_ROLE rather than null.
   */
  public static PortalUserRole fromString(String s) {
    for (PortalUserRole e : PortalUserRole.values()) {
      if (e.value.equals(s)) {
        return e;
      }
    }
    return UNKNOWN_ROLE;
  }
}
