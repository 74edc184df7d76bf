package com.esri.core.map;

import java.util.Iterator;
import java.util.List;

/**
 * Represents the results from executing a query or selecting features.
 */

public abstract class FeatureResult implements Iterable<Object> {
  private String displayFieldName;
  private String objectIdFieldName;
  private List<Field> fields;
  private boolean exceededTransferLimit;
  /**
   * Every iterator() call returns this same iterator, so the features can be walked only once.
   * With the no-argument constructor it stays null.
   */
  private Iterator<Object> featureIterator;

  /**
   * Creates an instance of {@code FeatureResult} with given features.
   * 
   * @param features
   *          for the FeatureResult
   */
  public FeatureResult(Iterator<Object> features) {
    // The iterator is stored as given, not copied.
    this.featureIterator = features;
  }

  /**
   * Creates an instance of {@code FeatureResult} without features.
   * 
   */
  public FeatureResult() {
  }

  /**
   * Gets the fields of the FeatureLayer.
   * 
   * @return The list of fields
   */
  public List<Field> getFields() {
    return fields;
  }

  /**
   * set the fields for this FeatureResult
   * 
   * @param fields
   */
  protected void setFields(List<Field> fields) {
    // The list is stored as given, and getFields returns that same list.
    this.fields = fields;
  }

  /**
   * Returns an iterator to iterate over each selected feature in response.
   */
  @Override
  public Iterator<Object> iterator() {
    return featureIterator;
  }

  /*
   * Returns the name of the display field if this operation was used against a
   * non-aggregate query and a display field is set; otherwise, it is empty.
   */
  public String getDisplayFieldName() {
    return displayFieldName;
  }

  /**
   * set the Display Field Name
   */
  protected void setDisplayFieldName(String displayFieldName) {
    this.displayFieldName = displayFieldName;
  }

  /**
   * Returns the name of the object id field if it is part of the response;
   * otherwise, it is empty
   */
  public String getObjectIdFieldName() {
    return objectIdFieldName;
  }

  /**
   * set the object id field name
   */
  protected void setObjectIdFieldName(String objectIdFieldName) {
    this.objectIdFieldName = objectIdFieldName;
  }

  /**
   * Indicates whether the query exceeded the transfer limit.
   */
  public boolean isExceededTransferLimit() {
    return exceededTransferLimit;
  }

  /**
   * set the flag which is true if exceeds the transfer limit
   */
  protected void setExceededTransferLimit(boolean exceededTransferLimit) {
    this.exceededTransferLimit = exceededTransferLimit;
  }

  /**
   * Returns the count of features contained in this FeatureResult.
   * 
   * @return featureCount
   */
  public abstract long featureCount();
}
