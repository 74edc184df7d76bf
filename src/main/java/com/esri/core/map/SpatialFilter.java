/*
 * Pairs a geometry with a spatial relationship as a mutable, serializable filter for query rows.
 */
package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.tasks.SpatialRelationship;

import java.io.Serializable;

/**
 * Specifies a geometry and a spatial relationship used to filter the rows
 * returned from a query.
 */
public class SpatialFilter implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private Geometry geometry;
	private SpatialRelationship spatialRelationship;

	public SpatialFilter(Geometry geometry,
			SpatialRelationship spatialRelationship) {
		this.geometry = geometry;
		this.spatialRelationship = spatialRelationship;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public SpatialRelationship getSpatialRelationship() {
		return spatialRelationship;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	public void setSpatialRelationship(SpatialRelationship spatialRelationship) {
		this.spatialRelationship = spatialRelationship;
	}
	
	@Override
	public String toString() {
		// Reports the geometry's type rather than its coordinates, so a geometry must be set
		// before this is called.
		return "Spatial Filter: [Geometry Type: "+geometry.getType()+", Spatial Relationship: "+spatialRelationship+"]";
	}

}
