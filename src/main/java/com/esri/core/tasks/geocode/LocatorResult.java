/*
 * Base for locator results, holding the output spatial reference and the point location that
 * subclasses fill in.
 */
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

class LocatorResult {
	/**
	 * The output coordinate system.
	 */
	SpatialReference spatialreference;

	/**
	 * The address x, y location.
	 */
	Point location;

	public SpatialReference getSpatialreference() {
		return spatialreference;
	}

	public void setSpatialreference(SpatialReference spatialreference) {
		this.spatialreference = spatialreference;
	}

	public Point getLocation() {
		return location;
	}

	/**
	 * Equality and hashing look only at location, so two results at the same point are equal at
	 * this level; subclasses add their own fields.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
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
		LocatorResult other = (LocatorResult) obj;
		if (location == null) {
			if (other.location != null)
				return false;
		} else if (!location.equals(other.location))
			return false;
		return true;
	}

	
}
