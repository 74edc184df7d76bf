/*
 * Holds one imagery metadata record read from a JSON object: the tile URL template, its
 * subdomains, the tile size in pixels, the imagery date range and the zoom range. fromJson fills
 * the fields by walking the parser's tokens one field at a time. The getters then return those
 * values, and toString formats them for logging.
 */
package com.esri.android.map.bing;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.bing.Result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class BingMapsResult implements Result, Serializable {
    private static final long serialVersionUID = 1L;

    private String imageUrl;
    /**
     * Starts as an empty array rather than null, so a caller sees a zero-length array when the
     * JSON has no imageUrlSubdomains field.
     */
    private String[] imageUrlSubdomains = new String[0];
    private int imageWidth;
    private int imageHeight;
    private String vintageEnd;
    private String vintageStart;
    private int zoomMin;
    private int zoomMax;

    public String getImageUrl() {
      return imageUrl;
    }

    public String[] getImageUrlSubdomains() {
      return imageUrlSubdomains;
    }

    public int getImageWidth() {
      return imageWidth;
    }

    public int getImageHeight() {
      return imageHeight;
    }

    public String getVintageEnd() {
      return vintageEnd;
    }

    public String getVintageStart() {
      return vintageStart;
    }

    public int getZoomMin() {
        return zoomMin;
    }

    public int getZoomMax() {
        return zoomMax;
    }
    
    @Override
    public void fromJson(JsonParser jsonParser, int resourceId) throws Exception {
      
        if (!EsriJsonUtils.atStartObject(jsonParser)) {
          throw new EsriServiceException("This response cannot be parsed.");          
        }
        
        // Each pass handles one name/value pair at this object's level, and the loop stops at the
        // object's closing brace.
        while ((jsonParser.nextToken() != JsonToken.END_OBJECT)) {

          // Get the current token in the JSON response
          String curField = jsonParser.getCurrentName();          
          // Moves from the field name onto its value, which every branch below reads.
          jsonParser.nextToken();
          
          // Fields missing from the JSON keep their defaults: null for text, 0 for numbers and an
          // empty array for subdomains.
          if ("imageUrl".equals(curField)) {
            this.imageUrl = jsonParser.getText();
          } else if ("imageUrlSubdomains".equals(curField)) {
            List<String> list = new ArrayList<String>();
            // Adds each element's text until the array closes; for example, ["t0","t1"] yields two
            // entries, and [] yields a zero-length array.
            while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
              list.add(jsonParser.getText());
            }
            this.imageUrlSubdomains = list.toArray(new String [0]);
          } else if ("imageWidth".equals(curField)) {
              this.imageWidth = jsonParser.getIntValue();
          } else if ("imageHeight".equals(curField)) {
              this.imageHeight = jsonParser.getIntValue();
          } else if ("vintageStart".equals(curField)) {
            this.vintageStart = jsonParser.getText();
          } else if ("vintageEnd".equals(curField)) {           
            this.vintageEnd = jsonParser.getText();
          } else if ("zoomMin".equals(curField)) {
            this.zoomMin = jsonParser.getIntValue();
          } else if ("zoomMax".equals(curField)) {
            this.zoomMax = jsonParser.getIntValue();
          } else {
            // we are not interested in this for our purposes.
            jsonParser.skipChildren();
          }
        }
    }

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		// Arrays.toString prints the subdomain values themselves rather than the array's identity.
		builder.append("BingMapsResult [imageUrl=").append(imageUrl)
				.append(", imageUrlSubdomains=")
				.append(Arrays.toString(imageUrlSubdomains))
				.append(", imageWidth=").append(imageWidth)
				.append(", imageHeight=").append(imageHeight)
				.append(", vintageEnd=").append(vintageEnd)
				.append(", vintageStart=").append(vintageStart)
				.append(", zoomMin=").append(zoomMin)
				.append(", zoomMax=").append(zoomMax).append("]");
		return builder.toString();
	}
}
