/*
 * Holds the settings of one portal search and turns them into request parameters. The setQuery
 * variants and setQueryForGroups build the Lucene-style q string, the setters hold sorting and
 * paging, and generateRequestParams writes them all into an ordered map. Setters return this so
 * calls chain, and withNextStart copies the settings into a fresh object for another page.
 */
package com.esri.core.portal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Encapsulates a portal query request. It uses Lucene query syntax.
 */
public class PortalQueryParams {

  /**
   * toString gives the value sent as the sortOrder request parameter, asc or desc, not the
   * constant name.
   */
  public enum PortalQuerySortOrder {
    ASCENDING {
      @Override
      public String toString() {
        return "asc";
      }
    },
    DESCENDING {
      @Override
      public String toString() {
        return "desc";
      }
    };
  }

  /**
   * Null until a query is built; generateRequestParams leaves out q while it is null or empty.
   */
  String query;
  String sortField;
  boolean canSearchPublic = true;
  PortalQuerySortOrder sortOrder = PortalQuerySortOrder.ASCENDING;
  /**
   * Defaults of 1 for the first position and 10 for page size go straight into the start and num
   * parameters.
   */
  int startIndex = 1;
  int limit = 10;

  public PortalQueryParams() {
  }

  /**
   * Goes through setQuery, so a null or empty query becomes the default query instead of staying
   * null.
   */
  public PortalQueryParams(String query) {
    this();
    setQuery(query);
  }

  public PortalQueryParams(String query, int limit) {
    this(query);
    this.limit = limit;
  }

  /**
   * Returns a copy of every field with startIndex replaced by nextStart; any negative nextStart
   * returns null instead, while 0 is accepted.
   */
  public PortalQueryParams withNextStart(int nextStart) {
    PortalQueryParams nextQueryParams = null;
    if (nextStart >= 0) {
      nextQueryParams = new PortalQueryParams();
      nextQueryParams.query = query;
      nextQueryParams.limit = limit;
      nextQueryParams.sortField = sortField;
      nextQueryParams.sortOrder = sortOrder;
      nextQueryParams.startIndex = nextStart;
      nextQueryParams.canSearchPublic = canSearchPublic;
    }
    return nextQueryParams;
  }

  /**
   * Same as setQuery(null, group, null): group abc gives the query group:abc, and a null or empty
   * group falls through to the default query.
   */
  public PortalQueryParams setQueryForItemsInGroup(String group) {
    return setQuery(null, group, null);
  }

  /**
   * Quotes each non-empty value and joins them with AND, e.g. owner a and title Maps give
   * owner:"a" AND title:"Maps". When both are null or empty the previous query is kept, unlike
   * setQuery.
   */
  public PortalQueryParams setQueryForGroups(String groupOwner,
      String groupTitle) {
    StringBuilder qStr = new StringBuilder();
    if ((groupOwner != null) && !"".equals(groupOwner)) {
      qStr.append("owner:").append("\"").append(groupOwner).append("\"");
    }
    if ((groupTitle != null) && !"".equals(groupTitle)) {
      if (qStr.length() > 0) {
        qStr.append(" AND ");
      }
      qStr.append("title:").append("\"").append(groupTitle).append("\"");
    }
    if (qStr.length() > 0) {
      this.query = qStr.toString();
    }
    return this;
  }

  /**
   * Joins the type filter, group filter and user query with AND, skipping each one that is null or
   * empty. For a plain type T, group abc and user query roads the result is type:"T" AND group:abc
   * AND (roads).
   */
  public PortalQueryParams setQuery(PortalItemType type, String groupId,
      String userQuery) {
    StringBuilder qStr = new StringBuilder();
    if (type != null) {
      // special case to filter out specific types, for example
      // webmap includes "Web Mapping Application" item
      if (type.equals(PortalItemType.WEBMAP)) {
        qStr.append("+type:").append("\"").append(type.toString()).append("\"")
            .append(" -type:").append("\"")
            .append(PortalItemType.WEB_MAPPING_APPLICATION).append("\"");
      } else if (type.equals(PortalItemType.FEATURE_COLLECTION)) {
        qStr.append("+type:").append("\"").append(type.toString()).append("\"")
            .append(" -type:").append("\"")
            .append(PortalItemType.FEATURE_COLLECTION_TEMPLATE).append("\"");
      } else {
        qStr.append("type:").append("\"").append(type.toString()).append("\"");
      }
    }
    if ((groupId != null) && !"".equals(groupId)) {
      if (qStr.length() > 0) {
        qStr.append(" AND ");
      }
      qStr.append("group:").append(groupId);
    }
    if ((userQuery != null) && !"".equals(userQuery)) {
      boolean haveAND = false;
      if (qStr.length() > 0) {
        // The user query is parenthesised only when something precedes it, so an OR inside it
        // stays grouped under the AND; on its own it is stored as given.
        qStr.append(" AND (");
        haveAND = true;
      }
      qStr.append(userQuery);
      if (haveAND) {
        qStr.append(')');
      }
    }

    // Reached only when type, group and user query are all null or empty. The upper bound of the
    // uploaded range is built from System.currentTimeMillis() at call time, so two such calls can
    // give different strings and therefore unequal objects.
    if (qStr.length() <= 0) {
      // specify an empty query, removing previously set query
      // do not allow: types of "Code Attachment", "Service Definition", "Featured Items", "Symbol Set", "Color Set", "Feature Collection"
      qStr.append("uploaded: [0000000000000000000 TO 000000"
          + System.currentTimeMillis() + "000] "
          + "-type:\"Code Attachment\" "
          + "-type:\"Service Definition\" "
          + "-type:\"Featured Items\" "
          + "-type:\"Symbol Set\" "
          + "-type:\"Color Set\" "
          + "-type:\"Feature Collection\"");
    }
    // unescape escaped quotes in the query
    if (qStr.length() > 0) {
      // Every backslash-quote pair in the whole string becomes a bare quote, including those in
      // text from the user query.
      this.query = qStr.toString().replace("\\\"", "\"");
    }
    return this;
  }

  /**
   * Gives id:<id> for a non-empty id; a null or empty id keeps the previous query.
   */
  public PortalQueryParams setQueryForItemWithId(String id) {
    StringBuilder qStr = new StringBuilder();
    if ((id != null) && !"".equals(id)) {
      qStr.append("id:").append(id);
    }
    if (qStr.length() > 0) {
      this.query = qStr.toString();
    }
    return this;
  }

  public Map<String, String> generateRequestParams() {
    return generateRequestParams(null, false);
  }

  /**
   * Generate map of url requestQuery parameters
   * 
   * @return map containing url request QueryParams
   */
  public Map<String, String> generateRequestParams(String organizationId,
      boolean isPre162Version) {
    // LinkedHashMap keeps insertion order, so parameters come out as q, sortOrder, num, start,
    // then sortField when set. A non-blank organization id is ANDed onto the query: title:x with
    // id o1 gives title:x AND orgid:o1, or title:x AND accountid:o1 when isPre162Version is true.
    // With a null or empty query no q entry is written and the organization id is ignored.
    Map<String, String> params = new LinkedHashMap<String, String>();
    if ((query != null)&& !"".equals(query)) {
      if ((organizationId != null) && (organizationId.trim().length() > 0)) {
        params.put(
            "q",
            new StringBuilder(query).append(
                isPre162Version ? " AND accountid:" : " AND orgid:").append(
                organizationId).toString());
      } else {
        params.put("q", query);
      }
    }
    params.put("sortOrder", sortOrder.toString());
    params.put("num", String.valueOf(limit));
    params.put("start", String.valueOf(startIndex));
    if (sortField != null) {
      params.put("sortField", sortField);
    }
    return params;
  }

  /**
   * Get the query
   * 
   * @return the query
   */
  public String getQuery() {
    return query;
  }

  /**
   * Set the query
   * 
   * @param query
   *          the query to set
   */
  public PortalQueryParams setQuery(String query) {
    // Delegates to the three-argument form, so the value is not stored verbatim: escaped quotes
    // are unescaped and null or empty gives the default query.
    return setQuery(null, null, query);
  }

  /**
   * Get the sortField
   * 
   * @return the sortField
   */
  public String getSortField() {
    return sortField;
  }

  /**
   * Set the sortField
   * 
   * @param sortField
   *          the sortField to set
   */
  public PortalQueryParams setSortField(String sortField) {
    this.sortField = sortField;
    return this;
  }

  /**
   * Get the sortOrder
   * 
   * @return the sortOrder
   */
  public PortalQuerySortOrder getSortOrder() {
    return sortOrder;
  }

  /**
   * Set the sortOrder
   * 
   * @param sortOrder
   *          the sortOrder to set
   */
  public PortalQueryParams setSortOrder(PortalQuerySortOrder sortOrder) {
    this.sortOrder = sortOrder;
    return this;
  }

  /**
   * Get the startIndex
   * 
   * @return the startIndex
   */
  public int getStartIndex() {
    return startIndex;
  }

  /**
   * Set the startIndex
   * 
   * @param startIndex
   *          the startIndex to set
   */
  public PortalQueryParams setStartIndex(int startIndex) {
    this.startIndex = startIndex;
    return this;
  }

  /**
   * Get the limit
   * 
   * @return the limit
   */
  public int getLimit() {
    return limit;
  }

  /**
   * Set the limit
   * 
   * @param limit
   *          the limit to set
   */
  public PortalQueryParams setLimit(int limit) {
    this.limit = limit;
    return this;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Covers the same five fields that equals compares; canSearchPublic is not among them.
    result = prime * result + limit;
    result = prime * result + ((query == null) ? 0 : query.hashCode());
    result = prime * result + ((sortField == null) ? 0 : sortField.hashCode());
    result = prime * result + ((sortOrder == null) ? 0 : sortOrder.hashCode());
    result = prime * result + startIndex;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof PortalQueryParams))
      return false;
    PortalQueryParams other = (PortalQueryParams) obj;
    if (limit != other.limit)
      return false;
    if (query == null) {
      if (other.query != null)
        return false;
    } else if (!query.equals(other.query))
      return false;
    if (sortField == null) {
      if (other.sortField != null)
        return false;
    } else if (!sortField.equals(other.sortField))
      return false;
    if (sortOrder != other.sortOrder)
      return false;
    if (startIndex != other.startIndex)
      return false;
    return true;
  }

  /**
   * @return the canSearchPublic
   */
  public boolean isCanSearchPublic() {
    return canSearchPublic;
  }

  /**
   * @param canSearchPublic
   *          the canSearchPublic to set
   */
  public void setCanSearchPublic(boolean canSearchPublic) {
    this.canSearchPublic = canSearchPublic;
  }

  @Override
  public String toString() {
    return "PortalQueryParams [query=" + query + ", sortField=" + sortField
        + ", sortOrder=" + sortOrder + ", startIndex=" + startIndex
        + ", limit=" + limit + "]";
  }

}
