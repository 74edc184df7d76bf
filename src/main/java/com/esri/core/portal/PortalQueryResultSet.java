package com.esri.core.portal;

import java.util.List;

/**
 * Encapsulates pagination info along with result set.
 * 
 * @param <T>  the <code>Class</code> of items in the results.
 */
public class PortalQueryResultSet<T> {

  /**
   * Holds the params of the page that was fetched and, in nextQueryParams, those of the following
   * page. nextQueryParams can be null when withNextStart was given a negative start.
   */
  PortalQueryParams queryParams;
  PortalQueryParams nextQueryParams;
  int totalResults;
  List<T> results;

  /**
   * The list is stored as given and is not copied, so later changes to it are visible through
   * getResults.
   */
  public PortalQueryResultSet(
      PortalQueryParams queryParams,
      PortalQueryParams nextQueryParams,
      int totalResults, List<T> results) {
    super();
    this.queryParams = queryParams;
    this.nextQueryParams = nextQueryParams;
    this.totalResults = totalResults;
    this.results = results;
  }

  /**
   * Get the queryParams
   * 
   * @return the queryParams
   */
  public PortalQueryParams getQueryParams() {
    return queryParams;
  }

  /**
   * Set the queryParams
   * 
   * @param queryParams
   *          the queryParams to set
   */
  void setQueryParams(PortalQueryParams queryParams) {
    this.queryParams = queryParams;
  }

  /**
   * Get the nextQueryParams
   * 
   * @return the nextQueryParams
   */
  public PortalQueryParams getNextQueryParams() {
    return nextQueryParams;
  }

  /**
   * Set the nextQueryParams
   * 
   * @param nextQueryParams
   *          the nextQueryParams to set
   */
  void setNextQueryParams(PortalQueryParams nextQueryParams) {
    this.nextQueryParams = nextQueryParams;
  }

  /**
   * Get the totalResults
   * 
   * @return the totalResults
   */
  public int getTotalResults() {
    return totalResults;
  }

  /**
   * Set the totalResults
   * 
   * @param totalResults
   *          the totalResults to set
   */
  void setTotalResults(int totalResults) {
    this.totalResults = totalResults;
  }

  /**
   * Get the results
   * 
   * @return the results
   */
  public List<T> getResults() {
    return results;
  }

  /**
   * Set the results
   * 
   * @param results
   *          the results to set
   */
  void setResults(List<T> results) {
    this.results = results;
  }

  /**
   * Relies on the hashCode of PortalQueryParams, so canSearchPublic also has no effect here. The
   * totalResults count is part of the hash.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime
        * result
        + ((nextQueryParams == null) ? 0 : nextQueryParams
            .hashCode());
    result = prime * result
        + ((queryParams == null) ? 0 : queryParams.hashCode());
    result = prime * result + ((results == null) ? 0 : results.hashCode());
    result = prime * result + totalResults;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // The raw instanceof check ignores T, so result sets of different element types can still be
    // equal when their lists are equal.
    if (!(obj instanceof PortalQueryResultSet))
      return false;
    PortalQueryResultSet other = (PortalQueryResultSet) obj;
    if (nextQueryParams == null) {
      if (other.nextQueryParams != null)
        return false;
    } else if (!nextQueryParams.equals(other.nextQueryParams))
      return false;
    if (queryParams == null) {
      if (other.queryParams != null)
        return false;
    } else if (!queryParams.equals(other.queryParams))
      return false;
    if (results == null) {
      if (other.results != null)
        return false;
    } else if (!results.equals(other.results))
      return false;
    if (totalResults != other.totalResults)
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "PortalQueryResultSet [queryParams=" + queryParams
        + ", nextQueryParams=" + nextQueryParams + ", totalResults="
        + totalResults + ", results=" + results + "]";
  }

}
