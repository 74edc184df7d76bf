/*
 * Holds one geocoding or find candidate: a formatted address, an integer score, an optional
 * extent, a string attribute map, and the location and spatial reference kept in LocatorResult.
 * Instances are built either by fromJson, which walks a Jackson token stream for a single
 * candidate object, or through the package-private setters, which take shape bytes, WKT text and
 * flat key/value arrays. Equality and hashing cover address, attributes, location and score.
 */
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The geocoding result.
 */
public class LocatorGeocodeResult extends LocatorResult {

	private int score;

	private String address;

	private Envelope extent;

	/**
	 * Values are stored as the parser's text, so numbers and booleans in the JSON arrive here as
	 * strings.
	 */
	HashMap<String, String> attributes = new HashMap<String, String>();

	/**
	 * Gets the formatted address of the result.
	 * 
	 * @return the address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * The score of the result.
	 * 
	 * @return the score
	 */
	public int getScore() {
		return score;
	}

	/**
	 * Gets the extent of the result. This value will be <code>null</code> if the extent was not present in JSON response.
	 * 
	 * @return the extent
	 */
	public Envelope getExtent() {
		return extent;
	}

	/**
	 * The attributes of the result. The keys and values of the map correspond
	 * to the attributes in the returned JSON.
	 * 
	 * @return the attributes
	 */
	public Map<String, String> getAttributes() {
		return attributes;
	}

	/**
	 * Combines address, attributes, location and score with the multiply-by-31 scheme, the same
	 * fields equals compares, so equal results hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((address == null) ? 0 : address.hashCode());
		result = prime * result
				+ ((attributes == null) ? 0 : attributes.hashCode());
		result = prime * result
				+ ((location == null) ? 0 : location.hashCode());
		result = prime * result + score;

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LocatorGeocodeResult other = (LocatorGeocodeResult) obj;
		if (address == null) {
			if (other.address != null)
				return false;
		} else if (!address.equals(other.address))
			return false;
		if (attributes == null) {
			if (other.attributes != null)
				return false;
		} else if (!attributes.equals(other.attributes))
			return false;
		if (location == null) {
			if (other.location != null)
				return false;
		} else if (!location.equals(other.location))
			return false;
		if (score != other.score)
			return false;
		return true;
	}

	/**
	 * Location is printed as bare x, y and the spatial reference as its ID and text, with empty
	 * brackets when either is null.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("GeocodeResult [address=");
		builder.append(address);
		

		builder.append(", location=[");
		if (location != null) {
			builder.append(location.getX() + ", " + location.getY());
		}
		builder.append("]");

		builder.append(", score=");
		builder.append(score);

		builder.append(", attributes=");
		builder.append(attributes);
		
		builder.append(", spatialReference=");
		builder.append("[");
		if (spatialreference != null) {
			builder.append(spatialreference.getID());
			builder.append(",");
			builder.append(spatialreference.getText());
		}
		builder.append("]");

		builder.append("]");
		return builder.toString();
	}

	/**
	 * Reads one candidate object field by field: after a field name is read, nextToken moves onto
	 * its value, so each branch starts on that value and must end on its last token; unrecognised
	 * fields are passed over with skipChildren. Throws EsriServiceException when
	 * EsriJsonUtils.atStartObject rejects the parser's position.
	 */
	public static LocatorGeocodeResult fromJson(JsonParser parser) throws Exception {
		if (!EsriJsonUtils.atStartObject(parser))
			throw new EsriServiceException("This response cannot be parsed.");

		LocatorGeocodeResult result = new LocatorGeocodeResult();

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = parser.getCurrentName();

			parser.nextToken();

			// Both "address" and "name" fill the same field, so whichever appears later in the
			// object wins.
			if ("address".equals(fieldName))
				result.address = parser.getText();
			else if ("name".equals(fieldName))
				// "name" is also read as the address
				result.address = parser.getText();
			else if ("extent".equals(fieldName)) {
				MapGeometry geom = EsriJsonUtils.readMapGeometry(parser);
				if (geom != null) {
					result.extent = (Envelope) geom.getGeometry();
				}
			} else if ("feature".equals(fieldName)) {
				// A "feature" object is walked one level deeper, taking its "geometry" as the
				// location and its "attributes" into the same map as top-level attributes.
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					fieldName = parser.getCurrentName();

					parser.nextToken();

					if ("geometry".equals(fieldName)) {
						MapGeometry geom = GeometryEngine.jsonToGeometry(parser);
						result.location = (Point) ((geom != null) ? geom
								.getGeometry() : null);
					} else if ("attributes".equals(fieldName)) {
						while (parser.nextToken() != JsonToken.END_OBJECT) {
							fieldName = parser.getCurrentName();

							parser.nextToken();

							result.attributes.put(fieldName, parser.getText());
						}
						
						//extract score
						String scoreText = result.attributes.get("Score");
						// The text is parsed as a double and truncated, so "97.62" gives 97; text
						// that does not parse leaves the score unchanged. A later top-level
						// "score" overwrites this, and the "Score" key is removed from the map
						// before fromJson returns.
						if(scoreText != null)
						  {
						  try
							{
							result.score = (int) Double.parseDouble(scoreText.trim());
							}
						  catch (Exception e){}
						  }
					}
				}
			} else if ("location".equals(fieldName)) {
				MapGeometry geom = GeometryEngine.jsonToGeometry(parser);
				result.location = (Point) geom.getGeometry();
			} else if ("score".equals(fieldName)) {
				result.score = parser.getIntValue();
			} else if ("attributes".equals(fieldName))
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					fieldName = parser.getCurrentName();

					parser.nextToken();

					result.attributes.put(fieldName, parser.getText());
				}
			else
				parser.skipChildren();
		}
		
		//remove the Score attribute
		result.attributes.remove("Score");

		return result;
	}

	
	void setSpatialReference(String inWkt) {
		spatialreference = SpatialReference.create(inWkt);
	}

	/**
	 * Reads the array as alternating key and value; with {"City","Oslo","Zip"} the loop stops at
	 * length - 1 = 2, so only City=Oslo is stored. Repeated keys keep the last value, and a null
	 * array adds nothing.
	 */
	void setAttributes(String[] keyValues) {

		if (keyValues != null) {
			for (int i = 0; i < keyValues.length - 1; i = i + 2) {
				attributes.put(keyValues[i], keyValues[i + 1]);
			}
		}
	}

	/**
	 * Decodes Esri shape bytes as a point; null bytes clear the location, and setExtent below
	 * works the same way for the envelope.
	 */
	void setPoint(byte[] shape) {
		location = shape == null ? null : (Point) GeometryEngine
				.geometryFromEsriShape(shape, Geometry.Type.POINT);
	}

	void setScore(int score) {
		this.score = score;
	}

	void setExtent(byte[] esriShape) {
		extent = esriShape == null ? null : (Envelope) GeometryEngine
				.geometryFromEsriShape(esriShape, Geometry.Type.ENVELOPE);
	}

	void setAddress(String address) {
		this.address = address;
	}

}
