package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.locator.LocatorInternalParams;

import java.util.HashMap;
import java.util.List;

/**
 * A class for holding finding addresses and places parameters.
 */
public class LocatorFindParameters {

	private static final String MAX_LOCATION_KEY = "maxLocations";
	private static final String SOURCE_COUNTRY_KEY = "sourceCountry";
	private static final String TEXT_KEY = "text";

	private static final String BBOX_KEY = "bbox";
	private static final String MAGIC_KEY_KEY = "magicKey";

	private static final String LOCATION_KEY = "location";

	private static final String DISTANCE_KEY = "distance";

	private String text = null;

	private int maxLocations = 10;

	private String sourceCountry;

	private Envelope searchExtent;

	private SpatialReference inSR;

	private SpatialReference outSR;

	private List<String> outFields;

	private String magicKey = null;

	private Point location;

	private double distance;

	/**
	 * Construct a locator find parameters object.
	 * 
	 * @param text
	 *            the text to search for.
	 */
	public LocatorFindParameters(String text) {
		super();
		this.text = text;
	}

	/**
	 * Gets the source country
	 * 
	 * @return The source country
	 */
	public String getSourceCountry() {
		return sourceCountry;
	}

	/**
	 * Sets the source country used as a filter.
	 * 
	 * @param sourceCountry
	 *            The source country to set
	 */
	public void setSourceCountry(String sourceCountry) {
		this.sourceCountry = sourceCountry;
	}

	/**
	 * Gets the in coordinate system.
	 * 
	 * @return the in coordinate system
	 */
	public SpatialReference getInSR() {
		return inSR;
	}

	/**
	 * Gets the search extent.
	 * 
	 * @return The search extent
	 */
	public Envelope getSearchExtent() {
		return searchExtent;
	}

	/**
	 * Sets the search extent.
	 * 
	 * @param searchExtent
	 *            The search extent to set
	 * @param inSR
	 *            The input spatial reference.
	 */
	public void setSearchExtent(Envelope searchExtent, SpatialReference inSR) {
		this.searchExtent = searchExtent;
		this.inSR = inSR;
	}

	/**
	 * Gets the out coordinate system.
	 * 
	 * @return The output spatial reference
	 */
	public SpatialReference getOutSR() {
		return outSR;
	}

	/**
	 * Sets the output spatial reference.
	 * 
	 * @param outSR
	 *            The output spatial reference to set
	 */
	public void setOutSR(SpatialReference outSR) {
		this.outSR = outSR;
	}

	/**
	 * Gets the field list for output.
	 * 
	 * @return the outFields
	 */
	public List<String> getOutFields() {
		return outFields;
	}

	/**
	 * Sets the output field list.
	 * 
	 * @param outFields
	 *            the outFields to set
	 */
	public void setOutFields(List<String> outFields) {
		this.outFields = outFields;
	}

	/**
	 * Gets the text to search for.
	 * 
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * Sets the text to be searched.
	 * 
	 * @param text
	 *            the text to set
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Gets maximum number of results.
	 * 
	 * @return the maxLocations
	 */
	public int getMaxLocations() {
		return maxLocations;
	}

	/**
	 * Sets maximum number of results to return.
	 * 
	 * @param maxLocations
	 *            the maxLocations to set
	 */
	public void setMaxLocations(int maxLocations) {
		this.maxLocations = maxLocations;
	}

	/**
	 * Returns a location to be used together with
	 * {@link LocatorFindParameters#getDistance()} as a buffer area to
	 * search.
	 * @return the location
	 */
	public Point getLocation() {
		return location;
	}

	/**
	 * Sets the location to be used together with
	 * {@link LocatorFindParameters#setDistance(double)} as a buffer area to
	 * search.
	 * @param location the location to set.
	 * @param sr the input coordinate system in which the point is expressed.
	 */
	public void setLocation(Point location, SpatialReference sr) {
		// This replaces the spatial reference given to setSearchExtent; extent and location always
		// share one inSR.
		this.location = location;
		this.inSR = sr;
	}

	/**
	 * Gets search distance with {@link LocatorFindParameters#getLocation()}
	 * as center.
	 * @return the distance
	 */
	public double getDistance() {
		return distance;
	}

	/**
	 * Sets search distance with {@link LocatorFindParameters#setLocation(Point, SpatialReference)}
	 * as center.
	 * @param distance the distance to set
	 */
	public void setDistance(double distance) {
		this.distance = distance;
	}

	/**
	 * magicKey is package-private and is left out of equals, hashCode and toString.
	 */
	void setMagicKey(String magicKey) {
		this.magicKey = magicKey;
	}

	/**
	 * Builds the request for a find: text is always put, even when null, and every other key is
	 * added only when its value is set, so unset options never reach the query.
	 */
	LocatorInternalParams getParams() {
		LocatorInternalParams g = new LocatorInternalParams();

		g.queryParams = new HashMap<String, String>();
		g.queryParams.put(TEXT_KEY, getText());

		Envelope serachExt = getSearchExtent();
		// The extent is serialized with inSR, and inSR is shared with setLocation, so whichever
		// setter ran last decides the spatial reference used here.
		if (serachExt != null && !serachExt.isEmpty() && getInSR() != null) {
			String bboxStr = GeometryEngine.geometryToJson(getInSR(),
					serachExt);
			g.queryParams.put(BBOX_KEY, bboxStr);
		}
		
		// Zero or a negative value leaves maxLocations out of the query entirely; the default is
		// 10.
		if (maxLocations > 0) {
			g.queryParams.put(LocatorFindParameters.MAX_LOCATION_KEY,
					String.valueOf(maxLocations));
		}

		// An empty country string is treated like null and not sent.
		if (sourceCountry != null && sourceCountry.length() > 0) {
			g.queryParams.put(LocatorFindParameters.SOURCE_COUNTRY_KEY,
					getSourceCountry());
		}

		// The location is sent even when inSR is null, unlike the extent, which needs inSR.
		if (location != null) {
			String locationStr = GeometryEngine.geometryToJson(getInSR(),
					location);
			g.queryParams.put(LOCATION_KEY, locationStr);
			// Distance is only sent together with a location, and only when positive; the default
			// 0 means no distance.
			if (distance > 0)
				g.queryParams.put(DISTANCE_KEY, String.valueOf(distance));
		}

		if (magicKey != null) {
			g.queryParams.put(MAGIC_KEY_KEY, magicKey);
		}

		// outFields and outSR are passed by reference, not copied, so later changes to the list
		// show up in the built params.
		g.outFields = getOutFields();
		g.outSR = getOutSR();

		return g;
	}

	@Override
	public String toString() {
		return "LocatorFindParameters [text=" + text + ", maxLocations="
				+ maxLocations + ", sourceCountry=" + sourceCountry
				+ ", searchExtent=" + searchExtent + ", inSR=" + inSR
				+ ", location=" + location
				+ ", distance=" + distance + ", outSR=" + outSR + ", outFields="
				+ outFields + "]";
	}

	/**
	 * The hash leaves out distance and magicKey while equals checks distance; objects that are
	 * equal still hash the same, since the hash uses fewer fields.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((inSR == null) ? 0 : inSR.hashCode());
		result = prime * result + maxLocations;
		result = prime * result
				+ ((outFields == null) ? 0 : outFields.hashCode());
		result = prime * result + ((outSR == null) ? 0 : outSR.hashCode());
		result = prime * result
				+ ((searchExtent == null) ? 0 : searchExtent.hashCode());
		result = prime * result
				+ ((sourceCountry == null) ? 0 : sourceCountry.hashCode());
		result = prime * result + ((text == null) ? 0 : text.hashCode());
		result = prime * result + ((location == null) ? 0 : location.hashCode());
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
		LocatorFindParameters other = (LocatorFindParameters) obj;
		if (inSR == null) {
			if (other.inSR != null)
				return false;
		} else if (!inSR.equals(other.inSR))
			return false;
		if (maxLocations != other.maxLocations)
			return false;
		if (outFields == null) {
			if (other.outFields != null)
				return false;
		} else if (!outFields.equals(other.outFields))
			return false;
		if (outSR == null) {
			if (other.outSR != null)
				return false;
		} else if (!outSR.equals(other.outSR))
			return false;
		if (searchExtent == null) {
			if (other.searchExtent != null)
				return false;
		} else if (!searchExtent.equals(other.searchExtent))
			return false;
		if (sourceCountry == null) {
			if (other.sourceCountry != null)
				return false;
		} else if (!sourceCountry.equals(other.sourceCountry))
			return false;
		if (text == null) {
			if (other.text != null)
				return false;
		} else if (!text.equals(other.text))
			return false;
		if (location == null) {
			if (other.location != null)
				return false;
		} else if (!location.equals(other.location))
			return false;
		if (distance != other.distance)
			return false;
		return true;
	}

}
