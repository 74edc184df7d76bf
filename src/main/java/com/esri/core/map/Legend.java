package com.esri.core.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.esri.core.internal.util.EsriJsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The class represents ArcGIS Server MapServer renderer legend info. Legend
 * objects allow you to reuse ArcGIS Server renderers to create a symbol picker
 * in your application that can be used to create local graphics in a
 * GraphicsLayer.
 */
public class Legend {

  String url;
  String description;
  String contentType;
  /**
   * Starts empty and is never replaced, so getValues never returns null. It returns this list
   * itself, not a copy.
   */
  ArrayList<String> values = new ArrayList<String>();
  Bitmap image;
  String label;

  /**
   * Creates an empty Legend object.
   */
  public Legend() {
  }

  /**
   * Creates a Legend object with the given image and label
   * @param image
   * @param label
   */
  public Legend(Bitmap image, String label) {
    this.image = image;
    this.label = label;
  }

  /**
   * Gets the image for this symbol
   * @return  the Bitmap
   */
  public Bitmap getImage() {
    return image;
  }
  
  /**
   * Gets the label of this symbol
   * @return the label
   */
  public String getLabel() {
    return label;
  }

  /**
   * Gets the content type of the symbol image, such as image/png.
   * @return the content type
   */
  public String getContentType() {
    return contentType;
  }

  /**
   * Gets a {@link List} of values, or an empty list.
   * @return the List
   */
  public List<String> getValues() {
    return values;
  }

  /**
   * Constructs Legend from Parser
   *
   * @param parser
   *          JSON parser
   * @return new Legend instance
   * @throws Exception
   */
  public static Legend fromJson(JsonParser parser) throws Exception {
    // Returns null, consuming nothing, unless the parser is at the start of an object.
    if (!EsriJsonUtils.atStartObject(parser))
      return null;
    
    BitmapFactory.Options dCdecodeOptions = new BitmapFactory.Options();
    // Lets Android discard the decoded pixels under memory pressure. The same options are reused
    // for every image.
    dCdecodeOptions.inPurgeable = true;
    
    Legend legend = new Legend();
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String name = parser.getCurrentName();
      parser.nextToken();
      if ("label".equals(name))
        legend.label = parser.getText();
      else if ("url".equals(name))
        legend.url = parser.getText();
      else if ("imageData".equals(name)) {
        // Decodes the base64 text of "imageData" into bytes.
        byte[] buf = parser.getBinaryValue();
        // decodeByteArray returns null for bytes it cannot decode, which leaves image null.
        if (buf != null)
          legend.image = BitmapFactory.decodeByteArray(buf, 0, buf.length, dCdecodeOptions);
      } else if ("contentType".equals(name))
      	legend.contentType = parser.getText();
      else if ("values".equals(name)) {
      	// A non-array value is ignored, and the list stays as it was.
      	if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
	        while (parser.nextToken() != JsonToken.END_ARRAY)
	        	legend.values.add(parser.getText());
	      } 
      } else
        parser.skipChildren();
    }
    return legend;
  }

}
