package com.esri.core.geometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes a geometry as a shape record in the shapefile layout, little-endian: a point (or a point
 * with z) as its type and coordinates; a multipoint as type, bounding box, count and points; a
 * polyline or polygon as type, bounding box, part count, point count, part starts and points,
 * with each polygon ring closed. A Line is written as a one-part polyline and an Envelope as a
 * one-ring polygon. The buffer is exactly the record's size.
 */
public class OperatorExportToESRIShape extends Operator {
	static final int SHAPE_NULL = 0;
	static final int SHAPE_POINT = 1;
	static final int SHAPE_POLYLINE = 3;
	static final int SHAPE_POLYGON = 5;
	static final int SHAPE_MULTIPOINT = 8;
	static final int SHAPE_POINTZ = 11;

	OperatorExportToESRIShape() {
	}

	@Override
	public Type getType() {
		return Type.EXPORT_TO_ESRI_SHAPE;
	}

	/**
	 * Exports the geometry; the flags are not used.
	 */
	public ByteBuffer execute(int exportFlags, Geometry geometry) {
		switch (geometry.getType()) {
		case POINT: {
			Point pt = (Point) geometry;
			// 20 bytes = 4 for the type plus two 8-byte doubles; with z, 36 also holds z and an m
			// value.
			ByteBuffer buf = allocate(pt.hasZ() ? 36 : 20);
			buf.putInt(pt.hasZ() ? SHAPE_POINTZ : SHAPE_POINT).putDouble(pt.getX()).putDouble(pt.getY());
			if (pt.hasZ())
				buf.putDouble(pt.getZ()).putDouble(Double.NaN);
			// Returned with its position at the end; flip or rewind before reading it.
			return buf;
		}
		case MULTIPOINT: {
			MultiPoint mp = (MultiPoint) geometry;
			// 40 = 4 type + 32 box + 4 count, then 16 bytes per point.
			ByteBuffer buf = allocate(40 + 16 * mp.getPointCount());
			buf.putInt(SHAPE_MULTIPOINT);
			putBox(buf, mp);
			buf.putInt(mp.getPointCount());
			for (Point2D p : mp.points)
				buf.putDouble(p.x).putDouble(p.y);
			return buf;
		}
		case LINE: {
			Polyline pl = new Polyline();
			// An empty Line gives a polyline with no parts.
			if (!geometry.isEmpty())
				pl.addSegment((Line) geometry, true);
			return execute(exportFlags, pl);
		}
		case ENVELOPE: {
			Envelope env = (Envelope) geometry;
			Polygon pg = new Polygon();
			// Ring order is lower left, upper left, upper right, lower right; exportMultiPath
			// closes it.
			if (!env.isEmpty()) {
				pg.startPath(env.getLowerLeft());
				pg.lineTo(env.getUpperLeft());
				pg.lineTo(env.getUpperRight());
				pg.lineTo(env.getLowerRight());
			}
			return execute(exportFlags, pg);
		}
		case POLYLINE:
		case POLYGON:
			return exportMultiPath((MultiPath) geometry);
		default:
			throw new GeometryException("Unknown geometry type.");
		}
	}

	private static ByteBuffer exportMultiPath(MultiPath mp) {
		boolean polygon = mp instanceof Polygon;
		int parts = mp.getPathCount();
		// a polygon's rings are written closed: one more vertex each
		int count = mp.getPointCount() + (polygon ? parts : 0);
		// 44 = 4 type + 32 box + 4 parts + 4 count, then 4 per part start and 16 per vertex: a
		// one-ring triangle takes 44 + 4 + 16 * 4 = 112.
		ByteBuffer buf = allocate(44 + 4 * parts + 16 * count);
		buf.putInt(polygon ? SHAPE_POLYGON : SHAPE_POLYLINE);
		putBox(buf, mp);
		buf.putInt(parts).putInt(count);
		for (int i = 0; i < parts; i++)
			buf.putInt(mp.getPathStart(i) + (polygon ? i : 0));
		for (int i = 0; i < parts; i++) {
			int start = mp.getPathStart(i), end = mp.getPathEnd(i);
			for (int j = start; j < end; j++)
				buf.putDouble(mp.points.get(j).x).putDouble(mp.points.get(j).y);
			if (polygon)
				buf.putDouble(mp.points.get(start).x).putDouble(mp.points.get(start).y);
		}
		return buf;
	}

	private static void putBox(ByteBuffer buf, Geometry geometry) {
		Envelope env = new Envelope();
		geometry.queryEnvelope(env);
		buf.putDouble(env.getXMin()).putDouble(env.getYMin()).putDouble(env.getXMax())
				.putDouble(env.getYMax());
	}

	private static ByteBuffer allocate(int size) {
		// Shape records are little-endian; a ByteBuffer starts big-endian.
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}
}
