/*
 * Cursor over one MapGeometry or an array of them. next() returns each in turn and then null,
 * while geometryID tracks the position, starting at -1.
 */
package com.esri.core.geometry;

class SimpleMapGeometryCursor extends MapGeometryCursor
{
	MapGeometry geometry;
	int geometryID;
	int geometryCount;
	MapGeometry[] geometries;

	public SimpleMapGeometryCursor(MapGeometry geom)
	{
		this.geometry = geom;
		this.geometryID = -1;
		this.geometryCount = 1;
	}

	public SimpleMapGeometryCursor(MapGeometry[] geoms)
	{
		this.geometries = geoms;
		this.geometryID = -1;
		this.geometryCount = geoms.length;
	}

	@Override
	public int getGeometryID()
	{
		return geometryID;
	}

	@Override
	public MapGeometry next()
	{
		if (geometryID < geometryCount - 1)
		{
			geometryID++;
			// Once geometryID reaches geometryCount - 1, the check fails and null signals the end.
			// With a single geometry that happens after one call.
			return geometry != null ? geometry : geometries[geometryID];
		}
		return null;
	}
}
