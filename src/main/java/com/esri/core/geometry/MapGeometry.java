/*
 * Pairs a geometry with the spatial reference of its coordinates. Either may be null, and equals
 * and hashCode handle each null side explicitly.
 */
package com.esri.core.geometry;

import java.io.Serializable;

/**
 * A geometry together with the spatial reference of its coordinates, as read from geometry JSON.
 */
public class MapGeometry implements Serializable {
	private static final long serialVersionUID = 1L;

	private Geometry geometry;

	private SpatialReference spatialReference;

	public MapGeometry(Geometry geometry, SpatialReference spatialReference) {
		this.geometry = geometry;
		this.spatialReference = spatialReference;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof MapGeometry))
			return false;
		MapGeometry m = (MapGeometry) other;
		// A null on one side matches only a null on the other. Two instances with null geometries
		// and equal references are therefore equal.
		return (geometry == null ? m.geometry == null : geometry.equals(m.geometry))
				&& (spatialReference == null ? m.spatialReference == null
						: spatialReference.equals(m.spatialReference));
	}

	@Override
	public int hashCode() {
		int h = geometry == null ? 0 : geometry.hashCode();
		// The spatial reference contributes its ID, or 0 when null; the geometry contributes its
		// hashCode, or 0 when null.
		return 31 * h + (spatialReference == null ? 0 : spatialReference.getID());
	}

	@Override
	public String toString() {
		return "MapGeometry [geometry=" + geometry + ", spatialReference=" + spatialReference + "]";
	}
}
