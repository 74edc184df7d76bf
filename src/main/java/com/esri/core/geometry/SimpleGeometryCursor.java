/*
 * Presents one Geometry, or an array of them, as a cursor. next() hands them out in order, and
 * getGeometryID() reports the index of the last one returned, or -1 before the first call.
 */
package com.esri.core.geometry;

class SimpleGeometryCursor extends GeometryCursor
{
  Geometry geometry;
  int geometryID;
  int geometryCount;
  Geometry[] geometries;

  public SimpleGeometryCursor(Geometry geom)
  {
    this.geometry = geom;
    this.geometryID = -1;
    this.geometryCount = 1;
  }

  
  public SimpleGeometryCursor(Geometry[] geoms)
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
  public Geometry next()
  {
    if (geometryID < geometryCount - 1)
    {
      geometryID++;
      // When the single-geometry field is set, it wins; otherwise the array is indexed. An empty
      // array gives a count of 0, so the check -1 < -1 fails and next() returns null at once.
      return geometry != null ? geometry : geometries[geometryID];
    }
    return null;
  }
}
