package com.esri.core.geometry;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonParser;

class GeometryEngineCore {
	private final static String spatialReferenceNullMessage = "Input Spatial Reference can't be null.";
	private final static String geometryNullMessage = "Input geometry can't be null.";
	private final static String lineGeometryMessage = "Input geometry can't be a Line.";
	
	// //////////////////////////////////////////////////////////////////////////
	//
	// Projection routines.
	//
	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Projects the geometry from input spatialReference to output
	 * spatialReference_mapProjection2. If either spatial reference is null,
	 * the input geometry is returned unchanged. This method provides the means
	 * to project (without datum transformation) a geometry of a given spatial
	 * reference to another spatial reference .
	 * 
	 * @param geometry_mapProjection1
	 *            The geometry to be reprojected.
	 * 
	 * @param spatialReference_mapProjection1
	 *            The input spatial reference.
	 * 
	 * @param spatialReference_mapProjection2
	 *            The output spatial reference.
	 * 
	 * @return The reprojected geometry.
	 */
	public static final Geometry project(Geometry geometry_mapProjection1,
			SpatialReference spatialReference_mapProjection1,
			SpatialReference spatialReference_mapProjection2) {
		return project(geometry_mapProjection1, spatialReference_mapProjection1,
				spatialReference_mapProjection2, null);
	}

	/**
	 * Projects a WGS84 point to the output spatial reference. If the
	 * spatialReference_mapProjection2 parameter is null, the point is returned
	 * without projection.
	 * 
	 * @param x
	 *            The x coordinate in WGS84.
	 * 
	 * @param y
	 *            The y coordinate in WGS84.
	 * 
	 * @param spatialReference_mapProjection2
	 *            The output spatial reference.
	 * 
	 * @return The reprojected point, or null if the projection failed.
	 */
	public static final Point project(double x, double y,
			SpatialReference spatialReference_mapProjection2) {
		Point pt = null;
		if (spatialReference_mapProjection2 == null)
			pt = new Point(x, y);
		else {
			double[] pointXY = nativeProjectPoint(x, y,
					SpatialReference.WKID_WGS84, null,
					spatialReference_mapProjection2.getID(),
					spatialReference_mapProjection2.getText(), null);
			// A result of any length other than 2 counts as failure and leaves pt null.
			if (pointXY != null && pointXY.length == 2) {
				pt = new Point(pointXY[0], pointXY[1]);
			}
		}

		return pt;
	}

	public static final Geometry project(Geometry geometry_mapProjection1,
			SpatialReference spatialReference_mapProjection1,
			SpatialReference spatialReference_mapProjection2,
			CompositeGeographicTransformation geographicTransformation) {
		// Stays null when the native projection fails or returns an array of unexpected length, so
		// callers can get null back even with valid inputs.
		Geometry geometryReturned = null;
		if (spatialReference_mapProjection1 != null
				&& spatialReference_mapProjection2 != null) {
			String geoTxt = null;
			if (geographicTransformation != null) {
				// A transformation with no steps is treated as no transformation: geoTxt stays
				// null, the same as passing null.
				if (geographicTransformation.getTransformations().isEmpty() == false)
					geoTxt = geographicTransformation.toGeoText();
			}

			// Points and envelopes take their own native paths with plain coordinates; every other
			// type goes through the shape-buffer path and keeps the input type on import.
			if (geometry_mapProjection1.getType().equals(Geometry.Type.POINT)) {
				Point pt = (Point) geometry_mapProjection1;
				double[] pointXY = nativeProjectPoint(pt.getX(), pt.getY(),
						spatialReference_mapProjection1.getID(),
						spatialReference_mapProjection1.getText(),
						spatialReference_mapProjection2.getID(),
						spatialReference_mapProjection2.getText(), geoTxt);
				if (pointXY != null && pointXY.length == 2) {
					geometryReturned = new Point(pointXY[0], pointXY[1]);
				}

			} else if (geometry_mapProjection1.getType().equals(Geometry.Type.ENVELOPE)) {
				Envelope env = (Envelope) geometry_mapProjection1;
				double xwgs84Min = env.getXMin();
				double ywgs84Min = env.getYMin();
				double xwgs84Max = env.getXMax();
				double ywgs84Max = env.getYMax();

				double[] pointXY = nativeProjectEnvelope(xwgs84Min, ywgs84Min,
						xwgs84Max, ywgs84Max,
						spatialReference_mapProjection1.getID(),
						spatialReference_mapProjection1.getText(),
						spatialReference_mapProjection2.getID(),
						spatialReference_mapProjection2.getText(), geoTxt);
				// The native envelope result must carry exactly four values, in the order xmin,
				// ymin, xmax, ymax, to be accepted.
				if (pointXY != null && pointXY.length == 4) {
					geometryReturned = new Envelope(pointXY[0], pointXY[1],
							pointXY[2], pointXY[3]);
				}
			} else {
				byte[] esriShapeBufferUnion = nativeProject(
						geometryToEsriShape(geometry_mapProjection1),
						spatialReference_mapProjection1.getID(),
						spatialReference_mapProjection1.getText(),
						spatialReference_mapProjection2.getID(),
						spatialReference_mapProjection2.getText(), geoTxt);

				if (esriShapeBufferUnion != null)
					geometryReturned = geometryFromEsriShape(
							esriShapeBufferUnion, geometry_mapProjection1.getType());

			}

		}
		else
			geometryReturned = geometry_mapProjection1;

		return geometryReturned;
	}

	public static List<CompositeGeographicTransformation> getTransformations(SpatialReference inputSr, SpatialReference outputSr, Envelope extent, int maxCount)
	{
		if (inputSr == null || outputSr == null)
		{
			throw new IllegalArgumentException(spatialReferenceNullMessage);
		}

		if (extent == null) {
			throw new IllegalArgumentException("Input extent can't be null.");
		}
		
		if (maxCount < 0) {
			throw new IllegalArgumentException("Max entries can't be negative.");
		}
		
		String[] arr = nativeGetTransformations(inputSr.getID(), inputSr.getText(), outputSr.getID(), outputSr.getText(),
				extent.getXMin(), extent.getYMin(), extent.getXMax(), extent.getYMax(), maxCount);
		
		List<CompositeGeographicTransformation> list = new ArrayList<CompositeGeographicTransformation>();
		
		// A null native result yields an empty list rather than null.
		if (arr != null)
		{
		    JsonParser jsonParser = null;
			try
			{
				// Each string is one JSON transformation; entries that parse to null are dropped,
				// so the list can be shorter than the native array.
				for (String str : arr) {
					jsonParser = EsriJsonUtils.createParser(str);
					CompositeGeographicTransformation tx = CompositeGeographicTransformation.fromJson(jsonParser);
					if (tx != null)
						list.add(tx);
				}
			}
			catch (Exception e) {
				// Any parse failure aborts the whole list; no partial result is returned.
				throw new RuntimeException(e);
			}
			finally
			{
				// Only the last parser created is closed here; earlier ones in the loop are
				// replaced before this block runs.
				if (jsonParser != null)
				{
					try
					{
						jsonParser.close();
					}
					catch (IOException e) 
					{
						throw new RuntimeException(e); 
					}
				}
			}
		}
		
		return list;
	}
	
	// //////////////////////////////////////////////////////////////////////////
	//
	// Import/Export routines from/to json and esri shape.
	//
	// //////////////////////////////////////////////////////////////////////////
	/**
	 * Imports the geometry from internal json format.
	 * 
	 * @param mapGeometryJsonParser
	 *            The geometry .
	 * 
	 * @return The geometry imported from Json.
	 */
	public static final MapGeometry jsonToGeometry(JsonParser mapGeometryJsonParser)
	{
		OperatorImportFromJson op = (OperatorImportFromJson) (operatorFactory
				.getOperator(Operator.Type.IMPORT_MAP_GEOMETRY_FROM_JSON));
		return op.execute(Geometry.Type.UNKNOWN, mapGeometryJsonParser);
	}

	/**
	 * Exports the geometry to internal json format.
	 * 
	 * @param spatialReference_json
	 *            The spatial reference to which the geometry if assosciated.
	 * 
	 * @param geometry_json
	 *            The geometry .
	 * 
	 * @return The geometry exported to json.
	 */
	public static final String geometryToJson(
			SpatialReference spatialReference_json, Geometry geometry_json) {
		OperatorExportToJson op = (OperatorExportToJson) (operatorFactory
				.getOperator(Operator.Type.EXPORT_TO_JSON));
		return op.execute(spatialReference_json, geometry_json);
	}

	/**
	 * Imports the geometry from internal esri shape format.
	 * 
	 * @param esriShapeBuffer
	 *            The esri shape input buffer.
	 * 
	 * @param geometryTypeDst
	 *            The geometry type of the esri shape.
	 * @return The geometry imported from esri shape.
	 */
	public static final Geometry geometryFromEsriShape(
			byte[] esriShapeBuffer, Geometry.Type geometryTypeDst) {
		OperatorImportFromESRIShape op = (OperatorImportFromESRIShape) (operatorFactory
				.getOperator(Operator.Type.IMPORT_FROM_ESRI_SHAPE));

		// The leading 2 and the little-endian order are fixed inputs to the import operator; every
		// native result buffer passes through here, so changing either changes how all of them are
		// read.
		return op
				.execute(2, geometryTypeDst,
						ByteBuffer.wrap(esriShapeBuffer).order(
								ByteOrder.LITTLE_ENDIAN));
	}

	/**
	 * Exports the geometry to internal esri shape buffer. The geometry does not
	 * carry a spatialReference_esriShape .
	 * 
	 * @param geometry_esriShape
	 *            The geometry to be exported .
	 * 
	 * @return The esri shaped exported buffer.
	 */
	public static final byte[] geometryToEsriShape(Geometry geometry_esriShape) {
		if (geometry_esriShape == null)
			throw new IllegalArgumentException();

		OperatorExportToESRIShape op = (OperatorExportToESRIShape) (operatorFactory
				.getOperator(Operator.Type.EXPORT_TO_ESRI_SHAPE));
		// array() returns the whole backing array of the exported buffer, which is the byte[]
		// handed to every native call.
		return op.execute(64, geometry_esriShape).array();
	}

	// //////////////////////////////////////////////////////////////////////////
	//
	// Geometric operations
	//
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * Computes the unary union operation.
	 * 
	 * @param geometryArr_unionInput
	 *            The geometry occurrence to be unioned.
	 * 
	 * @param spatialReference
	 *            The spatial reference of the geometries, may be null.
	 * @return The union operator result geometry, or null.
	 */
	public static final Geometry union(Geometry[] geometryArr_unionInput,
			SpatialReference spatialReference) {
		if (geometryArr_unionInput == null)
			throw new IllegalArgumentException(geometryNullMessage);

		// -1 with a null text is the value passed to native code when no spatial reference is
		// given; the same pattern is used by every operation below.
		int wkid = -1;
		String wkt = null;
		if (spatialReference != null) {
			wkid = spatialReference.getID();
			wkt = spatialReference.getText();
		}

		// Null entries in the input array stay null in the shape array passed to native code.
		byte[] esriShapeBufferUnion = nativeUnion(
				toEsriShapes(geometryArr_unionInput), wkid, wkt);

		if (esriShapeBufferUnion != null)
			return geometryFromEsriShape(esriShapeBufferUnion, Geometry.Type.UNKNOWN);

		return null;
	}

	/**
	 * Computes the difference operation.
	 * 
	 * @param geometry_minuend
	 *            The Minuend geometry.
	 * 
	 * @param geometry_substrahend
	 *            The subtrahend geometry.
	 * 
	 * @param spatialReference
	 *            The spatial reference of the geometries, may be null.
	 * @return The result geometry, or null.
	 */
	public static final Geometry difference(Geometry geometry_minuend,
			Geometry geometry_substrahend, SpatialReference spatialReference) {
		if (geometry_minuend == null || geometry_substrahend == null)
			throw new IllegalArgumentException(geometryNullMessage);

		int wkid = -1;
		String wkt = null;
		if (spatialReference != null) {
			wkid = spatialReference.getID();
			wkt = spatialReference.getText();
		}

		byte[] esriShapeBufferDifference = nativeDifference(
				geometryToEsriShape(geometry_minuend),
				geometryToEsriShape(geometry_substrahend), wkid,
				wkt);

		if (esriShapeBufferDifference != null)
			return geometryFromEsriShape(esriShapeBufferDifference,
					Geometry.Type.UNKNOWN);

		return null;
	}

	/**
	 * Tests if two geometries become the same.
	 * 
	 * @return True if the two geometry become the same.
	 * 
	 */
	public static final boolean equals(Geometry geometry1, Geometry geometry2,
			SpatialReference spatialReference) {
		int wkid = -1;
		String wkt = null;
		if (spatialReference != null) {
			wkid = spatialReference.getID();
			wkt = spatialReference.getText();
		}
		// No null check here: a null geometry makes geometryToEsriShape throw
		// IllegalArgumentException with no message.
		return (nativeEquals(geometryToEsriShape(geometry1),
				geometryToEsriShape(geometry2), wkid, wkt));
	}

	static final Geometry[] intersectAll(Geometry[] geometries,
			Geometry geometry, SpatialReference spatialReference) {

		if (geometries == null || geometry == null)
			throw new IllegalArgumentException(geometryNullMessage);

		int wkid = -1;
		String wkt = null;
		if (spatialReference != null) {
			wkid = spatialReference.getID();
			wkt = spatialReference.getText();
		}

		// The result has one slot per native buffer; null buffers stay null entries, and a null
		// native result gives null.
		return toGeometries(nativeIntersection(toEsriShapes(geometries),
				geometryToEsriShape(geometry), wkid, wkt),
				Geometry.Type.UNKNOWN);
	}

	/**
	 * Computes the intersection operation of the two input geometries.
	 * 
	 * @param geometry_input
	 *            The input geometry.
	 * 
	 * @param geometry_intersector
	 *            The intersector .
	 * 
	 * @param spatialReference
	 *            The spatial reference of the geometries, may be null.
	 * @return The result geometry, or null.
	 */
	public static final Geometry intersect(Geometry geometry_input,
			Geometry geometry_intersector, SpatialReference spatialReference) {

		if (geometry_input == null || geometry_intersector == null)
			throw new IllegalArgumentException(geometryNullMessage);

		int wkid = -1;
		String wkt = null;
		if (spatialReference != null) {
			wkid = spatialReference.getID();
			wkt = spatialReference.getText();
		}
		byte[] esriShapeBufferIntersect = nativeIntersection(
				geometryToEsriShape(geometry_input),
				geometryToEsriShape(geometry_intersector), wkid, wkt);

		if (esriShapeBufferIntersect != null)
			return geometryFromEsriShape(esriShapeBufferIntersect,
					Geometry.Type.UNKNOWN);

		return null;
	}

	/**
	 * Tests if the two geometry are within.
	 * 
	 * @return True if geometry1 is within geometry2
	 */
	public static final boolean within(Geometry geometry1, Geometry geometry2,
			SpatialReference spatialReference) {
		if (geometry1 == null || geometry2 == null)
			throw new IllegalArgumentException(geometryNullMessage);

		int wkid = -1;
		String wkt = null;
		if (spatialReference != null) {
			wkid = spatialReference.getID();
			wkt = spatialReference.getText();
		}
		return (nativeWithin(geometryToEsriShape(geometry1),
				geometryToEsriShape(geometry2), wkid, wkt));
	}

	/**
	 * Tests if the two geometry are intersect.
	 * 
	 * @return True if geometry1 is intersect geometry2.
	 */
	public static final boolean intersects(Geometry geometry1,
			Geometry geometry2, SpatialReference spatialReference) {
		if (geometry1 == null || geometry2 == null)
			throw new IllegalArgumentException(geometryNullMessage);

		int wkid = -1;
		String wkt = null;
		if (spatialReference != null) {
			wkid = spatialReference.getID();
			wkt = spatialReference.getText();
		}
		return (nativeIntersects(geometryToEsriShape(geometry1),
				geometryToEsriShape(geometry2), wkid, wkt));
	}

	/**
	 * Tests if the two geometry are contain.
	 * 
	 * @return True if geometry1 contains geometry2.
	 */
	public static final boolean contains(Geometry geometry1, Geometry geometry2,
			SpatialReference spatialReference) {
		if (geometry1 == null || geometry2 == null)
			throw new IllegalArgumentException(geometryNullMessage);

		int wkid = -1;
		String wkt = null;
		if (spatialReference != null) {
			wkid = spatialReference.getID();
			wkt = spatialReference.getText();
		}
		return (nativeContains(geometryToEsriShape(geometry1),
				geometryToEsriShape(geometry2), wkid, wkt));
	}

	/**
	 * Tests if the two geometry are crossing.
	 * 
	 * @return True if geometry1 is crossing geometry2.
	 */
	public static final boolean crosses(Geometry geometry1, Geometry geometry2,
			SpatialReference spatialReference) {
		if (geometry1 == null || geometry2 == null)
			throw new IllegalArgumentException(geometryNullMessage);

		int wkid = -1;
		String wkt = null;
		if (spatialReference != null) {
			wkid = spatialReference.getID();
			wkt = spatialReference.getText();
		}
		return (nativeCrosses(geometryToEsriShape(geometry1),
				geometryToEsriShape(geometry2), wkid, wkt));
	}

	/**
	 * Tests if the two geometry are touching.
	 * 
	 * @return True if geometry1 is touching geometry2.
	 */
	public static final boolean touches(Geometry geometry1, Geometry geometry2,
			SpatialReference spatialReference) {
		if (geometry1 == null || geometry2 == null)
			throw new IllegalArgumentException(geometryNullMessage);

		int wkid = -1;
		String wkt = null;
		if (spatialReference != null) {
			wkid = spatialReference.getID();
			wkt = spatialReference.getText();
		}
		return (nativeTouches(geometryToEsriShape(geometry1),
				geometryToEsriShape(geometry2), wkid, wkt));
	}

	/**
	 * Computes the Cartesian distance between two input geometries.
	 * 
	 * @return The distance between the two geometries.
	 */
	public static final double distance(Geometry geometry1, Geometry geometry2,
			SpatialReference spatialReference) {
		if (geometry1 == null || geometry2 == null)
			throw new IllegalArgumentException(geometryNullMessage);

		int wkid = -1;
		String wkt = null;
		if (spatialReference != null) {
			wkid = spatialReference.getID();
			wkt = spatialReference.getText();
		}
		return (nativeDistance(geometryToEsriShape(geometry1),
				geometryToEsriShape(geometry2), wkid, wkt));
	}

	/**
	 * Computes the clip operation of an input geometry by an envelope.
	 * 
	 * @param geometry_clippee
	 *            The geometry to be clipped.
	 * 
	 * @param envelope_clipper
	 *            The clipping envelope.
	 * @param spatialReference
	 *            The spatial reference of the geometry, may be null.
	 * @return The clipped geometry. The result of the clip operation is the
	 *         geometries and portions of geometries located within the rectangle
	 * 
	 */
	public static final Geometry clip(Geometry geometry_clippee,
			Envelope envelope_clipper, SpatialReference spatialReference) {
		// A null clippee, a null clipper or an empty clipper returns the clippee unchanged with no
		// native call.
		if (geometry_clippee == null || envelope_clipper == null
				|| envelope_clipper.isEmpty())
			return geometry_clippee;

		int wkid = -1;
		String wkt = null;
		if (spatialReference != null) {
			wkid = spatialReference.getID();
			wkt = spatialReference.getText();
		}
		byte[] esriShapeBufferClip = nativeClip(
				geometryToEsriShape(geometry_clippee),
				envelope_clipper.getXMin(), envelope_clipper.getYMin(),
				envelope_clipper.getXMax(), envelope_clipper.getYMax(), wkid,
				wkt);

		if (esriShapeBufferClip != null)
			return geometryFromEsriShape(esriShapeBufferClip,
					Geometry.Type.UNKNOWN);

		return null;
	}

	/**
	 * Computes the polygon buffer of the input geometries at the specified
	 * distances.
	 * 
	 * @return The buffered polygons.
	 */
	public static final Polygon[] buffer(Geometry[] geometries,
			SpatialReference spatialReference, double[] distances, Unit unit,
			boolean unionResults) {
		// Distances are converted into the spatial reference unit before the native call; a unit
		// of another type (linear vs. angular) is rejected, and a unit without a spatial reference
		// is rejected because there is nothing to convert to.
		if (spatialReference != null) {
			Unit srUnit = spatialReference.getUnit();
			if (unit != null && srUnit.getID() != unit.getID()) {
				if (srUnit.getUnitType() != unit.getUnitType()) {
					throw new IllegalArgumentException();
				} else {
					// A new array is used so the caller's distances array is not overwritten.
					double[] convertedDistances = new double[distances.length];
					Unit.convertUnits(distances, distances.length, unit, srUnit,
							convertedDistances);
					distances = convertedDistances;
				}
			}
		} else {
			if (unit != null)
				throw new IllegalArgumentException();
		}

		int wkid = -1;
		String wkt = null;
		if (spatialReference != null) {
			wkid = spatialReference.getID();
			wkt = spatialReference.getText();
		}
		byte[][] esriShapeBuffers = nativeBuffer(toEsriShapes(geometries),
				wkid, wkt, distances, unionResults);

		ArrayList<Polygon> bufferedGeometries = null;

		if (esriShapeBuffers != null) {
			bufferedGeometries = new ArrayList<Polygon>();

			// Null native entries are skipped, so the returned array can be shorter than the
			// native result.
			for (int i = 0; i < esriShapeBuffers.length; i++) {
				if (esriShapeBuffers[i] != null)
					bufferedGeometries.add((Polygon) geometryFromEsriShape(
							esriShapeBuffers[i], Geometry.Type.POLYGON));
			}
		}

		// Null only when the native call returned null; otherwise at least an empty array.
		return bufferedGeometries != null ? bufferedGeometries
				.toArray(new Polygon[0]) : null;
	}

	/**
	 * Computes the polygon buffer of the input geometry at the specified
	 * distance.
	 * 
	 * @param geometry_buffered
	 *            The geometry to be buffered.
	 * 
	 * @param spatialReference_buffered
	 *            The spatial reference of geometry_buffered and distance.
	 * 
	 * @param distance_buffered
	 *            The distance to buffer around geometry_buffered.
	 * 
	 * @param buffer_unit
	 *            The unit of distance_buffered.
	 * 
	 * @return The buffered polygon.
	 */
	public static final Polygon buffer(Geometry geometry_buffered,
			SpatialReference spatialReference_buffered, double distance_buffered,
			Unit buffer_unit) {

		if (spatialReference_buffered != null) {
			Unit srUnit = spatialReference_buffered.getUnit();
			// Matching unit IDs skip conversion; otherwise the distance is converted into the
			// spatial reference unit.
			if (buffer_unit != null && srUnit.getID() != buffer_unit.getID()) {
				if (srUnit.getUnitType() != buffer_unit.getUnitType()) {
					// This overload throws GeometryException for a unit type mismatch, while the
					// array overload throws IllegalArgumentException.
					throw new GeometryException(
							"The input unit and the spatial reference unit are not of the same unit type. ie Linear vs. Angular");
				} else {
					distance_buffered = Unit.convertUnits(distance_buffered,
							buffer_unit, srUnit);
				}
			}
		} else {
			if (buffer_unit != null)
				throw new IllegalArgumentException();
		}

		int wkid = -1;
		String wkt = null;
		if (spatialReference_buffered != null) {
			wkid = spatialReference_buffered.getID();
			wkt = spatialReference_buffered.getText();
		}
		byte[] esriShapeBuffer = nativeBuffer(geometryToEsriShape(geometry_buffered),
				wkid, wkt, distance_buffered);
		if (esriShapeBuffer != null)
			return (Polygon) geometryFromEsriShape(esriShapeBuffer,
					Geometry.Type.POLYGON);

		return null;
	}

	/**
	 * Given a geometry and a point, finds the coordinates within the geometry
	 * that are nearest to the input point.
	 * 
	 * @param geometry_proximity
	 *            The geometry whose vertices are searched .
	 * 
	 * @param inputPoint_proximity
	 *            The input point location.
	 * 
	 * @param testPolygonInterior_proximity
	 *            The flag indicating if the interior of a polygon is to
	 *            considered in the search.
	 * @return The nearest coordinate.
	 */
	public static final Proximity2DResult getNearestCoordinate(
			Geometry geometry_proximity, Point inputPoint_proximity,
			boolean testPolygonInterior_proximity) {
		if (geometry_proximity == null || inputPoint_proximity == null)
			throw new IllegalArgumentException(geometryNullMessage);

		double[] resx = nativeGetNearestCoordinate(
				geometryToEsriShape(geometry_proximity),
				inputPoint_proximity.getX(), inputPoint_proximity.getY(),
				testPolygonInterior_proximity);

		// The native result is x, y, vertex index, distance; any other length is treated as no
		// result and null is returned.
		if (resx != null && resx.length == 4) {
			Proximity2DResult proxResult = new Proximity2DResult();
			proxResult.coordinate.x = resx[0];
			proxResult.coordinate.y = resx[1];
			// The vertex index arrives as a double and is truncated to int.
			proxResult.vertexIndex = (int) resx[2];
			proxResult.distance = resx[3];

			return proxResult;
		}

		return null;
	}

	/**
	 * Given a geometry and a point, finds the vertex within the geometry that
	 * is nearest to the input point.
	 * 
	 * @param geometry_proximity
	 *            The geometry whose vertices are searched.
	 * 
	 * @param inputPoint_proximity
	 *            The input point location.
	 * 
	 * @return The nearest vertex.
	 */
	public static final Proximity2DResult getNearestVertex(
			Geometry geometry_proximity, Point inputPoint_proximity) {
		if (geometry_proximity == null || inputPoint_proximity == null)
			throw new IllegalArgumentException(geometryNullMessage);

		double[] resx = nativeGetNearestVertex(
				geometryToEsriShape(geometry_proximity),
				inputPoint_proximity.getX(), inputPoint_proximity.getY());

		if (resx != null && resx.length == 4) {
			Proximity2DResult proxResult = new Proximity2DResult();
			proxResult.coordinate.x = resx[0];
			proxResult.coordinate.y = resx[1];
			proxResult.vertexIndex = (int) resx[2];
			proxResult.distance = resx[3];

			return proxResult;
		}

		return null;
	}

	/**
	 * Given a geometry and a search radius in the map units, finds the vertices
	 * within the geometry that are within the search distance from the point
	 * specified by x, y parameters and returns the found vertices that are
	 * nearest to the query point.
	 * 
	 * @param geometry_proximity
	 *            The geometry whose vertices are searched.
	 * 
	 * @param inputPoint_proximity
	 *            The input point location.
	 * 
	 * @param searchRadius
	 *            The maximum distance for a vertex to be included in the
	 *            result.
	 * 
	 * @param maxVertexCountToReturn
	 *            The maximum vertices returned.
	 * @return The found vertices.
	 */
	public static final Proximity2DResult[] getNearestVertices(
			Geometry geometry_proximity, Point inputPoint_proximity,
			double searchRadius, int maxVertexCountToReturn) {
		if (geometry_proximity == null || inputPoint_proximity == null)
			throw new IllegalArgumentException(geometryNullMessage);

		double[][] resx = nativeGetNearestVertices(
				geometryToEsriShape(geometry_proximity),
				inputPoint_proximity.getX(), inputPoint_proximity.getY(),
				searchRadius, maxVertexCountToReturn);

		int i = 0;
		Proximity2DResult[] result_proximity = null;

		if (resx != null) {
			// One slot per native entry; entries that are null or not length 4 remain null in the
			// result.
			result_proximity = new Proximity2DResult[resx.length];

			for (double[] c : resx) {
				Proximity2DResult proxResult = null;

				if (c != null && c.length == 4) {
					proxResult = new Proximity2DResult();
					proxResult.coordinate.x = c[0];
					proxResult.coordinate.y = c[1];
					proxResult.vertexIndex = (int) c[2];
					proxResult.distance = c[3];
				}

				result_proximity[i++] = proxResult;
			}
		}

		return result_proximity;
	}

	/**
	 * Simplifies a geometry.
	 * 
	 * @param geometry_simplify
	 *            The geometry to be simplified .
	 * 
	 * @param spatialReference_simplify
	 *            The spatial reference of the geometry_simplify.
	 * 
	 * @return The simplified geometry.
	 */
	public static final Geometry simplify(Geometry geometry_simplify,
			SpatialReference spatialReference_simplify) {
		// Stays null, so a null native result returns null.
		Geometry ret = null;

		int wkid = -1;
		String wkt = null;
		if (spatialReference_simplify != null) {
			wkid = spatialReference_simplify.getID();
			wkt = spatialReference_simplify.getText();
		}
		byte[] esriShapeSimplify = nativeSimplify(
				geometryToEsriShape(geometry_simplify), wkid, wkt);

		if (esriShapeSimplify != null)
			return geometryFromEsriShape(esriShapeSimplify, Geometry.Type.UNKNOWN);

		return ret;
	}
	
	static boolean isSimpleAsFeature(Geometry geometry, SpatialReference sr) {
		if (geometry == null)
			throw new IllegalArgumentException(geometryNullMessage);

		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}
		
		return nativeIsSimpleAsFeature(geometryToEsriShape(geometry),
				wkid, wkt);
	}
	
	public static Geometry normalizeCentralMeridian(Geometry geometry,
			SpatialReference sr) {
		if (geometry == null)
			throw new IllegalArgumentException(geometryNullMessage);

		if (sr == null)
			throw new IllegalArgumentException(spatialReferenceNullMessage);
		
		// Line is rejected here even though it passes the null checks.
		if (geometry instanceof Line)
			throw new IllegalArgumentException(lineGeometryMessage);
		
		byte[] esriShapeBuffer = nativeNormalizeCentralMeridian(
				geometryToEsriShape(geometry), sr.getID(), sr.getText());
		if (esriShapeBuffer == null)
			return null;
		
		return geometryFromEsriShape(esriShapeBuffer, Geometry.Type.UNKNOWN);
	}	

	public static double geodesicArea(Geometry g, SpatialReference sr,
			AreaUnit unit) {
		if (g == null)
			throw new IllegalArgumentException(geometryNullMessage);

		if (sr == null)
			throw new IllegalArgumentException(spatialReferenceNullMessage);

		// The trailing 0 is the curve type passed to native code; the result is in square meters
		// and only converted when a unit is given.
		double areaMeters = nativeGeodesicArea(
				geometryToEsriShape(g), sr.getID(), sr.getText(), 0);

		if (unit != null)
			return unit.convertFromSquareMeters(areaMeters);

		return areaMeters;
	}	

	public static final double geodesicLength(Geometry g,
			SpatialReference sr, LinearUnit unit) {
		// Unlike geodesicArea, a null spatial reference is allowed here and is sent as -1 with a
		// null text.
		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}
		double lengthMeters = nativeGeodeticLength(geometryToEsriShape(g), wkid, wkt, 0);
		if (unit != null)
			return unit.convertFromMeters(lengthMeters);
		return lengthMeters;
	}
	
	public static List<Geometry> geodesicOffset(List<Geometry> g,
			SpatialReference sr, double offset, GeometryEngine.JoinType joinType,
			double miterLimit, double flattenError, ProgressTracker progressTracker) {

		if (g == null)
			throw new IllegalArgumentException(geometryNullMessage);

		if (joinType == null)
			throw new IllegalArgumentException("Join type can't be null.");

		// A zero offset returns the same input list with no native call.
		if (offset == 0)
			return g;

		int wkid = -1;
		String wkt = null;
		if (sr != null) {
			wkid = sr.getID();
			wkt = sr.getText();
		}

		Geometry[] geoms = GeometryEngineCore
				.toGeometries(GeometryEngineCore.nativeGeodesicOffset(
						GeometryEngineCore.toEsriShapes(g
								.toArray(new Geometry[g.size()])), wkid, wkt, offset,
						joinType.value(), miterLimit, flattenError,
						progressTracker), Geometry.Type.UNKNOWN);

		// If the native call returns null, toGeometries returns null and Arrays.asList throws
		// NullPointerException.
		return Arrays.asList(geoms);
	}

	/**
	 * Divides polygon paths or polyline segments into smaller chunks with a maximum segment length specified.
	 * Points and multipoints are returned unchanged.
	 */
	public static Geometry geodesicDensifyGeometry(Geometry g,
			SpatialReference sr, double lengthMaxSegment, LinearUnit lengthUnit) {
		if (g == null)
			throw new IllegalArgumentException(geometryNullMessage);

		if (sr == null)
			throw new IllegalArgumentException(spatialReferenceNullMessage);

		// The check is on the value before unit conversion, so any length below 1 in the given
		// unit is rejected, not only zero and negatives.
		if (lengthMaxSegment < 1)
			throw new IllegalArgumentException("Input maximum segment length can't be 0 or negative.");

		// Points and multipoints have no segments to densify, so they are returned as is.
		if (g instanceof Point || g instanceof MultiPoint)
			return g;

		return geometryFromEsriShape(GeometryEngineCore.nativeGeodesicGeometry(
				geometryToEsriShape(g), sr.getID(), sr.getText(),
				lengthUnit != null ? lengthUnit.convertToMeters(lengthMaxSegment)
						: lengthMaxSegment, 0), Geometry.Type.UNKNOWN);
	}

	/**
	 * Returns the geodesic distance between the two points.
	 */
	public static double geodesicDistance(Point ptStart, Point ptEnd,
			SpatialReference sr, LinearUnit unit) {

		if (ptStart == null || ptEnd == null)
			throw new IllegalArgumentException(geometryNullMessage);

		if (sr == null)
			throw new IllegalArgumentException(spatialReferenceNullMessage);

		int wkid = sr.getID();
		String prj = sr.getText();
		double dist_meters = GeometryEngineCore.nativeGeodesicDistance(ptStart.getX(),
				ptStart.getY(), ptEnd.getX(), ptEnd.getY(), wkid, prj, 0);

		if (unit != null)
			return unit.convertFromMeters(dist_meters);

		return dist_meters;
	}
	
	/**
	 * Creates an ellipse on the ellipsoid.
	 *
	 * @param outType can be one of MultiPoint, Polyline, and Polygon.
	 */
	public static Geometry geodesicEllipse(Point ptCenter, SpatialReference sr,
			double lengthSemiAxis1, double lengthSemiAxis2,
			double azimuthSemiAxis1, int maxPointCount,
			LinearUnit lengthUnit, Geometry.Type outType) {
		if(null == ptCenter)
			throw new IllegalArgumentException(geometryNullMessage);
		
		// Axis lengths are checked before unit conversion, so anything below 1 in the given unit
		// fails.
		if(lengthSemiAxis1 < 1 || lengthSemiAxis2 < 1)
			throw new IllegalArgumentException("Input length of any axis can't be 0 or negative.");

		if (sr == null)
			throw new IllegalArgumentException(spatialReferenceNullMessage);

		if(maxPointCount < 1)
			throw new IllegalArgumentException("Input point count can't be 0 or negative.");

		if (null == outType)
			throw new IllegalArgumentException("Input output type can't be null.");

		if(!(outType == Geometry.Type.MULTIPOINT || outType == Geometry.Type.POLYLINE || outType == Geometry.Type.POLYGON))
			throw new IllegalArgumentException("Invalid output type. It should be one of MULTIPOINT, POLYLINE, or POLYGON.");
		
		int epsg = sr.getID();
		String prj = sr.getText();

		return geometryFromEsriShape(GeometryEngineCore.nativeGeodesicEllipse(
				ptCenter.getX(), ptCenter.getY(),
				lengthUnit != null ? lengthUnit.convertToMeters(lengthSemiAxis1)
						: lengthSemiAxis1,
				lengthUnit != null ? lengthUnit.convertToMeters(lengthSemiAxis2)
						: lengthSemiAxis2,
				Math.toRadians(azimuthSemiAxis1), epsg, prj,
				maxPointCount, outType.value()), Geometry.Type.UNKNOWN);
	}

	/**
	 * Calculates new points from the the input points the specified distance and azimuth.
	 */
	public static List<Point> geodesicMove(List<Point> startPts, SpatialReference sr,
			double distance, LinearUnit lengthUnit, double azimuth) {

		if (startPts == null)
			throw new IllegalArgumentException(geometryNullMessage);

		if (sr == null)
			throw new IllegalArgumentException(spatialReferenceNullMessage);

		// An empty input returns a new mutable empty list without a native call.
		if(startPts.isEmpty())
			return new ArrayList<Point>();

		double[] pointsX = new double[startPts.size()];
		double[] pointsY = new double[pointsX.length];

		int ind = 0;
		for(Point p : startPts){
			// A null point anywhere aborts the whole call, even after earlier points were copied.
			if (p == null)
				throw new IllegalArgumentException(geometryNullMessage);

			pointsX[ind] = p.getX();
			pointsY[ind] = p.getY();
			ind++;
		}

		Point[] pts = toPoints(GeometryEngineCore.nativeGeodesicMove(pointsX,
				pointsY, sr.getID(), sr.getText(),
				lengthUnit != null ? lengthUnit.convertToMeters(distance)
						: distance, Math.toRadians(azimuth), 0));

		// The list is fixed-size, backed by the array; null native entries show up as null points.
		List<Point> res = Arrays.asList(pts);
		return res;
	}
	
	/**
	* Creates an elliptic and geodesic sector or circular and geodesic sector. <br>
	* The method calculates a geodesic polyline, polyline, or polygon representing an elliptic and geodesic sector or circular and geodesic sector.
	*
	* @param outType can be one of MultiPoint, Polyline, and Polygon.
	* @return a geodesic sector.
	*/
	public static Geometry geodesicSector(Point ptCenter, SpatialReference sr, double lengthSemiAxis1,
			double lengthSemiAxis2, double azimuthSemiAxis1, double startAzimuth, double sweepAngle,
			double lengthMaxArcSegment, double lengthMaxRadialSegment, LinearUnit lengthUnit, Geometry.Type outType){
		
		if(null == ptCenter)
			throw new IllegalArgumentException(geometryNullMessage);
		
		if(lengthSemiAxis1 < 1 || lengthSemiAxis2 < 1)
			throw new IllegalArgumentException("Input length of any axis can't be 0 or negative.");
		
		if(null == sr)
			throw new IllegalArgumentException(spatialReferenceNullMessage);

		if(lengthMaxArcSegment < 1 || lengthMaxRadialSegment < 1)
			throw new IllegalArgumentException("Input arc or radius length can't be 0 or negative.");

		if (null == outType)
			throw new IllegalArgumentException("Input output type can't be null.");
			
			
		if(!(outType == Geometry.Type.MULTIPOINT || outType == Geometry.Type.POLYLINE || outType == Geometry.Type.POLYGON))
			throw new IllegalArgumentException("Invalid output type. It should be one of MULTIPOINT, POLYLINE, or POLYGON.");
			
		int epsg = sr.getID();
		String prj = sr.getText();
		byte[] buffer = null;

		// All four lengths are converted to meters together, after the range checks on the raw
		// values.
		if(lengthUnit != null) {
			lengthSemiAxis1 = lengthUnit.convertToMeters(lengthSemiAxis1);
			lengthSemiAxis2 = lengthUnit.convertToMeters(lengthSemiAxis2);
			lengthMaxArcSegment = lengthUnit.convertToMeters(lengthMaxArcSegment);
			lengthMaxRadialSegment = lengthUnit.convertToMeters(lengthMaxRadialSegment);
		}

		buffer = GeometryEngineCore.nativeGeodesicSector(ptCenter.getX(), ptCenter.getY(),
			epsg, prj, lengthSemiAxis1, lengthSemiAxis2,
			Math.toRadians(azimuthSemiAxis1), Math.toRadians(startAzimuth), Math.toRadians(sweepAngle),
			lengthMaxArcSegment, lengthMaxRadialSegment, outType.value());

		// Unlike geodesicEllipse, the result is imported with the requested output type, not
		// UNKNOWN.
		return geometryFromEsriShape(buffer, outType);
	}	

	private static Point[] toPoints(byte[][] geometriesBuff) {
		Point[] geometries = null;

		if (geometriesBuff != null) {
			geometries = new Point[geometriesBuff.length];

			for (int i = 0; i < geometriesBuff.length; i++) {
				if (geometriesBuff[i] != null)
					geometries[i] = (Point)geometryFromEsriShape(geometriesBuff[i],
							Geometry.Type.POINT);
			}
		}

		return geometries;
	}

	private static Geometry[] toGeometries(byte[][] geometriesBuff, Geometry.Type geometryType) {
		Geometry[] geometries = null;

		if (geometriesBuff != null) {
			geometries = new Geometry[geometriesBuff.length];

			for (int i = 0; i < geometriesBuff.length; i++) {
				if (geometriesBuff[i] != null)
					geometries[i] = geometryFromEsriShape(geometriesBuff[i],
							geometryType);
			}
		}

		return geometries;
	}

	/**
	 * Finds a label point inside a polygon.
	 * 
	 */
	public static Point lablePointForPolygon(Polygon polygon,
			SpatialReference sp) {
		byte[] polygonEsriBuffer = geometryToEsriShape(polygon);

		if (polygonEsriBuffer != null) {
			// sp is dereferenced without a check, so a null spatial reference throws
			// NullPointerException.
			double[] pt = nativeLablePointForPolygon(polygonEsriBuffer,
					sp.getID(), sp.getText());
			if (pt != null && pt.length == 2) {
				return new Point(pt[0], pt[1]);
			}
		}

		return null;
	}

	private static byte[][] toEsriShapes(Geometry[] geometries) {
		// Output index i always matches input index i; null inputs leave null buffers in place.
		byte[][] esriShapesBuffers = new byte[geometries.length][];

		for (int i = 0; i < geometries.length; i++) {
			if (geometries[i] != null) {
				esriShapesBuffers[i] = GeometryEngineCore
						.geometryToEsriShape(geometries[i]);
			}
		}

		return esriShapesBuffers;
	}

	static private OperatorFactoryLocal operatorFactory = OperatorFactoryLocal.getInstance();

	static native byte[] nativeProject(byte[] esriShapeBuffer, int inputESRIwkid,
			String inputESRIprj, int outputESRIwkid, String outputESRIprj,
			String geoTxt);

	static native double[] nativeProjectPoint(double x, double y,
			int inputESRIwkid, String inputESRIprj, int outputESRIwkid,
			String outputESRIprj, String geoTxt);

	static native double[] nativeProjectEnvelope(double xmin, double ymin,
			double xmax, double ymax, int inputESRIwkid, String inputESRIprj,
			int outputESRIwkid, String outputESRIprj, String geoTxt);

	static native String[] nativeGetTransformations(int inputESRIwkid, String inputESRIprj,
			int outputESRIwkid, String outputESRIprj, double xmin, double ymin,
			double xmax, double ymax, int maxCount);
	
	static native byte[] nativeNormalizeCentralMeridian(byte[] esriShapeBuffer,
			int ESRIwkid, String ESRIprj);

	static native int nativeGetTransformationWkid(String jstring);

	static native String nativeGetTransformationWktxt(int WKID);

	static native String nativeGetGeoTx(int wkid1, String wkt1, boolean bForward);

	static native byte[] nativeUnion(byte[][] esriShapeBuffers, int ESRIwkid,
			String ESRIprj);

	static native byte[] nativeDifference(byte[] esriShapeBuffer1,
			byte[] esriShapeBuffer2, int ESRIwkid, String ESRIprj);

	static native boolean nativeEquals(byte[] esriShapeBuffer1,
			byte[] esriShapeBuffer2, int ESRIwkid, String ESRIprj);

	static native byte[] nativeIntersection(byte[] esriShapeBuffer1,
			byte[] esriShapeBuffer2, int ESRIwkid, String ESRIprj);

	static native byte[][] nativeIntersection(byte[][] geometries,
			byte[] intersector, int ESRIwkid, String ESRIprj);

	static native boolean nativeWithin(byte[] esriShapeBuffer1,
			byte[] esriShapeBuffer2, int ESRIwkid, String ESRIprj);

	static native boolean nativeIntersects(byte[] esriShapeBuffer1,
			byte[] esriShapeBuffer2, int ESRIwkid, String ESRIprj);

	static native boolean nativeContains(byte[] esriShapeBuffer1,
			byte[] esriShapeBuffer2, int ESRIwkid, String ESRIprj);

	static native boolean nativeCrosses(byte[] esriShapeBuffer1,
			byte[] esriShapeBuffer2, int ESRIwkid, String ESRIprj);

	static native boolean nativeTouches(byte[] esriShapeBuffer1,
			byte[] esriShapeBuffer2, int ESRIwkid, String ESRIprj);

	static native double nativeDistance(byte[] esriShapeBuffer1,
			byte[] esriShapeBuffer2, int ESRIwkid, String ESRIprj);

	static native byte[] nativeClip(byte[] esriShapeBuffer, double xmin,
			double ymin, double xmax, double ymax, int ESRIwkid, String ESRIprj);

	static native byte[][] nativeBuffer(byte[][] esriShapeBuffers, int ESRIwkid,
			String ESRIprj, double[] distances, boolean bUnionAll);

	static native byte[] nativeBuffer(byte[] esriShapeBuffer, int ESRIwkid,
			String ESRIprj, double distances);

	static native double[] nativeGetNearestCoordinate(byte[] esriShapeBuffer,
			double x, double y, boolean bTestInterior);

	static native double[] nativeGetNearestVertex(
			byte[] esriShapeBuffer, double x, double y);

	static native double[][] nativeGetNearestVertices(
			byte[] esriShapeBuffer, double x, double y, double dSearchRadius, int maxVertexCount);

	static native byte[] nativeSimplify(byte[] esriShapeBuffer,
			int ESRIwkid, String ESRIprj);
	
	static native boolean nativeIsSimpleAsFeature(byte[] shapeBuffer,
			int wkid, String prj);

	static native double nativeGeodesicArea(byte[] geometry,
			int wkid, String prj, int curveType);

	static native double nativeGeodeticLength(byte[] geometry,
			int wkid, String prj, int curveType);

	static native byte[][] nativeGeodesicOffset(byte[][] geoms, int epsg, String prj, double distance,
	                                            int joinType, double miterLimit, double flattenError,
	                                            Object progressTracker);

	static native byte[] nativeGeodesicGeometry(byte[] geom, int epsg, String prj,
			double lengthMaxSegment, int maxPointCount);

	static native double nativeGeodesicDistance(double p1x, double p1y,
	                                            double p2x, double p2y, int epsg, String prj, int method);

	static native byte[] nativeGeodesicEllipse(double cx, double cy, double r1, double r2,
			double angleR1, int epsg, String prj, int maxPointCount, int outType);

	static native byte[][] nativeGeodesicMove(double[] pointsX, double[] pointsY,
			int epsg, String prj, double distance, double azimuth, int curveType);

		static native byte[] nativeGeodesicSector(
			double ptCenterX, double ptCenterY, int epsg,
			String prj, double lenSemiAxis1, double lenSemiAxis2,
			double azimuthSemiAxis1, double startAzimuth, double sweepAngle,
			double maxArcSegment, double maxRadialSegment, int outType);
	
	static native double[] nativeLablePointForPolygon(byte[] polygon,
			int ESRIwkid, String ESRIprj);
	
}
