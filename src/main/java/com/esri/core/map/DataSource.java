package com.esri.core.map;

/**
 * Base class for data source classes. A data source defines the data and its origin to be used by a layer or table in
 * a map. Data source has a type property which identifies what type of extending class is derived from the data e.g.
 * raster data, query table data, join table data, etc.
 */
public abstract class DataSource {

  /**
   * Set only by subclasses through setType; it stays null until one calls it.
   */
  private DataSourceType type;

  /**
   * Enum to identify the source data types.
   * 
   */
  public enum DataSourceType {
    table, queryTable, raster, joinTable
  };

  /**
   * Gets the source data type.
   * 
   * @return DataSourceType enum of the extending class.
   */
  public DataSourceType getType() {
    return type;
  }

  protected void setType(DataSourceType type) {
    this.type = type;
  }

  /**
   * Represents the derived object as a json string.
   * 
   * @return the json representation of the object
   * @throws Exception
   */
  public abstract String toJson() throws Exception;

  @Override
  public String toString() {
    return "type=" + type;
  }

}
