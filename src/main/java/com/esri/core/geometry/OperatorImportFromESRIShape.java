package com.esri.core.geometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads a shape record in the shapefile layout (see OperatorExportToESRIShape), including the
 * variants with z and m values, whose extra values are read only for a point. The record is read
 * as the requested type: UNKNOWN or the record's own type gives the geometry as stored, ENVELOPE
 * its bounding box, LINE the first segment; any other type throws GeometryException. A null
 * shape gives an empty geometry of the requested type (null for UNKNOWN).
 */
public class OperatorImportFromESRIShape extends Operator {
	OperatorImportFromESRIShape() {
	}

	@Override
	public Type getType() {
		return Type.IMPORT_FROM_ESRI_SHAPE;
	}

	/**
	 * Imports the record at the start of the buffer; the flags are not used.
	 */
	public Geometry execute(int importFlags, Geometry.Type type, ByteBuffer shapeBuffer) {
		// A duplicate, so the caller's position and byte order stay as they were.
		ByteBuffer buf = shapeBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		// Always reads from index 0, whatever the caller's position.
		buf.position(0);
		int shapeType = buf.getInt();
		Geometry geometry;
		switch (shapeType) {
		case 0:
			// A null shape ignores any bytes after the type.
			return empty(type);
		case 1:
		case 11:
		case 21: {
			double x = buf.getDouble(), y = buf.getDouble();
			// Only type 11 reads z; m values and the z of other types are left unread.
			geometry = shapeType == 11 ? new Point(x, y, buf.getDouble()) : new Point(x, y);
			break;
		}
		case 8:
		case 18:
		case 28: {
			MultiPoint mp = new MultiPoint();
			// Skip the 32-byte bounding box; queryEnvelope recomputes it from the points.
			buf.position(buf.position() + 32);
			int count = buf.getInt();
			for (int i = 0; i < count; i++)
				mp.add(buf.getDouble(), buf.getDouble());
			geometry = mp;
			break;
		}
		case 3:
		case 13:
		case 23:
		case 5:
		case 15:
		case 25:
			// 5, 15 and 25 are the polygon codes: the units digit tells the family.
			geometry = readMultiPath(buf, shapeType % 10 == 5);
			break;
		default:
			throw new GeometryException("Unknown shape type " + shapeType + ".");
		}
		return convert(geometry, type);
	}

	private static MultiPath readMultiPath(ByteBuffer buf, boolean polygon) {
		MultiPath mp = polygon ? new Polygon() : new Polyline();
		buf.position(buf.position() + 32);
		int parts = buf.getInt(), count = buf.getInt();
		int[] starts = new int[parts + 1];
		for (int i = 0; i < parts; i++)
			starts[i] = buf.getInt();
		// The count as a last entry lets the final part use the same starts[i + 1] - starts[i]:
		// starts 0, 4 with 9 points give sizes 4 and 5.
		starts[parts] = count;
		for (int i = 0; i < parts; i++) {
			int size = starts[i + 1] - starts[i];
			double[] xy = new double[2 * size];
			for (int j = 0; j < xy.length; j++)
				xy[j] = buf.getDouble();
			// rings are stored closed; the polygon keeps them open
			if (polygon && size > 1 && xy[0] == xy[xy.length - 2] && xy[1] == xy[xy.length - 1])
				size--;
			for (int j = 0; j < size; j++) {
				if (j == 0)
					mp.startPath(xy[0], xy[1]);
				else
					mp.lineTo(xy[2 * j], xy[2 * j + 1]);
			}
		}
		return mp;
	}

	private static Geometry convert(Geometry geometry, Geometry.Type type) {
		// UNKNOWN or the record's own type returns the geometry as read.
		if (type == Geometry.Type.UNKNOWN || type == geometry.getType())
			return geometry;
		if (type == Geometry.Type.ENVELOPE) {
			Envelope env = new Envelope();
			geometry.queryEnvelope(env);
			return env;
		}
		if (type == Geometry.Type.LINE && geometry instanceof Polyline) {
			Line line = new Line();
			// Two vertices are needed for a segment; with fewer, the Line stays empty.
			if (((Polyline) geometry).getPointCount() > 1) {
				line.setStart(((Polyline) geometry).getPoint(0));
				line.setEnd(((Polyline) geometry).getPoint(1));
			}
			return line;
		}
		throw new GeometryException("The shape is a " + geometry.getType() + ", not a " + type + ".");
	}

	/**
	 * An empty geometry of the type; null for UNKNOWN.
	 */
	static Geometry empty(Geometry.Type type) {
		switch (type) {
		case POINT:
			return new Point();
		case LINE:
			return new Line();
		case ENVELOPE:
			return new Envelope();
		case MULTIPOINT:
			return new MultiPoint();
		case POLYLINE:
			return new Polyline();
		case POLYGON:
			return new Polygon();
		default:
			return null;
		}
	}
}
