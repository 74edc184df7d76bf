package com.esri.core.map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Common base for all layer source.
 */
public abstract class LayerSource
{
  
  /**
   * Types of layer sources 
   */
	public enum LayerType {
		/**
		 * Layer source that points at the layer in the map.
		 */
		MAPLAYER("mapLayer"),
		/**
		 * Layer source that allows direct definition of a data source.
		 */
		DATALAYER("dataLayer");

		String value;

		/**
		 * Case-insensitive. An unknown string returns null. A null argument throws
		 * NullPointerException.
		 */
		static LayerType fromString(String v) {
			LayerType type = null;
			if (v.equalsIgnoreCase("dataLayer"))
				type = LayerType.DATALAYER;
			if (v.equalsIgnoreCase("mapLayer"))
				type = LayerType.MAPLAYER;

			return type;
		}

		LayerType(String value) {
			this.value = value;
		}

		/**
		 * Returns the wire value, e.g. "dataLayer". Subclasses write this as the JSON "type".
		 */
		@Override
		public String toString() {
			return value;
		}
	}

	private LayerType type; 
  
  /**
   * @return the type
   */
  public LayerType getType() {
    return type;
  }

  /**
   * @param type the type to set
   */
  void setType(LayerType type) {
    this.type = type;
  }
  
  /**
   * Converts JSON data to LayerSource subtype.
   *
   * @param parser
   *          the (already initialized) parent parser.
   * @return the appropriate LayerSource object.
   * @throws Exception
   */
  public static LayerSource fromJson(JsonParser parser) throws Exception {
    if (parser.getCurrentToken() != JsonToken.START_OBJECT)
      return null;
    LayerSource source = null;
    // Stays -1 when "mapLayerId" is absent.
    int layerId = -1;
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String key = parser.getCurrentName();
      parser.nextToken();
      if ("type".equals(key)) {
      	// Only "mapLayer" yields a map source. Any other or unknown type yields a LayerDataSource.
      	if (LayerType.fromString(parser.getText()) == LayerType.MAPLAYER)
      		source = new LayerMapSource(-1);
      	else
      		source = new LayerDataSource();
      }
      else if ("mapLayerId".equals(key))
        layerId = parser.getIntValue();
      else
        parser.skipChildren();
    }
    
    // The id is applied after the loop, so "mapLayerId" may come before or after "type" in the
    // JSON.
    if (source != null && source instanceof LayerMapSource)
    	((LayerMapSource)source).setLayerId(layerId);
    
    return source;
  }
  
  /**
   * Renders into JSON format
   * @return string representation of this object
   * @throws Exception
   */
  public abstract String toJson() throws Exception;

}
