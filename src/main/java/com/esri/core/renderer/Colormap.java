package com.esri.core.renderer;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.internal.util.StringUtil;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;

/**
 * Class that contains a collection of UniqueValue instances associating a pixel value with a color in a
 * ColormapRenderer.   
 * 
 */
public class Colormap {
	/**
	 * Class contains a pixel value associated with particular color. 
	 */
	public static class UniqueValue {
		/**
		 * Pixel value and color are plain ints. The color is written unchanged into the "colors"
		 * array.
		 */
		private int pixelValue ;
		private int color;
		private String label;
		
		/**
		 * UniqueValue constructor that takes in a pixel value, an associated color and a label;
		 * @param pixelValue
		 * @param color
		 * @param label
		 */
		public UniqueValue(int pixelValue, int color, String label) {
			this.pixelValue = pixelValue;
			this.color = color;
			this.label = label;
		}
		
		/**
		 * Get the pixel value;
		 * @return pixelValue
		 */
		public int getPixelValue() { 
			return pixelValue;
		}

    /**
     * Set the pixel value;
     * @param pixelValue
     */
    public void setPixelValue(int pixelValue) { 
      this.pixelValue = pixelValue;
    }

		/**
		 * Gets the color value;
		 * @return color
		 */
		public int getColor() {
			return color;
		}

    /**
     * Sets the color value;
     * @param color
     */
    public void setColor(int color) {
      this.color = color;
    }

		/**
		 * Gets the label for the unique value
		 */
		public String getLabel() {
			return label;
		}

    /**
     * Set the label for the unique value
     */
    public void setLabel(String label) {
      this.label = label;
  }
	}
	
	private List<UniqueValue > uniqueValues = new ArrayList<UniqueValue>();

  /**
   * Gets the UniqueValue collection from the Colormap.
   */
	public List<UniqueValue> getUniqueValues() {
		return uniqueValues;
	}

  /**
   * Sets the UniqueValue collection of the Colormap.
   * @param uniqueValues A list of UniqueValues.
   */
	public void setUniqueValues(List<UniqueValue> uniqueValues) {
		this.uniqueValues = uniqueValues;
	}
	
	/**
	 * Returns the min uniqueValue pixel value in the colormap.
	 * @return 
	 *    the minimum pixel value, or Integer.MIN_VALUE if no unique values exists in the colormap.
	 */
	public int getMinValue() {
		// A null or empty list gives Integer.MIN_VALUE, which cannot be told apart from a real
		// entry with that pixel value. For pixel values 7, 3 and 12 the result is 3.
		int minVal = Integer.MIN_VALUE;
		if (uniqueValues != null && !uniqueValues.isEmpty()) {
			minVal = Integer.MAX_VALUE;
			for(UniqueValue uVal:uniqueValues) {
				minVal = uVal.getPixelValue() < minVal ? uVal.getPixelValue(): minVal;
			}
		}
		return minVal;
	}
	
	/**
   * Returns the maximum uniqueValue pixel value in the colormap.
   * @return 
   *    the maximum pixel value, or Integer.MAX_VALUE if no unique values exists in the colormap.
   */
  public int getMaxValue() {
    // A null or empty list gives Integer.MAX_VALUE. For pixel values 7, 3 and 12 the result is 12.
    int maxVal = Integer.MAX_VALUE;
    if (uniqueValues != null && !uniqueValues.isEmpty()) {
      maxVal = Integer.MIN_VALUE;
      for(UniqueValue uVal:uniqueValues) {
        maxVal = uVal.getPixelValue() > maxVal ? uVal.getPixelValue(): maxVal;
      }
    }
    return maxVal;
  }
  
  /**
   * Constructor. Creates a Colormap. 
   */
  public Colormap() { }

	/**
	 * Constructor. Takes a list of UniqueValue instances. 
	 * 
	 * @param uniqueValues 
	 *    List of UniqueValue instances.
	 */
	public Colormap(List<UniqueValue > uniqueValues) {
		// The list is stored as passed. addUniqueValue and removeUniqueValue then change the
		// caller's list, and both throw if the list is null.
		this.uniqueValues =  uniqueValues;
	}
	
	/**
	 * Adds a UniqueValue to the Colormap. 
	 */
	public void addUniqueValue(UniqueValue value) {
		uniqueValues.add(value);
	}

  /**
   * Removes a UniqueValue from the Colormap. 
   */
  public void removeUniqueValue(UniqueValue value) {
    // UniqueValue does not override equals, so only the same instance is removed, not an entry
    // with equal fields.
    uniqueValues.remove(value);
  }


	/**
	 * Generates JSON.
	 * @return 
	 *    Colormap in JSON format.
	 */
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jw = EsriJsonUtils.createGenerator(writer);
		jw.writeStartObject();
		toJson(jw);
		jw.writeEndObject();
		jw.close();
		return writer.toString();
	}
	
	protected void toJson(JsonGenerator w) throws Exception {
	  // A null list writes no arrays. An empty list writes three empty arrays.
	  if(uniqueValues != null) {
	    int[] values = null;
	    int[] colors = null;
	    String[] names = null;
	    int numUniqueValues = uniqueValues.size();
	    values = new int[numUniqueValues];
	    colors = new int[numUniqueValues];
	    names = new String[numUniqueValues];
	    // values, colors and names are parallel: index i in each describes the same entry.
	    for(int i=0; i<uniqueValues.size(); i++) {
	      UniqueValue uniqueValue = uniqueValues.get(i);
        values[i] = uniqueValue.getPixelValue();
	      colors[i] = uniqueValue.getColor();
        // A null or empty label is written as "" so names keeps the same length as values.
        names[i] = StringUtil.isEmpty(uniqueValue.getLabel())?"":uniqueValue.getLabel();
	    }
	    EsriJsonUtils.writeIntArray(w, "values", values);
      EsriJsonUtils.writeIntArray(w, "colors", colors);
      EsriJsonUtils.writeStringArray(w, "names", names);
	  }
	}
}
