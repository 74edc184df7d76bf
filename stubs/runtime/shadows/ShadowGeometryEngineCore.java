package shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.MultiPoint;
import com.esri.core.geometry.Operator;
import com.esri.core.geometry.OperatorExportToESRIShape;
import com.esri.core.geometry.OperatorFactoryLocal;
import com.esri.core.geometry.OperatorImportFromESRIShape;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;

/**
 * Stand-in for the native geometry engine behind GeometryEngineCore, for the operations the app
 * reaches: projecting points, envelopes and shapes between the geographic and web mercator systems
 * ShadowSpatialReference knows (other systems fail: null), planar buffer and distance, and
 * normalizing across the central meridian; topological equality and within are handed to JTS.
 * It reads and writes the shape buffers it is given
 * through the geometry package's own shape operators.
 */
@Implements(className = "com.esri.core.geometry.GeometryEngineCore", isInAndroidSdk = false)
public class ShadowGeometryEngineCore {

	/** Applies a change to every vertex; returns false to fail the whole geometry. */
	interface VertexOp {
		boolean apply(double[] xy);
	}

	@Implementation
	protected static double[] nativeProjectPoint(double x, double y, int inWkid, String inWkt,
			int outWkid, String outWkt, String geoTxt) {
		double[] xy = { x, y };
		return project(xy, inWkid, inWkt, outWkid, outWkt) ? xy : null;
	}

	@Implementation
	protected static double[] nativeProjectEnvelope(double xmin, double ymin, double xmax,
			double ymax, int inWkid, String inWkt, int outWkid, String outWkt, String geoTxt) {
		double[] min = { xmin, ymin }, max = { xmax, ymax };
		// each axis maps on its own and keeps its order, so the corners are enough
		if (!project(min, inWkid, inWkt, outWkid, outWkt) || !project(max, inWkid, inWkt, outWkid, outWkt))
			return null;
		return new double[] { min[0], min[1], max[0], max[1] };
	}

	@Implementation
	protected static byte[] nativeProject(byte[] shape, int inWkid, String inWkt, int outWkid,
			String outWkt, String geoTxt) {
		final int from = ShadowSpatialReference.kind(inWkid, inWkt);
		final int to = ShadowSpatialReference.kind(outWkid, outWkt);
		return mapVertices(shape, new VertexOp() {
			@Override
			public boolean apply(double[] xy) {
				return ShadowSpatialReference.convert(xy, from, to);
			}
		});
	}

	@Implementation
	protected static byte[] nativeBuffer(byte[] shape, int wkid, String wkt, double distance) {
		Geometry geometry = read(shape);
		return write(PlanarBuffer.buffer(geometry, distance));
	}

	@Implementation
	protected static double nativeDistance(byte[] shape1, byte[] shape2, int wkid, String wkt) {
		return PlanarBuffer.distance(read(shape1),
				read(shape2));
	}

	@Implementation
	protected static boolean nativeEquals(byte[] shape1, byte[] shape2, int wkid, String wkt) {
		return jts(read(shape1)).equalsTopo(jts(read(shape2)));
	}

	@Implementation
	protected static boolean nativeWithin(byte[] shape1, byte[] shape2, int wkid, String wkt) {
		return jts(read(shape1)).within(jts(read(shape2)));
	}

	/**
	 * Moves points, and each path as a whole, by whole world widths so that they lie within the
	 * world around the central meridian. Unknown systems come back unchanged.
	 */
	@Implementation
	protected static byte[] nativeNormalizeCentralMeridian(byte[] shape, int wkid, String wkt) {
		int kind = ShadowSpatialReference.kind(wkid, wkt);
		if (kind == ShadowSpatialReference.UNKNOWN)
			return shape;
		final double world = kind == ShadowSpatialReference.GEOGRAPHIC ? 360
				: 2 * ShadowSpatialReference.HALF_WORLD;
		Geometry g = read(shape);
		if (!(g instanceof MultiPath))
			return mapVertices(shape, new VertexOp() {
				@Override
				public boolean apply(double[] xy) {
					xy[0] -= world * Math.floor(xy[0] / world + 0.5);
					return true;
				}
			});
		MultiPath mp = (MultiPath) g;
		MultiPath out = mp instanceof Polygon ? new Polygon() : new Polyline();
		for (int p = 0; p < mp.getPathCount(); p++) {
			double xmin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE;
			for (int i = mp.getPathStart(p); i < mp.getPathEnd(p); i++) {
				xmin = Math.min(xmin, mp.getPoint(i).getX());
				xmax = Math.max(xmax, mp.getPoint(i).getX());
			}
			// A path that spans the antimeridian is moved as a whole, not cut there as the
			// engine's normalization does.
			double shift = world * Math.floor((xmin + xmax) / 2 / world + 0.5);
			for (int i = mp.getPathStart(p); i < mp.getPathEnd(p); i++) {
				Point pt = mp.getPoint(i);
				if (i == mp.getPathStart(p))
					out.startPath(pt.getX() - shift, pt.getY());
				else
					out.lineTo(pt.getX() - shift, pt.getY());
			}
		}
		return write(out);
	}

	private static boolean project(double[] xy, int inWkid, String inWkt, int outWkid, String outWkt) {
		return ShadowSpatialReference.convert(xy, ShadowSpatialReference.kind(inWkid, inWkt),
				ShadowSpatialReference.kind(outWkid, outWkt));
	}

	/**
	 * The shape with op applied to each vertex; null when op fails for one.
	 */
	static byte[] mapVertices(byte[] shape, VertexOp op) {
		Geometry g = read(shape);
		Geometry out;
		double[] xy = new double[2];
		if (g instanceof Point) {
			Point p = (Point) g;
			xy[0] = p.getX();
			xy[1] = p.getY();
			if (!p.isEmpty() && !op.apply(xy))
				return null;
			out = p.isEmpty() ? p : new Point(xy[0], xy[1], p.getZ());
		} else if (g instanceof MultiPoint) {
			// Only a point keeps its z here. Multipoints and paths are rebuilt from x and y alone
			// and lose their z and m values, which the engine keeps.
			MultiPoint mp = (MultiPoint) g, res = new MultiPoint();
			for (int i = 0; i < mp.getPointCount(); i++) {
				xy[0] = mp.getPoint(i).getX();
				xy[1] = mp.getPoint(i).getY();
				if (!op.apply(xy))
					return null;
				res.add(xy[0], xy[1]);
			}
			out = res;
		} else {
			MultiPath mp = (MultiPath) g;
			MultiPath res = mp instanceof Polygon ? new Polygon() : new Polyline();
			for (int p = 0; p < mp.getPathCount(); p++) {
				for (int i = mp.getPathStart(p); i < mp.getPathEnd(p); i++) {
					xy[0] = mp.getPoint(i).getX();
					xy[1] = mp.getPoint(i).getY();
					if (!op.apply(xy))
						return null;
					if (i == mp.getPathStart(p))
						res.startPath(xy[0], xy[1]);
					else
						res.lineTo(xy[0], xy[1]);
				}
			}
			out = res;
		}
		return write(out);
	}

	/**
	 * The geometry as JTS has it. A polygon's rings are folded together by symmetric difference,
	 * so a ring inside another is a hole.
	 */
	static org.locationtech.jts.geom.Geometry jts(Geometry g) {
		GeometryFactory factory = new GeometryFactory();
		if (g instanceof Point)
			return g.isEmpty() ? factory.createPoint()
					: factory.createPoint(new Coordinate(((Point) g).getX(), ((Point) g).getY()));
		if (g instanceof MultiPoint) {
			MultiPoint mp = (MultiPoint) g;
			Coordinate[] points = new Coordinate[mp.getPointCount()];
			for (int i = 0; i < points.length; i++)
				points[i] = new Coordinate(mp.getPoint(i).getX(), mp.getPoint(i).getY());
			return factory.createMultiPointFromCoords(points);
		}
		MultiPath mp = (MultiPath) g;
		boolean area = mp instanceof Polygon;
		org.locationtech.jts.geom.Geometry out = area ? factory.createPolygon() : factory.createMultiLineString();
		for (int p = 0; p < mp.getPathCount(); p++) {
			int start = mp.getPathStart(p), count = mp.getPathEnd(p) - start;
			Coordinate[] path = new Coordinate[area ? count + 1 : count];
			for (int i = 0; i < path.length; i++) {
				Point pt = mp.getPoint(start + i % count);
				path[i] = new Coordinate(pt.getX(), pt.getY());
			}
			// Ring orientation is not read here: a ring inside another becomes a hole whichever
			// way it runs, unlike the shape format, where clockwise rings are outer rings and
			// counter-clockwise ones are holes.
			out = area ? out.symDifference(factory.createPolygon(path))
					: out.union(factory.createLineString(path));
		}
		return out;
	}

	static Geometry read(byte[] shape) {
		return ((OperatorImportFromESRIShape) OperatorFactoryLocal.getInstance()
				.getOperator(Operator.Type.IMPORT_FROM_ESRI_SHAPE)).execute(0, Geometry.Type.UNKNOWN,
						ByteBuffer.wrap(shape));
	}

	static byte[] write(Geometry geometry) {
		return ((OperatorExportToESRIShape) OperatorFactoryLocal.getInstance()
				.getOperator(Operator.Type.EXPORT_TO_ESRI_SHAPE)).execute(0, geometry).array();
	}
}
