/*
 * Stand-in part of the server stand-in (see StubServer) for the POI provider's web services: POI
 * search in an extent (GetPOI1), input tips (GetTips), POI detail (GetDetail) and driving, walking
 * and bus routes (GetDriving, GetWalking, GetBus1). They speak the provider's offset (GCJ-02)
 * coordinates and answer in the JSON shapes its clients read.
 */
package com.esri.android.tutorials.mymap.server;

import com.esri.android.tutorials.mymap.server.StubServer.Reply;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Provider {

	private static final String PHOTOS = "http://images.example/photos/";
	private static final double CAR_KMH = 40, FOOT_KMH = 4.5, BUS_KMH = 25;

	private final List<Map<String, Object>> pois;
	private final Network network;

	@SuppressWarnings("unchecked")
	Provider(Map<String, Object> data, Network network) {
		this.pois = (List<Map<String, Object>>) data.get("pois");
		this.network = network;
	}

	Reply handle(String path, Map<String, String> p) {
		switch (path) {
		case "/amap/GetPOI1":
			return search(p);
		case "/amap/GetTips":
			return tips(p.getOrDefault("word", ""));
		case "/amap/GetDetail":
			return detail(p.get("poiid"));
		case "/amap/GetDriving":
			return route(p, Network.CAR);
		case "/amap/GetWalking":
			return route(p, Network.FOOT);
		case "/amap/GetBus1":
			return route(p, Network.BUS);
		default:
			return Reply.text(404, "text/plain", "no such service: " + path);
		}
	}

	private static double[] offset(Map<String, Object> poi) {
		return Geo.toOffset(Geo.num(poi.get("x")), Geo.num(poi.get("y")));
	}

	/** POIs whose name or address holds the keywords, inside the extent unless it is empty. */
	private Reply search(Map<String, String> p) {
		String kw = p.getOrDefault("keywords", "");
		double minX = Geo.d(p.getOrDefault("min_x", "0")), minY = Geo.d(p.getOrDefault("min_y", "0"));
		double maxX = Geo.d(p.getOrDefault("max_x", "0")), maxY = Geo.d(p.getOrDefault("max_y", "0"));
		boolean extent = maxX > minX && maxY > minY;
		int size = Integer.parseInt(p.getOrDefault("pagesize", "20"));
		List<Object> list = new ArrayList<Object>();
		for (Map<String, Object> poi : pois) {
			double[] g = offset(poi);
			if (list.size() >= size || !(((String) poi.get("name")).contains(kw) || ((String) poi.get("address")).contains(kw))
					|| (extent && (g[0] < minX || g[0] > maxX || g[1] < minY || g[1] > maxY)))
				continue;
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("id", poi.get("id"));
			item.put("name", poi.get("name"));
			item.put("longitude", g[0]);
			item.put("latitude", g[1]);
			item.put("rating", poi.get("rating"));
			item.put("tel", poi.get("tel"));
			item.put("address", poi.get("address"));
			Map<String, Object> template = new LinkedHashMap<String, Object>();
			template.put("pic_info", PHOTOS + poi.get("pic"));
			template.put("business_area", poi.get("business_area"));
			item.put("templateData", template);
			list.add(item);
		}
		return Reply.json(map("data", List.of(map("list", list))));
	}

	private Reply tips(String word) {
		List<Object> tips = new ArrayList<Object>();
		for (Map<String, Object> poi : pois) {
			if (word.isEmpty() || !((String) poi.get("name")).contains(word))
				continue;
			double[] g = offset(poi);
			Map<String, Object> tip = new LinkedHashMap<String, Object>();
			tip.put("x", g[0]);
			tip.put("y", g[1]);
			tip.put("name", poi.get("name"));
			tip.put("district", "宁波市宁海县");
			tip.put("address", poi.get("address"));
			tips.add(map("tip", tip));
		}
		return Reply.json(map("data", map("tip_list", tips)));
	}

	private Reply detail(String id) {
		for (Map<String, Object> poi : pois) {
			if (!poi.get("id").equals(id))
				continue;
			double[] g = offset(poi);
			Map<String, Object> base = new LinkedHashMap<String, Object>();
			base.put("name", poi.get("name"));
			base.put("address", poi.get("address"));
			base.put("poiid", id);
			base.put("telephone", poi.get("tel"));
			base.put("x", g[0]);
			base.put("y", g[1]);
			Map<String, Object> data = map("basE", base);
			data.put("pic", List.of(map("url", PHOTOS + poi.get("pic"))));
			return Reply.json(map("data", data));
		}
		return Reply.json(map("data", map("error", "no such poi: " + id)));
	}

	/** Shortest path on the network for one travel mode, in that mode's reply shape. */
	private Reply route(Map<String, String> p, int mode) {
		double[] from = Geo.fromOffset(Geo.d(p.get("from_x")), Geo.d(p.get("from_y")));
		double[] to = Geo.fromOffset(Geo.d(p.get("to_x")), Geo.d(p.get("to_y")));
		List<Network.Leg> legs = network.route(from, to, mode);
		if (legs == null)
			legs = new ArrayList<Network.Leg>();
		double km = Geo.km(Network.vertices(legs));
		if (mode == Network.CAR) {
			List<Object> path = new ArrayList<Object>();
			for (Network.Leg leg : legs) {
				Map<String, Object> road = map("name", leg.name == null ? "未知道路" : leg.name);
				road.put("segments", List.of(map("coor", "[" + coords(leg.points, ",") + "]")));
				path.add(road);
			}
			Map<String, Object> data = map("path_list", List.of(map("path", path)));
			data.put("drivetime", String.valueOf(Math.round(km / CAR_KMH * 3600)));
			data.put("distance", String.valueOf(Math.round(km * 1000)));
			return Reply.json(map("data", data));
		}
		if (mode == Network.FOOT) {
			List<Object> steps = new ArrayList<Object>();
			for (Network.Leg leg : legs) {
				Map<String, Object> step = map("road", leg.name);
				step.put("polyline", coords(leg.points, ";"));
				steps.add(step);
			}
			Map<String, Object> path = map("distance", Math.round(km * 1000));
			path.put("duration", Math.round(km / FOOT_KMH * 3600));
			path.put("steps", steps);
			return Reply.json(map("route", map("paths", List.of(path))));
		}
		List<Object> segments = new ArrayList<Object>();
		double busKm = 0, footKm = 0;
		for (Network.Leg leg : legs) {
			if (leg.name == null) {
				footKm += leg.km();
				continue;
			}
			busKm += leg.km();
			Map<String, Object> seg = map("busname", leg.name);
			seg.put("driverlength", Math.round(leg.km() * 1000));
			seg.put("drivercoord", coords(leg.points, ","));
			segments.add(seg);
		}
		Map<String, Object> data = map("count", segments.isEmpty() ? 0 : 1);
		if (!segments.isEmpty()) {
			Map<String, Object> bus = map("segmentlist", segments);
			bus.put("expensetime", Math.round((busKm / BUS_KMH + footKm / FOOT_KMH) * 3600));
			bus.put("allfootlength", Math.round(footKm * 1000));
			bus.put("expense", 2.0 * segments.size());
			data.put("buslist", List.of(bus));
		}
		return Reply.json(map("data", data));
	}

	/** Points in offset coordinates, "x,y" joined by the separator between points. */
	private static String coords(List<double[]> points, String between) {
		StringBuilder b = new StringBuilder();
		for (double[] pt : points) {
			double[] g = Geo.toOffset(pt[0], pt[1]);
			b.append(b.length() == 0 ? "" : between).append(String.format(Locale.ROOT, "%.6f,%.6f", g[0], g[1]));
		}
		return b.toString();
	}

	static Map<String, Object> map(String key, Object value) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(key, value);
		return m;
	}
}
