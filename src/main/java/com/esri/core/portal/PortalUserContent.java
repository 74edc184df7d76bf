package com.esri.core.portal;

import java.util.List;

/**
 * This <code>PortalUserContent</code> class contains the items and folders for
 * a specified user.
 * 
 */
public class PortalUserContent {
  /**
   * Both lists are stored by reference and can be null. equals and hashCode both use them.
   */
  List<PortalItem> items;
  List<PortalFolder> folders;

  /**
   * Construct a new <code>PortalUserContent</code>
   * 
   * @param items
   *          the portal items
   * @param folders
   *          the portal folders
   */
  public PortalUserContent(List<PortalItem> items, List<PortalFolder> folders) {
    this.items = items;
    this.folders = folders;
  }

  /**
   * Get the items
   * 
   * @return the items
   */
  public List<PortalItem> getItems() {
    return items;
  }

  /**
   * Get the folders
   * 
   * @return the folders as a List of PortalFolder
   */
  public List<PortalFolder> getFolders() {
    return folders;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((folders == null) ? 0 : folders.hashCode());
    result = prime * result + ((items == null) ? 0 : items.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // The instanceof check lets subclasses be equal to this class when their lists are equal.
    if (!(obj instanceof PortalUserContent))
      return false;
    PortalUserContent other = (PortalUserContent) obj;
    if (folders == null) {
      if (other.folders != null)
        return false;
    } else if (!folders.equals(other.folders))
      return false;
    if (items == null) {
      if (other.items != null)
        return false;
    } else if (!items.equals(other.items))
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "PortalUserContent [items=" + items + ", folders="
        + folders + "]";
  }
}
