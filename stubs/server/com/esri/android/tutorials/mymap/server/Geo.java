/*
 * Stand-in part of the server stand-in (see StubServer): the plane geometry and coordinate
 * arithmetic the stand-in servers do on their data (distances, containment, the provider's offset
 * coordinates, GIS REST geometry JSON).
 */
package com.esri.android.tutorials.mymap.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Geo {

	/** A geometry as parts of vertices; a point or a multipoint has one vertex per part. */
	static final class Shape {
		final String type; // point, multipoint, polyline, polygon
		final List<double[][]> parts;

		Shape(String type, List<double[][]> parts) {
			this.type = type;
			this.parts = parts;
		}

		static Shape point(double x, double y) {
			List<double[][]> parts = new ArrayList<double[][]>();
			parts.add(new double[][] { { x, y } });
			return new Shape("point", parts);
		}

		static Shape line(List<double[]> vertices) {
			List<double[][]> parts = new ArrayList<double[][]>();
			parts.add(vertices.toArray(new double[0][]));
			return new Shape("polyline", parts);
		}

		double[] first() {
			return parts.get(0)[0];
		}

		double[] last() {
			double[][] p = parts.get(parts.size() - 1);
			return p[p.length - 1];
		}

		double[] extent() {
			double[] e = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
			for (double[][] part : parts)
				for (double[] v : part) {
					e[0] = Math.min(e[0], v[0]);
					e[1] = Math.min(e[1], v[1]);
					e[2] = Math.max(e[2], v[0]);
					e[3] = Math.max(e[3], v[1]);
				}
			return e;
		}

		/** GIS REST JSON of this geometry, without a spatial reference. */
		Map<String, Object> toJson() {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			if (type.equals("point")) {
				m.put("x", first()[0]);
				m.put("y", first()[1]);
				return m;
			}
			List<Object> out = new ArrayList<Object>();
			for (double[][] part : parts) {
				List<Object> verts = new ArrayList<Object>();
				for (double[] v : part)
					verts.add(new double[] { v[0], v[1] });
				if (type.equals("multipoint"))
					out.addAll(verts);
				else
					out.add(verts);
			}
			m.put(type.equals("polyline") ? "paths" : type.equals("polygon") ? "rings" : "points", out);
			return m;
		}
	}

	/** Reads GIS REST geometry JSON (point, multipoint, polyline, polygon, envelope) or "x,y". */
	@SuppressWarnings("unchecked")
	static Shape fromJson(Object json) {
		if (json instanceof String) {
			String[] xy = ((String) json).split(",");
			if (xy.length == 4)
				return box(d(xy[0]), d(xy[1]), d(xy[2]), d(xy[3]));
			return Shape.point(d(xy[0]), d(xy[1]));
		}
		// Any spatialReference member of the JSON is not read, so coordinates are kept exactly as
		// written, whereas the GIS server projects a geometry from the reference it states.
		Map<String, Object> m = (Map<String, Object>) json;
		if (m.containsKey("x"))
			return Shape.point(num(m.get("x")), num(m.get("y")));
		if (m.containsKey("xmin"))
			return box(num(m.get("xmin")), num(m.get("ymin")), num(m.get("xmax")), num(m.get("ymax")));
		List<double[][]> parts = new ArrayList<double[][]>();
		if (m.containsKey("points")) {
			for (Object v : (List<Object>) m.get("points"))
				parts.add(new double[][] { vertex(v) });
			return new Shape("multipoint", parts);
		}
		boolean paths = m.containsKey("paths");
		for (Object part : (List<Object>) m.get(paths ? "paths" : "rings")) {
			List<Object> verts = (List<Object>) part;
			double[][] p = new double[verts.size()][];
			for (int i = 0; i < p.length; i++)
				p[i] = vertex(verts.get(i));
			parts.add(p);
		}
		return new Shape(paths ? "polyline" : "polygon", parts);
	}

	static Shape box(double xmin, double ymin, double xmax, double ymax) {
		List<double[][]> parts = new ArrayList<double[][]>();
		parts.add(new double[][] { { xmin, ymin }, { xmin, ymax }, { xmax, ymax }, { xmax, ymin }, { xmin, ymin } });
		return new Shape("polygon", parts);
	}

	@SuppressWarnings("unchecked")
	private static double[] vertex(Object v) {
		List<Object> l = (List<Object>) v;
		return new double[] { num(l.get(0)), num(l.get(1)) };
	}

	static double num(Object o) {
		return o instanceof Number ? ((Number) o).doubleValue() : d(String.valueOf(o));
	}

	static double d(String s) {
		return Double.parseDouble(s.trim());
	}

	/** Shortest plane distance between two shapes, 0 where they touch or one holds the other. */
	static double distance(Shape a, Shape b) {
		if (inside(a, b) || inside(b, a))
			return 0;
		double best = Double.MAX_VALUE;
		for (double[][] pa : a.parts)
			for (double[][] pb : b.parts)
				for (int i = 0; i < Math.max(1, pa.length - 1); i++)
					for (int j = 0; j < Math.max(1, pb.length - 1); j++)
						best = Math.min(best, segSeg(pa[i], pa[Math.min(i + 1, pa.length - 1)], pb[j],
								pb[Math.min(j + 1, pb.length - 1)]));
		return best;
	}

	/** True when a vertex of shape a lies in polygon b. */
	private static boolean inside(Shape a, Shape b) {
		if (!b.type.equals("polygon"))
			return false;
		for (double[][] part : a.parts)
			for (double[] v : part)
				if (contains(b, v))
					return true;
		return false;
	}

	/** Even-odd rule over all rings, so holes count as outside. */
	static boolean contains(Shape polygon, double[] p) {
		boolean in = false;
		for (double[][] ring : polygon.parts)
			for (int i = 0, j = ring.length - 1; i < ring.length; j = i++)
				if ((ring[i][1] > p[1]) != (ring[j][1] > p[1])
						&& p[0] < (ring[j][0] - ring[i][0]) * (p[1] - ring[i][1]) / (ring[j][1] - ring[i][1]) + ring[i][0])
					in = !in;
		return in;
	}

	private static double segSeg(double[] a, double[] b, double[] c, double[] e) {
		if (cross(a, b, c) * cross(a, b, e) < 0 && cross(c, e, a) * cross(c, e, b) < 0)
			return 0;
		return Math.min(Math.min(pointSeg(a, c, e), pointSeg(b, c, e)), Math.min(pointSeg(c, a, b), pointSeg(e, a, b)));
	}

	private static double cross(double[] o, double[] a, double[] b) {
		return (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0]);
	}

	static double pointSeg(double[] p, double[] a, double[] b) {
		double dx = b[0] - a[0], dy = b[1] - a[1];
		double len = dx * dx + dy * dy;
		double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / len));
		return Math.hypot(p[0] - a[0] - t * dx, p[1] - a[1] - t * dy);
	}

	/** Ground distance in kilometres between two lon/lat points (spherical earth). */
	static double km(double[] a, double[] b) {
		double la1 = Math.toRadians(a[1]), la2 = Math.toRadians(b[1]);
		double h = Math.pow(Math.sin((la2 - la1) / 2), 2)
				+ Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(Math.toRadians(b[0] - a[0]) / 2), 2);
		return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	static double km(List<double[]> path) {
		double sum = 0;
		for (int i = 1; i < path.size(); i++)
			sum += km(path.get(i - 1), path.get(i));
		return sum;
	}

	/** Map (CGCS2000/WGS84) lon/lat to the provider's offset coordinates (GCJ-02). */
	static double[] toOffset(double lon, double lat) {
		double x = lon - 105.0, y = lat - 35.0;
		double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
				+ wave(x) + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
				+ wave(x) + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		double a = 6378245.0, ee = 0.00669342162296594323;
		double radLat = lat / 180.0 * Math.PI;
		double magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat);
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
		dLon = (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { lon + dLon, lat + dLat };
	}

	private static double wave(double x) {
		return (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
	}

	/** Inverse of toOffset by fixed-point iteration (well under a metre after a few steps). */
	static double[] fromOffset(double lon, double lat) {
		double[] w = { lon, lat };
		for (int i = 0; i < 6; i++) {
			double[] g = toOffset(w[0], w[1]);
			w[0] -= g[0] - lon;
			w[1] -= g[1] - lat;
		}
		return w;
	}

	private Geo() {
	}
}
