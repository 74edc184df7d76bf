/*
 * Stand-in part of the server stand-in (see StubServer): the road and trail network that the route
 * providers and the network-analysis service solve on, with shortest paths (Dijkstra, by ground
 * length) for driving, walking and bus travel.
 */
package com.esri.android.tutorials.mymap.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Network {

	static final int CAR = 0, FOOT = 1, BUS = 2;

	/** One stretch of a path along one way; name is null for the walk to or from the network. */
	static final class Leg {
		final String name;
		final List<double[]> points = new ArrayList<double[]>();

		Leg(String name) {
			this.name = name;
		}

		double km() {
			return Geo.km(points);
		}
	}

	private static final class Edge {
		String from, to, name, kind, bus;
	}

	final Map<String, double[]> nodes = new HashMap<String, double[]>();
	private final List<Edge> edges = new ArrayList<Edge>();

	@SuppressWarnings("unchecked")
	Network(Map<String, Object> json) {
		for (Map.Entry<String, Object> n : ((Map<String, Object>) json.get("nodes")).entrySet()) {
			List<Number> xy = (List<Number>) n.getValue();
			nodes.put(n.getKey(), new double[] { xy.get(0).doubleValue(), xy.get(1).doubleValue() });
		}
		for (Map<String, Object> m : (List<Map<String, Object>>) json.get("edges")) {
			Edge e = new Edge();
			e.from = (String) m.get("from");
			e.to = (String) m.get("to");
			e.name = (String) m.get("name");
			e.kind = (String) m.get("kind");
			e.bus = (String) m.get("bus");
			edges.add(e);
		}
	}

	private static boolean usable(Edge e, int mode) {
		return mode == FOOT || (mode == CAR && e.kind.equals("road")) || (mode == BUS && e.bus != null);
	}

	/** The way name a leg carries in this mode: the bus line for buses, else the road or trail. */
	private static String wayName(Edge e, int mode) {
		return mode == BUS ? e.bus : e.name;
	}

	/** Network node nearest to p among the nodes this mode can use. */
	String snap(double[] p, int mode) {
		String best = null;
		for (Edge e : edges)
			if (usable(e, mode))
				for (String n : new String[] { e.from, e.to })
					if (best == null || Geo.km(p, nodes.get(n)) < Geo.km(p, nodes.get(best)))
						best = n;
		return best;
	}

	/**
	 * Shortest path from one point to another: a walk to the nearest usable node, the ways along the
	 * shortest node path, a walk to the end. Null when the two nodes are not connected.
	 */
	List<Leg> route(double[] from, double[] to, int mode) {
		String start = snap(from, mode), end = snap(to, mode);
		Map<String, Double> dist = new HashMap<String, Double>();
		Map<String, Edge> via = new HashMap<String, Edge>();
		Set<String> done = new HashSet<String>();
		dist.put(start, 0.0);
		while (true) {
			String u = null;
			for (Map.Entry<String, Double> d : dist.entrySet())
				if (!done.contains(d.getKey()) && (u == null || d.getValue() < dist.get(u)))
					u = d.getKey();
			if (u == null)
				return null;
			if (u.equals(end))
				break;
			done.add(u);
			for (Edge e : edges) {
				if (!usable(e, mode) || !(e.from.equals(u) || e.to.equals(u)))
					continue;
				String v = e.from.equals(u) ? e.to : e.from;
				double nd = dist.get(u) + Geo.km(nodes.get(u), nodes.get(v));
				if (!dist.containsKey(v) || nd < dist.get(v)) {
					dist.put(v, nd);
					via.put(v, e);
				}
			}
		}
		List<String> order = new ArrayList<String>();
		for (String n = end; n != null; n = via.containsKey(n) ? other(via.get(n), n) : null)
			order.add(0, n);
		List<Leg> legs = new ArrayList<Leg>();
		Leg walk = new Leg(null);
		walk.points.add(from);
		walk.points.add(nodes.get(start));
		legs.add(walk);
		for (int i = 1; i < order.size(); i++) {
			Edge e = via.get(order.get(i));
			Leg last = legs.get(legs.size() - 1);
			if (last.name == null || !last.name.equals(wayName(e, mode))) {
				last = new Leg(wayName(e, mode));
				last.points.add(nodes.get(order.get(i - 1)));
				legs.add(last);
			}
			last.points.add(nodes.get(order.get(i)));
		}
		walk = new Leg(null);
		walk.points.add(nodes.get(end));
		walk.points.add(to);
		legs.add(walk);
		return legs;
	}

	private static String other(Edge e, String n) {
		return e.from.equals(n) ? e.to : e.from;
	}

	/** All vertices of a path in order, without repeating the vertex two legs share. */
	static List<double[]> vertices(List<Leg> legs) {
		List<double[]> out = new ArrayList<double[]>();
		for (Leg leg : legs)
			for (double[] p : leg.points)
				if (out.isEmpty() || !java.util.Arrays.equals(out.get(out.size() - 1), p))
					out.add(p);
		return out;
	}

	/** Every edge of one kind as [name, from, to], for drawing the road layer. */
	List<Object[]> edgesOfKind(String kind) {
		List<Object[]> out = new ArrayList<Object[]>();
		for (Edge e : edges)
			if (e.kind.equals(kind))
				out.add(new Object[] { e.name, nodes.get(e.from), nodes.get(e.to) });
		return out;
	}
}
