package shadows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.MultiPoint;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;

/**
 * Planar buffer and distance for the geometry engine stand-in. The buffer is the set of places
 * nearer than the distance to the geometry (for an area: inside it, or nearer than the distance
 * to its boundary; a negative distance shrinks an area). It is found as the contour of the
 * distance on a grid a quarter of the distance fine (marching squares, each crossing found on its
 * grid edge by halving), so its rings are simple; outer rings run clockwise, holes
 * counter-clockwise.
 */
final class PlanarBuffer {
	private static final int MAX_NODES = 600000;

	/** Segments x1, y1, x2, y2 (a lone point is a segment of length 0). */
	private final List<double[]> segments = new ArrayList<double[]>();

	/** The rings of an area geometry, for the inside test. */
	private final List<double[]> ringEdges = new ArrayList<double[]>();

	private PlanarBuffer(Geometry g) {
		if (g == null || g.isEmpty())
			return;
		if (g instanceof Point) {
			Point p = (Point) g;
			segments.add(new double[] { p.getX(), p.getY(), p.getX(), p.getY() });
		} else if (g instanceof MultiPoint) {
			MultiPoint mp = (MultiPoint) g;
			for (int i = 0; i < mp.getPointCount(); i++) {
				Point p = mp.getPoint(i);
				segments.add(new double[] { p.getX(), p.getY(), p.getX(), p.getY() });
			}
		} else if (g instanceof MultiPath) {
			MultiPath mp = (MultiPath) g;
			boolean area = mp instanceof Polygon;
			for (int p = 0; p < mp.getPathCount(); p++) {
				int s = mp.getPathStart(p), e = mp.getPathEnd(p);
				for (int i = s; i < e; i++) {
					boolean last = i + 1 == e;
					if (last && (!area || e - s < 2)) {
						if (e - s == 1)
							segments.add(new double[] { mp.getPoint(i).getX(), mp.getPoint(i).getY(),
									mp.getPoint(i).getX(), mp.getPoint(i).getY() });
						continue;
					}
					Point a = mp.getPoint(i), b = mp.getPoint(last ? s : i + 1);
					double[] seg = { a.getX(), a.getY(), b.getX(), b.getY() };
					segments.add(seg);
					if (area)
						ringEdges.add(seg);
				}
			}
		} else {
			throw new IllegalArgumentException("Unsupported geometry " + g.getType());
		}
	}

	/**
	 * The distance from x, y to the geometry; negative inside an area, by the distance to its
	 * boundary.
	 */
	private double signedDistance(double x, double y) {
		double d = Double.MAX_VALUE;
		for (double[] s : segments)
			d = Math.min(d, pointSegment(x, y, s));
		return inside(x, y) ? -d : d;
	}

	private boolean inside(double x, double y) {
		boolean in = false;
		for (double[] s : ringEdges) {
			if ((s[1] > y) != (s[3] > y) && x < s[0] + (y - s[1]) * (s[2] - s[0]) / (s[3] - s[1]))
				in = !in;
		}
		return in;
	}

	private static double pointSegment(double x, double y, double[] s) {
		double dx = s[2] - s[0], dy = s[3] - s[1];
		double len2 = dx * dx + dy * dy;
		double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - s[0]) * dx + (y - s[1]) * dy) / len2));
		return Math.hypot(x - s[0] - t * dx, y - s[1] - t * dy);
	}

	/**
	 * The planar distance between two geometries: 0 when they touch, cross or one holds the
	 * other.
	 */
	static double distance(Geometry g1, Geometry g2) {
		PlanarBuffer a = new PlanarBuffer(g1), b = new PlanarBuffer(g2);
		if (a.segments.isEmpty() || b.segments.isEmpty())
			return Double.NaN;
		if (a.inside(b.segments.get(0)[0], b.segments.get(0)[1])
				|| b.inside(a.segments.get(0)[0], a.segments.get(0)[1]))
			return 0;
		double d = Double.MAX_VALUE;
		for (double[] s : a.segments) {
			for (double[] t : b.segments) {
				if (crosses(s, t))
					return 0;
				d = Math.min(d, Math.min(Math.min(pointSegment(s[0], s[1], t), pointSegment(s[2], s[3], t)),
						Math.min(pointSegment(t[0], t[1], s), pointSegment(t[2], t[3], s))));
			}
		}
		return d;
	}

	private static boolean crosses(double[] s, double[] t) {
		double d1 = side(t, s[0], s[1]), d2 = side(t, s[2], s[3]);
		double d3 = side(s, t[0], t[1]), d4 = side(s, t[2], t[3]);
		return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0));
	}

	private static double side(double[] s, double x, double y) {
		return (s[2] - s[0]) * (y - s[1]) - (s[3] - s[1]) * (x - s[0]);
	}

	static Polygon buffer(Geometry g, double distance) {
		PlanarBuffer b = new PlanarBuffer(g);
		Polygon result = new Polygon();
		if (b.segments.isEmpty() || (distance <= 0 && b.ringEdges.isEmpty()))
			return result;
		Envelope env = new Envelope();
		g.queryEnvelope(env);
		// The result only approximates the buffer. Its vertices lie on the true edge, but between
		// them it runs straight across grid cells about a quarter of the distance wide, so round
		// ends come back as chords, where the engine's buffer follows the arcs closely.
		double h = Math.abs(distance) / 4;
		// A distance of 0 still traces the area on a grid of 1/200 of its larger side, so a
		// polygon comes back with its corners cut, not as given.
		if (h == 0)
			h = Math.max(env.getWidth(), env.getHeight()) / 200;
		double pad = Math.max(distance, 0);
		for (int k = 0; k < 2; k++) {
			double w = env.getWidth() + 2 * pad + 4 * h, ht = env.getHeight() + 2 * pad + 4 * h;
			// The node cap coarsens the grid for geometries wide against the distance, so their
			// buffers lose further detail.
			h = Math.max(h, Math.sqrt(w * ht / MAX_NODES));
		}
		double x0 = env.getXMin() - pad - 2 * h, y0 = env.getYMin() - pad - 2 * h;
		int nx = (int) Math.ceil((env.getWidth() + 2 * pad + 4 * h) / h);
		int ny = (int) Math.ceil((env.getHeight() + 2 * pad + 4 * h) / h);
		double[][] f = new double[nx + 1][ny + 1];
		for (int i = 0; i <= nx; i++)
			for (int j = 0; j <= ny; j++)
				f[i][j] = b.signedDistance(x0 + i * h, y0 + j * h) - distance;
		new Contour(f, nx, x0, y0, h, b, distance).trace(result);
		return result;
	}

	/**
	 * Marching squares over the grid values f (inside where f < 0).
	 */
	private static final class Contour {
		final double[][] f;
		final int nx;
		final double x0, y0, h;
		final PlanarBuffer source;
		final double distance;
		/** From the edge where the contour enters a cell to the edge where it leaves it. */
		final Map<Long, Long> next = new HashMap<Long, Long>();

		Contour(double[][] f, int nx, double x0, double y0, double h, PlanarBuffer source, double distance) {
			this.f = f;
			this.nx = nx;
			this.x0 = x0;
			this.y0 = y0;
			this.h = h;
			this.source = source;
			this.distance = distance;
		}

		/** Edge k of cell i, j, counter-clockwise from the bottom: an id for the grid edge. */
		long edge(int i, int j, int k) {
			switch (k) {
			case 0:
				return id(i, j, 0);
			case 1:
				return id(i + 1, j, 1);
			case 2:
				return id(i, j + 1, 0);
			default:
				return id(i, j, 1);
			}
		}

		long id(int i, int j, int vertical) {
			return ((long) j * (nx + 2) + i) * 2 + vertical;
		}

		void trace(Polygon result) {
			int[][] corner = { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } };
			int ny = f[0].length - 1;
			for (int i = 0; i < nx; i++) {
				for (int j = 0; j < ny; j++) {
					boolean[] in = new boolean[4];
					for (int k = 0; k < 4; k++)
						in[k] = f[i + corner[k][0]][j + corner[k][1]] < 0;
					List<Integer> cross = new ArrayList<Integer>();
					for (int k = 0; k < 4; k++)
						if (in[k] != in[(k + 1) % 4])
							cross.add(k);
					if (cross.isEmpty())
						continue;
					// a crossing where the walk round the cell goes from outside to inside is an
					// entry; the contour runs from an entry to an exit with the inside on its right
					int n = cross.size();
					boolean joined = n == 4 && source.signedDistance(x0 + (i + 0.5) * h,
							y0 + (j + 0.5) * h) - distance < 0;
					for (int c = 0; c < n; c++) {
						int k = cross.get(c);
						if (in[k])
							continue;
						int exit = cross.get(joined ? (c + n - 1) % n : (c + 1) % n);
						next.put(edge(i, j, k), edge(i, j, exit));
					}
				}
			}
			while (!next.isEmpty()) {
				long start = next.keySet().iterator().next();
				List<double[]> ring = new ArrayList<double[]>();
				long e = start;
				do {
					ring.add(point(e));
					e = next.remove(e);
				} while (e != start);
				simplify(ring);
				for (int r = 0; r < ring.size(); r++) {
					if (r == 0)
						result.startPath(ring.get(r)[0], ring.get(r)[1]);
					else
						result.lineTo(ring.get(r)[0], ring.get(r)[1]);
				}
			}
		}

		/**
		 * Where the contour crosses the grid edge: found by halving the edge between its inside
		 * and its outside node, so the point lies on the buffer's edge even where the distance
		 * bends between the nodes.
		 */
		double[] point(long e) {
			int vertical = (int) (e & 1);
			long n = e >> 1;
			int i = (int) (n % (nx + 2)), j = (int) (n / (nx + 2));
			double ax = x0 + i * h, ay = y0 + j * h, bx = ax + (1 - vertical) * h, by = ay + vertical * h;
			boolean aInside = f[i][j] < 0;
			double lo = 0, hi = 1;
			for (int k = 0; k < 40; k++) {
				double t = (lo + hi) / 2;
				boolean in = source.signedDistance(ax + t * (bx - ax), ay + t * (by - ay)) - distance < 0;
				if (in == aInside)
					lo = t;
				else
					hi = t;
			}
			double t = (lo + hi) / 2;
			return new double[] { ax + t * (bx - ax), ay + t * (by - ay) };
		}

		/** Drops vertices that lie on the line through their neighbours. */
		void simplify(List<double[]> ring) {
			for (int i = ring.size() - 1; i >= 0 && ring.size() > 3; i--) {
				double[] a = ring.get((i + ring.size() - 1) % ring.size()), p = ring.get(i),
						b = ring.get((i + 1) % ring.size());
				double cross = (b[0] - a[0]) * (p[1] - a[1]) - (b[1] - a[1]) * (p[0] - a[0]);
				if (Math.abs(cross) <= 1e-9 * h * Math.hypot(b[0] - a[0], b[1] - a[1]))
					ring.remove(i);
			}
		}
	}
}
