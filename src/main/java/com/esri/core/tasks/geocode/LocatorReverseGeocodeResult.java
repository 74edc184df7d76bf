/*
 * Holds a reverse geocoding result: a map of address field names to string values, plus the
 * location and spatial reference from LocatorResult. fromJson fills it from a service response,
 * while the package-private setters fill it from shape bytes, WKT and flat key/value arrays.
 */
package com.esri.core.tasks.geocode;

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
 * The result of the reverse geocoding operation.
 */
public class LocatorReverseGeocodeResult extends LocatorResult {

	HashMap<String, String> addressFields = new HashMap<String, String>();

	/**
	 * Gets the address fields.
	 * 
	 * @return the addressFields
	 */
	public Map<String, String> getAddressFields() {
		return addressFields;
	}

	public static LocatorReverseGeocodeResult fromJson(JsonParser parser)
			throws Exception {

		LocatorReverseGeocodeResult result = new LocatorReverseGeocodeResult();

		// A closed parser yields an empty result, with no address fields and a null location,
		// instead of an exception.
		if (!parser.isClosed()) {
			if (!EsriJsonUtils.atStartObject(parser))
				throw new EsriServiceException("This response cannot be parsed.");

			while (parser.nextToken() != JsonToken.END_OBJECT) {

				String fieldName = parser.getCurrentName();

				parser.nextToken();

				// The "address" object is flattened one level: each member's text becomes a map
				// entry, and a repeated key keeps the last value.
				if ("address".equals(fieldName)) {
					while (parser.nextToken() != JsonToken.END_OBJECT) {

						fieldName = parser.getCurrentName();

						parser.nextToken();

						result.addressFields.put(fieldName, parser.getText());
					}

				} else if ("location".equals(fieldName)) {
					MapGeometry geom = GeometryEngine.jsonToGeometry(parser);
					result.location = (Point) geom.getGeometry();
				} else
					parser.skipChildren();
			}
		}

		return result;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("LocatorReverseGeocodeResult [addressFields=");
		builder.append(addressFields);
		builder.append(", location=[");
		if (location != null) {
			builder.append(location.getX() + ", " + location.getY());
		}
		builder.append("]]");
		return builder.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from LocatorResult's hash of location, in line with equals, which first defers to
		// super.equals for the null, class and location checks.
		int result = super.hashCode();
		result = prime * result
				+ ((addressFields == null) ? 0 : addressFields.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		LocatorReverseGeocodeResult other = (LocatorReverseGeocodeResult) obj;
		if (addressFields == null) {
			if (other.addressFields != null)
				return false;
		} else if (!addressFields.equals(other.addressFields))
			return false;
		return true;
	}

	void setSpatialReference(String inWkt) {
		spatialreference = SpatialReference.create(inWkt);
	}
	
	void setPoint(byte[] shape) {
		location = (Point) GeometryEngine
		.geometryFromEsriShape(shape, Geometry.Type.UNKNOWN);
	}

	/**
	 * Expects a non-null array read as key, value pairs; with an odd length the last key has no
	 * value and is dropped, so a length of 5 stores the pairs at 0-1 and 2-3.
	 */
	void setAddressFields(String[] keyValues) {
		for (int i = 0; i < keyValues.length - 1; i = i + 2) {
			addressFields.put(keyValues[i], keyValues[i + 1]);
		}
	}
}
