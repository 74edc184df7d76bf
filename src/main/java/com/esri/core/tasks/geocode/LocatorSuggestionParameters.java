package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.geocode.LocatorRequestParameters;

import java.util.LinkedHashMap;

/**
 * Parameters used to perform a suggest operation on a {@link Locator}.
 * Use the returned LocatorSuggestionResult in conjunction with the {@link Locator#find(LocatorSuggestionResult, int, List, SpatialReference)
 * Locator.find(LocatorSuggestionResult, int, List, SpatialReference)} method.
 */
public class LocatorSuggestionParameters {

  private static final String TEXT_KEY = "text";
  private static final String LOCATION_KEY = "location";
  private static final String DISTANCE_KEY = "distance";
  private static final String CATEGORY_KEY = "category";
  private static final String SEARCH_EXTENT_KEY = "searchExtent";
  private static final String MAX_SUGGESTIONS_KEY = "maxSuggestions";
  private static final String COUNTRY_CODE_KEY = "countryCode";

  /**
   * Reported by getDistance when no distance has been set, but never sent to the service; the
   * request omits the distance key instead.
   */
  private static final double DEFAULT_DISTANCE = 2000.0;
  /**
   * Reported by getMaxSuggestions when unset; like the distance default, it is never written into
   * the request.
   */
  private static final int DEFAULT_MAX_SUGGESTIONS = 5;

  private String mText;
  private Point mLocation;
  /**
   * Null means "never set", which is how getInternalParameters tells an explicit distance from the
   * default.
   */
  private Double mDistance = null;
  private SpatialReference mLocationSpatialReference;
  private String mCategory;
  private Envelope mSearchExtent;
  private SpatialReference mSearchExtentSpatialReference;
  /**
   * Boxed so that null can mark "never set"; a primitive would always send a value.
   */
  private Integer mMaxSuggestions;
  private String mCountryCode;

  /**
   * Constructor.
   * @param text The base text to perform a suggestion on.
   * For example, a partial street address or company name.
   */
  public LocatorSuggestionParameters(String text) {
    mText = text;
  }

  /**
   * Set the base text to perform a suggestion on.
   * For example, a partial street address or company name.
   * @param inText Base text to perform suggestions on.
   */
  public void setText(String inText) {
    mText = inText;
  }

  /**
   * Get the base text to perform a suggestion on.
   * @return The base text.
   */
  public String getText() {
    return mText;
  }

  /**
   * Get the {@link Point} used to prioritize the geocode operation, at a
   * particular location. If null, no location bias is applied.
   * @return The center {@link Point} used to prioritize the geocode operation.
   */
  public Point getLocation() {
    return mLocation;
  }

  /**
   * Set the {@link Point} used to prioritize the geocode operation, at a
   * particular location. If null, no location bias is applied.
   * @param inCenter Center point to apply location bias to the suggestions.
   * @param inSpatialReference the spatial reference of the location
   */
  public void setLocation(Point inCenter, SpatialReference inSpatialReference) {
    mLocation = inCenter;
    // The location and its spatial reference are stored together, so a later call replaces both.
    mLocationSpatialReference = inSpatialReference;
  }

  /**
   * The distance from the location that can be searched.
   *
   * @param inDistance Distance to use to bias the operation to a location.
   * This is only sent when the location is used.
   */
  public void setDistance(double inDistance) {

    // Autoboxed into mDistance, so from now on the value is always sent whenever a location is
    // also set.
    mDistance = inDistance;
  }

  /**
   * Get the distance from the location that can be searched. Not supported
   * unless a location is specified.
   *
   * @return The distance from the location that can be searched or 2000 if
   * default was used.
   */
  public double getDistance() {

    // Falls back to 2000.0 while mDistance is null, so callers cannot tell a default from an
    // explicit 2000.
    double result = DEFAULT_DISTANCE;
    if (mDistance != null) {

      result = (double) mDistance;
    }

    return result;
  }

  /**
   * Get the category of results, for example Transport.
   * @return The category filter.
   */
  public String getCategory() {
    return mCategory;
  }

  /**
   * Set the category of results, for example Transport.
   * @param inCategory Category filter.
   */
  public void setCategory(String inCategory) {
    mCategory = inCategory;
  }

  /**
   * Get the search extent used to limit the operation to a bounding box.
   * @return The search extent used to limit the operation, or null.
   */
  public Envelope getSearchExtent() {
    return mSearchExtent;
  }

  /**
   * Set the search extent used to limit the operation to a bounding box.
   * @param inSearchExtent the search extent to limit the operation to,
   * or null.
   * @param inSpatialReference the spatial reference of the search extent
   */
  public void setSearchExtent(
          Envelope inSearchExtent, SpatialReference inSpatialReference) {

    mSearchExtent = inSearchExtent;
    // The extent and its spatial reference are kept as a pair, matching setLocation.
    mSearchExtentSpatialReference = inSpatialReference;
  }

  /**
   * Get the maximum number of results the suggest operation will return.
   * @return the maximum number of results.
   */
  public int getMaxSuggestions() {

    // Returns 5 when nothing was set, although no maxSuggestions key is sent in that case.
    int result = DEFAULT_MAX_SUGGESTIONS;
    if (null != mMaxSuggestions){
      result = (int) mMaxSuggestions;
    }
    return result;
  }

  /**
   * Set the maximum number of results the suggest operation will return.
   * @param inMaxSuggestions the maximum number of results.
   */
  public void setMaxSuggestions(int inMaxSuggestions) {
    mMaxSuggestions = inMaxSuggestions;
  }

  /**
   * Get the country code used to limit suggestion results.
   * @return The country code.
   */
  public String getCountryCode() {
    return mCountryCode;
  }

  /**
   * Set the country code used to limit the suggest operation to a specific
   * country.  The default is null for no country is set.
   * @param countryCode The country code.
   */
  public void setCountryCode(String countryCode) {
    mCountryCode = countryCode;
  }


  /**
   * Builds the key/value map for the suggest request; only fields that are non-null are included,
   * so unset options fall back to the service's own defaults.
   */
  LocatorRequestParameters getInternalParameters() {

    LocatorRequestParameters result = new LocatorRequestParameters();
    // LinkedHashMap keeps insertion order, so keys appear in the order written below.
    result.parameters = new LinkedHashMap<String, String>();

    if (null != mText) {

      result.parameters.put(
              TEXT_KEY,
              mText);
    }

    if (null != mLocation) {

      // The point is serialized to JSON together with its own spatial reference, which may be
      // null.
      result.parameters.put(
              LOCATION_KEY,
              GeometryEngine.geometryToJson(mLocationSpatialReference, mLocation));

      // Distance is only meaningful next to a location, so it is nested here; a distance set
      // without a location is dropped.
      if (null != mDistance) {

        result.parameters.put(
                DISTANCE_KEY,
                String.valueOf(mDistance));
      }
    }

    if (null != mCategory) {

      result.parameters.put(
              CATEGORY_KEY,
              mCategory);
    }

    if (null != mSearchExtent) {

      result.parameters.put(
              SEARCH_EXTENT_KEY,
              GeometryEngine.geometryToJson(mSearchExtentSpatialReference, mSearchExtent));
    }

    if (null != mMaxSuggestions) {

      result.parameters.put(
              MAX_SUGGESTIONS_KEY,
              String.valueOf(mMaxSuggestions));
    }

    if (null != mCountryCode) {

      result.parameters.put(
              COUNTRY_CODE_KEY,
              mCountryCode);
    }

    return result;
  }
}
