/*
 * Stand-in part of the server stand-in (see StubServer) for the GIS server's REST services: the
 * map service (description, layer descriptions, /query, /identify, /export) with layer 0 roads,
 * layer 1 trail points and layer 2 trail lines, and the network-analysis service (Route and
 * Closest Facility layers and their solves). Answers are GIS REST JSON in CGCS2000 (wkid 4490).
 */
package com.esri.android.tutorials.mymap.server;

import static com.esri.android.tutorials.mymap.server.Provider.map;

import com.esri.android.tutorials.mymap.server.StubServer.Reply;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class GisRest {

	private static final Map<String, Object> SR = map("wkid", 4490);
	private static final double[] EXTENT = { 120.93, 28.92, 122.13, 30.25 };
	private static final int EXPORT_COLOUR = 0x603399FF;
	private static final double FOOT_KMH = 4.5;

	/** One feature layer: fields as [name, type], features with attributes and geometry. */
	private static final class Layer {
		final int id;
		final String name, geometryType, displayField;
		final List<String[]> fields = new ArrayList<String[]>();
		final List<Map<String, Object>> attributes = new ArrayList<Map<String, Object>>();
		final List<Geo.Shape> shapes = new ArrayList<Geo.Shape>();

		Layer(int id, String name, String geometryType, String displayField) {
			this.id = id;
			this.name = name;
			this.geometryType = geometryType;
			this.displayField = displayField;
		}

		Set<String> fieldNames() {
			Set<String> names = new LinkedHashSet<String>();
			for (String[] f : fields)
				names.add(f[0]);
			return names;
		}

		/** Adds a feature with the layer's fields in order; a missing number field holds 0. */
		void add(Map<String, Object> data, Geo.Shape shape) {
			Map<String, Object> attr = new LinkedHashMap<String, Object>();
			for (String[] f : fields)
				attr.put(f[0], data.containsKey(f[0]) || f[1].endsWith("String") ? data.get(f[0]) : 0);
			attributes.add(attr);
			shapes.add(shape);
		}
	}

	private final List<Layer> layers = new ArrayList<Layer>();
	private final Network network;

	@SuppressWarnings("unchecked")
	GisRest(Map<String, Object> points, Map<String, Object> trails, Network network) {
		this.network = network;
		Layer roads = new Layer(0, "道路", "esriGeometryPolyline", "name");
		roads.fields.add(new String[] { "OBJECTID", "esriFieldTypeOID" });
		roads.fields.add(new String[] { "name", "esriFieldTypeString" });
		for (Object[] e : network.edgesOfKind("road")) {
			Map<String, Object> a = map("OBJECTID", roads.attributes.size() + 1);
			a.put("name", e[0]);
			roads.add(a, Geo.Shape.line(Arrays.asList((double[]) e[1], (double[]) e[2])));
		}
		Layer pts = new Layer(1, "设施点", "esriGeometryPoint", "名称");
		for (List<String> f : (List<List<String>>) points.get("fields"))
			pts.fields.add(f.toArray(new String[0]));
		for (Map<String, Object> f : (List<Map<String, Object>>) points.get("features"))
			pts.add(f, Geo.Shape.point(Geo.num(f.get("x")), Geo.num(f.get("y"))));
		Layer lines = new Layer(2, "步道", "esriGeometryPolyline", "name");
		for (List<String> f : (List<List<String>>) trails.get("fields"))
			lines.fields.add(f.toArray(new String[0]));
		for (Map<String, Object> f : (List<Map<String, Object>>) trails.get("features")) {
			List<double[]> path = new ArrayList<double[]>();
			for (String node : (List<String>) f.get("nodes"))
				path.add(network.nodes.get(node));
			Map<String, Object> a = new LinkedHashMap<String, Object>(f);
			a.put("fromX", path.get(0)[0]);
			a.put("fromY", path.get(0)[1]);
			a.put("toX", path.get(path.size() - 1)[0]);
			a.put("toY", path.get(path.size() - 1)[1]);
			lines.add(a, Geo.Shape.line(path));
		}
		layers.addAll(Arrays.asList(roads, pts, lines));
	}

	Reply handle(String path, Map<String, String> p) {
		try {
			if (path.startsWith("/arcgis/rest/directories/"))
				return StubServer.png(Integer.parseInt(p.getOrDefault("w", "400")), Integer.parseInt(p.getOrDefault("h", "400")),
						EXPORT_COLOUR);
			if (path.equals("/arcgis/rest/info"))
				return json(map("currentVersion", 10.21));
			List<String> segs = Arrays.asList(path.replaceFirst("^/arcgis/rest/services/", "").split("/"));
			int map = segs.indexOf("MapServer"), na = segs.indexOf("NAServer");
			if (map >= 0)
				return mapServer(segs.subList(map + 1, segs.size()), p);
			if (na >= 0)
				return naServer(segs.subList(na + 1, segs.size()), p);
			return error("Service not found: " + path);
		} catch (RuntimeException | IOException e) {
			return error(e.getMessage());
		}
	}

	/** GIS REST JSON goes out as text, the type the client reads service errors from. */
	private static Reply json(Object value) {
		Reply reply = Reply.json(value);
		return new Reply(reply.status, "text/plain; charset=utf-8", reply.body);
	}

	private static Reply error(String details) {
		Map<String, Object> err = map("code", 400);
		err.put("message", "Unable to complete operation.");
		err.put("details", List.of(String.valueOf(details)));
		return json(map("error", err));
	}

	private Reply mapServer(List<String> rest, Map<String, String> p) throws IOException {
		if (rest.isEmpty())
			return json(serviceInfo());
		if (rest.get(0).equals("export"))
			return export(p);
		if (rest.get(0).equals("identify"))
			return identify(p);
		int id = Integer.parseInt(rest.get(0));
		if (id < 0 || id >= layers.size())
			return error("Invalid layer id " + id);
		if (rest.size() == 1)
			return json(layerInfo(layers.get(id)));
		if (rest.get(1).equals("query"))
			return query(layers.get(id), p);
		return error("Unknown operation " + rest);
	}

	private static Map<String, Object> envelope(double[] e) {
		Map<String, Object> m = map("xmin", e[0]);
		m.put("ymin", e[1]);
		m.put("xmax", e[2]);
		m.put("ymax", e[3]);
		m.put("spatialReference", SR);
		return m;
	}

	private Map<String, Object> serviceInfo() {
		Map<String, Object> m = map("currentVersion", 10.21);
		m.put("serviceDescription", "宁海登山步道");
		m.put("mapName", "NHDS");
		m.put("description", "");
		m.put("copyrightText", "");
		m.put("supportsDynamicLayers", false);
		List<Object> ls = new ArrayList<Object>();
		for (Layer l : layers) {
			Map<String, Object> info = map("id", l.id);
			info.put("name", l.name);
			info.put("parentLayerId", -1);
			info.put("defaultVisibility", true);
			info.put("subLayerIds", null);
			info.put("minScale", 0);
			info.put("maxScale", 0);
			ls.add(info);
		}
		m.put("layers", ls);
		m.put("tables", List.of());
		m.put("spatialReference", SR);
		m.put("singleFusedMapCache", false);
		m.put("initialExtent", envelope(EXTENT));
		m.put("fullExtent", envelope(EXTENT));
		m.put("minScale", 0);
		m.put("maxScale", 0);
		m.put("units", "esriDecimalDegrees");
		m.put("supportedImageFormatTypes", "PNG32,PNG24,PNG,JPG");
		m.put("documentInfo", map("Title", "NHDS"));
		m.put("capabilities", "Map,Query,Data");
		m.put("supportedQueryFormats", "JSON");
		m.put("exportTilesAllowed", false);
		m.put("maxRecordCount", 1000);
		m.put("maxImageHeight", 4096);
		m.put("maxImageWidth", 4096);
		return m;
	}

	private static List<Object> fieldsJson(Layer l) {
		List<Object> out = new ArrayList<Object>();
		for (String[] f : l.fields) {
			Map<String, Object> field = map("name", f[0]);
			field.put("type", f[1]);
			field.put("alias", f[0]);
			out.add(field);
		}
		return out;
	}

	private static Map<String, Object> layerInfo(Layer l) {
		Map<String, Object> m = map("currentVersion", 10.21);
		m.put("id", l.id);
		m.put("name", l.name);
		m.put("type", "Feature Layer");
		m.put("description", "");
		m.put("geometryType", l.geometryType);
		m.put("copyrightText", "");
		m.put("parentLayer", null);
		m.put("subLayers", List.of());
		m.put("minScale", 0);
		m.put("maxScale", 0);
		boolean point = l.geometryType.equals("esriGeometryPoint");
		Map<String, Object> symbol = map("type", point ? "esriSMS" : "esriSLS");
		symbol.put("style", point ? "esriSMSCircle" : "esriSLSSolid");
		symbol.put("color", List.of(point ? 230 : 72, point ? 0 : 134, point ? 0 : 89, 255));
		symbol.put(point ? "size" : "width", point ? 8 : 2);
		m.put("drawingInfo", map("renderer", new LinkedHashMap<String, Object>(Map.of("type", "simple", "symbol", symbol))));
		m.put("defaultVisibility", true);
		m.put("extent", envelope(EXTENT));
		m.put("hasAttachments", false);
		m.put("htmlPopupType", "esriServerHTMLPopupTypeNone");
		m.put("displayField", l.displayField);
		m.put("typeIdField", null);
		m.put("fields", fieldsJson(l));
		m.put("relationships", List.of());
		m.put("capabilities", "Map,Query,Data");
		m.put("maxRecordCount", 1000);
		m.put("supportedQueryFormats", "JSON");
		return m;
	}

	private static Geo.Shape shapeParam(String value) throws IOException {
		if (value == null || value.trim().isEmpty())
			return null;
		value = value.trim();
		return Geo.fromJson(value.startsWith("{") ? StubServer.JSON.readValue(value, LinkedHashMap.class) : value);
	}

	private static Map<String, Object> feature(Map<String, Object> attributes, Geo.Shape shape) {
		Map<String, Object> f = map("attributes", attributes);
		if (shape != null)
			f.put("geometry", shape.toJson());
		return f;
	}

	private static Map<String, Object> featureSet(String displayField, String geometryType, List<Object> fields,
			List<Object> features) {
		Map<String, Object> fs = map("displayFieldName", displayField);
		fs.put("geometryType", geometryType);
		fs.put("spatialReference", SR);
		if (fields != null)
			fs.put("fields", fields);
		fs.put("features", features);
		return fs;
	}

	/** Features matching where, geometry (intersects) and objectIds, with outFields. */
	private Reply query(Layer l, Map<String, String> p) throws IOException {
		Set<String> out = new LinkedHashSet<String>();
		for (String f : p.getOrDefault("outFields", "*").split(","))
			if (!f.trim().isEmpty())
				out.add(f.trim());
		boolean all = out.isEmpty() || out.contains("*");
		// Unlike the GIS server, this code reads no spatialRel, geometryType, inSR or outSR: every
		// geometry filter acts as intersects, keeping a feature when Geo.distance is 0, and
		// coordinates are read and returned as stored in wkid 4490.
		Geo.Shape filter = shapeParam(p.get("geometry"));
		Set<String> ids = p.containsKey("objectIds") && !p.get("objectIds").isEmpty()
				? new LinkedHashSet<String>(Arrays.asList(p.get("objectIds").split("\\s*,\\s*"))) : null;
		boolean geometry = !"false".equalsIgnoreCase(p.get("returnGeometry"));
		List<Object> features = new ArrayList<Object>();
		for (int i = 0; i < l.attributes.size(); i++) {
			Map<String, Object> attr = l.attributes.get(i);
			if (!Where.matches(p.get("where"), attr, l.fieldNames())
					|| (filter != null && Geo.distance(filter, l.shapes.get(i)) > 0)
					|| (ids != null && !ids.contains(String.valueOf(attr.get("OBJECTID")))))
				continue;
			Map<String, Object> a = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Object> e : attr.entrySet())
				if (all || out.contains(e.getKey()))
					a.put(e.getKey(), e.getValue());
			features.add(feature(a, geometry ? l.shapes.get(i) : null));
		}
		if ("true".equalsIgnoreCase(p.get("returnCountOnly")))
			return json(map("count", features.size()));
		List<Object> fields = new ArrayList<Object>();
		for (Object f : fieldsJson(l))
			if (all || out.contains(((Map<?, ?>) f).get("name")))
				fields.add(f);
		Map<String, Object> fs = featureSet(l.displayField, l.geometryType, fields, features);
		fs.put("objectIdFieldName", "OBJECTID");
		return json(fs);
	}

	/** Features of the asked layers within tolerance pixels (at the map's scale) of the geometry. */
	private Reply identify(Map<String, String> p) throws IOException {
		Geo.Shape at = shapeParam(p.get("geometry"));
		if (at == null)
			return error("Missing geometry");
		// The GIS server requires mapExtent and imageDisplay; here either may be missing, and then
		// the tolerance stays 0, so only features that the geometry touches are found.
		double tolerance = 0;
		Geo.Shape extent = shapeParam(p.get("mapExtent"));
		String[] display = p.getOrDefault("imageDisplay", "").split(",");
		if (extent != null && display.length >= 2 && Geo.d(display[0]) > 0) {
			double[] e = extent.extent();
			tolerance = Geo.d(p.getOrDefault("tolerance", "0")) * (e[2] - e[0]) / Geo.d(display[0]);
		}
		String spec = p.getOrDefault("layers", "all");
		String mode = spec.split(":")[0];
		List<Layer> asked = new ArrayList<Layer>();
		if (spec.contains(":")) {
			for (String id : spec.substring(spec.indexOf(':') + 1).split(","))
				asked.add(layers.get(Integer.parseInt(id.trim())));
		} else {
			asked.addAll(layers);
		}
		boolean geometry = !"false".equalsIgnoreCase(p.get("returnGeometry"));
		List<Object> results = new ArrayList<Object>();
		for (Layer l : asked) {
			int before = results.size();
			for (int i = 0; i < l.attributes.size(); i++) {
				if (Geo.distance(at, l.shapes.get(i)) > tolerance)
					continue;
				Map<String, Object> attr = new LinkedHashMap<String, Object>();
				for (Map.Entry<String, Object> e : l.attributes.get(i).entrySet())
					attr.put(e.getKey(), e.getValue() == null ? "Null" : String.valueOf(e.getValue()));
				Map<String, Object> r = map("layerId", l.id);
				r.put("layerName", l.name);
				r.put("displayFieldName", l.displayField);
				r.put("value", attr.get(l.displayField));
				r.put("attributes", attr);
				r.put("geometryType", l.geometryType);
				if (geometry) {
					Map<String, Object> g = l.shapes.get(i).toJson();
					g.put("spatialReference", SR);
					r.put("geometry", g);
				}
				results.add(r);
			}
			if (mode.equals("top") && results.size() > before)
				break;
		}
		return json(map("results", results));
	}

	/** The dynamic layer's image: a PNG of the asked size in the layer's colour, or its JSON. */
	private Reply export(Map<String, String> p) {
		// The GIS server draws the layers into the image; here it is one flat rectangle in
		// EXPORT_COLOUR that no bbox, layers or dpi value changes, and the JSON form points its
		// href at the directories path, which serves the same flat PNG.
		String[] size = p.getOrDefault("size", "400,400").split(",");
		int w = (int) Geo.d(size[0]), h = (int) Geo.d(size[1]);
		if (!"json".equals(p.get("f")))
			return StubServer.png(w, h, EXPORT_COLOUR);
		String[] bbox = p.getOrDefault("bbox", EXTENT[0] + "," + EXTENT[1] + "," + EXTENT[2] + "," + EXTENT[3]).split(",");
		Map<String, Object> m = map("href", "http://gis.example:24741/arcgis/rest/directories/arcgisoutput/export.png?w=" + w + "&h=" + h);
		m.put("width", w);
		m.put("height", h);
		m.put("extent", envelope(new double[] { Geo.d(bbox[0]), Geo.d(bbox[1]), Geo.d(bbox[2]), Geo.d(bbox[3]) }));
		m.put("scale", 0);
		return json(m);
	}

	private Reply naServer(List<String> rest, Map<String, String> p) throws IOException {
		if (rest.isEmpty()) {
			Map<String, Object> m = map("routeLayers", List.of("Route"));
			m.put("serviceAreaLayers", List.of());
			m.put("closestFacilityLayers", List.of("Closest Facility"));
			return json(m);
		}
		boolean route = rest.get(0).equals("Route");
		if (!route && !rest.get(0).equals("Closest Facility"))
			return error("Unknown network layer " + rest.get(0));
		if (rest.size() == 1)
			return json(naLayer(route));
		if (route && rest.get(1).equals("solve"))
			return solveRoute(p);
		if (!route && rest.get(1).equals("solveClosestFacility"))
			return solveClosestFacility(p);
		return error("Unknown operation " + rest);
	}

	private static Map<String, Object> costAttribute(String name, String units) {
		Map<String, Object> m = map("name", name);
		m.put("dataType", "esriNADTDouble");
		m.put("units", units);
		m.put("usageType", "esriNAUTCost");
		m.put("parameterNames", List.of());
		return m;
	}

	/** Description of a network layer: walking network, impedance Length in kilometres. */
	private static Map<String, Object> naLayer(boolean route) {
		Map<String, Object> m = map("layerName", route ? "Route" : "Closest Facility");
		m.put("layerType", route ? "esriNAServerRouteLayer" : "esriNAServerClosestFacilityLayer");
		m.put("impedance", "Length");
		m.put("accumulateAttributeNames", List.of("Length", "Minutes"));
		m.put("restrictions", List.of());
		m.put("restrictUTurns", "esriNFSBAllowBacktrack");
		m.put("useHierarchy", false);
		m.put("outputLineType", "esriNAOutputLineTrueShape");
		m.put("ignoreInvalidLocations", true);
		m.put("directionsLanguage", "zh-CN");
		m.put("directionsLengthUnits", "esriNAUKilometers");
		m.put("directionsTimeAttribute", "Minutes");
		m.put("directionsStyleName", "NA Desktop");
		m.put("attributeParameterValues", List.of());
		if (route) {
			m.put("findBestSequence", false);
			m.put("preserveFirstStop", true);
			m.put("preserveLastStop", true);
			m.put("useTimeWindows", false);
		} else {
			m.put("defaultTargetFacilityCount", 1);
			m.put("travelDirection", "esriNATravelDirectionToFacility");
		}
		Map<String, Object> nd = map("name", "NHDS_ND");
		nd.put("networkAttributes", List.of(costAttribute("Length", "esriNAUKilometers"), costAttribute("Minutes", "esriNAUMinutes")));
		m.put("networkDataset", nd);
		m.put("supportedTravelModes", List.of());
		m.put("hasZ", false);
		return m;
	}

	/** Stops, incidents or facilities: features JSON ({features:[..]} or [..]) or "x,y;x,y". */
	@SuppressWarnings("unchecked")
	private static List<Object[]> locations(String value, String what) throws IOException {
		List<Object[]> out = new ArrayList<Object[]>();
		if (value == null || value.trim().isEmpty())
			return out;
		value = value.trim();
		if (!value.startsWith("{") && !value.startsWith("[")) {
			for (String xy : value.split(";"))
				out.add(new Object[] { Geo.fromJson(xy).first(), what + " " + (out.size() + 1) });
			return out;
		}
		Object json = StubServer.JSON.readValue(value, Object.class);
		List<Object> features = json instanceof List ? (List<Object>) json : (List<Object>) ((Map<String, Object>) json).get("features");
		for (Object f : features) {
			Map<String, Object> feature = (Map<String, Object>) f;
			Map<String, Object> attr = feature.get("attributes") == null ? Map.of() : (Map<String, Object>) feature.get("attributes");
			Object name = attr.containsKey("Name") ? attr.get("Name") : attr.get("name");
			out.add(new Object[] { Geo.fromJson(feature.get("geometry")).first(),
					name == null ? what + " " + (out.size() + 1) : String.valueOf(name) });
		}
		return out;
	}

	/** A solved route feature with its totals (kilometres, minutes on foot) and true shape. */
	private static Map<String, Object> routeFeature(int objectId, String name, List<double[]> path, Map<String, Object> extra) {
		double km = Geo.km(path);
		double shape = 0;
		for (int i = 1; i < path.size(); i++)
			shape += Math.hypot(path.get(i)[0] - path.get(i - 1)[0], path.get(i)[1] - path.get(i - 1)[1]);
		Map<String, Object> a = map("ObjectID", objectId);
		a.put("Name", name);
		a.putAll(extra);
		a.put("Total_Length", km);
		a.put("Total_Kilometers", km);
		a.put("Total_Miles", km / 1.609344);
		a.put("Total_Minutes", km / FOOT_KMH * 60);
		a.put("Shape_Length", shape);
		return feature(a, Geo.Shape.line(path));
	}

	private static Map<String, Object> pointSet(List<Object[]> locations) {
		List<Object> features = new ArrayList<Object>();
		for (Object[] loc : locations) {
			Map<String, Object> a = map("ObjectID", features.size() + 1);
			a.put("Name", loc[1]);
			double[] xy = (double[]) loc[0];
			features.add(feature(a, Geo.Shape.point(xy[0], xy[1])));
		}
		return featureSet("Name", "esriGeometryPoint", null, features);
	}

	/** Shortest walking route through the stops in their order. */
	@SuppressWarnings("unchecked")
	private Reply solveRoute(Map<String, String> p) throws IOException {
		// Unlike the GIS server, this code reads no findBestSequence, barriers or other solve
		// options: the stops are always visited in the order given.
		List<Object[]> stops = locations(p.get("stops"), "Location");
		if (stops.size() < 2)
			return error("Need at least 2 valid stops.");
		List<Network.Leg> legs = new ArrayList<Network.Leg>();
		for (int i = 1; i < stops.size(); i++)
			legs.addAll(network.route((double[]) stops.get(i - 1)[0], (double[]) stops.get(i)[0], Network.FOOT));
		Map<String, Object> extra = map("FirstStopID", 1);
		extra.put("LastStopID", stops.size());
		extra.put("StopCount", stops.size());
		String name = stops.get(0)[1] + " - " + stops.get(stops.size() - 1)[1];
		Map<String, Object> route = routeFeature(1, name, Network.vertices(legs), extra);
		Map<String, Object> m = map("messages", List.of());
		if (!"false".equalsIgnoreCase(p.get("returnRoutes")))
			m.put("routes", featureSet("Name", "esriGeometryPolyline", null, List.of(route)));
		if ("true".equalsIgnoreCase(p.get("returnStops")))
			m.put("stops", pointSet(stops));
		if ("true".equalsIgnoreCase(p.get("returnDirections"))) {
			Map<String, Object> attr = (Map<String, Object>) route.get("attributes");
			Map<String, Object> summary = map("totalLength", attr.get("Total_Length"));
			summary.put("totalTime", attr.get("Total_Minutes"));
			summary.put("totalDriveTime", 0.0);
			Map<String, Object> d = map("routeId", 1);
			d.put("routeName", name);
			d.put("summary", summary);
			// The GIS server lists one feature per maneuver here; this code sends none, only the
			// summary.
			d.put("features", List.of());
			m.put("directions", List.of(d));
		}
		return json(m);
	}

	/** For each incident, the nearest facilities by walking distance and the routes to them. */
	private Reply solveClosestFacility(Map<String, String> p) throws IOException {
		List<Object[]> incidents = locations(p.get("incidents"), "Location");
		List<Object[]> facilities = locations(p.get("facilities"), "Facility");
		if (incidents.isEmpty() || facilities.isEmpty())
			return error("Need at least 1 valid incident and 1 valid facility.");
		// Only the facility count and the travel direction are read; a cutoff such as
		// defaultCutoff, which the GIS server honours, has no effect, so every facility is ranked
		// whatever its distance.
		int count = Integer.parseInt(p.getOrDefault("defaultTargetFacilityCount", "1"));
		boolean fromFacility = p.getOrDefault("travelDirection", "").contains("From");
		List<Object> routes = new ArrayList<Object>();
		for (int i = 0; i < incidents.size(); i++) {
			List<Object[]> ranked = new ArrayList<Object[]>();
			for (int j = 0; j < facilities.size(); j++) {
				List<double[]> path = Network.vertices(
						network.route((double[]) incidents.get(i)[0], (double[]) facilities.get(j)[0], Network.FOOT));
				ranked.add(new Object[] { j, path, Geo.km(path) });
			}
			ranked.sort((a, b) -> Double.compare((Double) a[2], (Double) b[2]));
			for (int r = 0; r < Math.min(count, ranked.size()); r++) {
				int j = (Integer) ranked.get(r)[0];
				@SuppressWarnings("unchecked")
				List<double[]> path = (List<double[]>) ranked.get(r)[1];
				String inc = (String) incidents.get(i)[1], fac = (String) facilities.get(j)[1];
				if (fromFacility)
					java.util.Collections.reverse(path);
				Map<String, Object> extra = map("FacilityID", j + 1);
				extra.put("FacilityRank", r + 1);
				extra.put("IncidentID", i + 1);
				extra.put("IncidentCurbApproach", 0);
				extra.put("FacilityCurbApproach", 0);
				routes.add(routeFeature(routes.size() + 1, fromFacility ? fac + " - " + inc : inc + " - " + fac, path, extra));
			}
		}
		Map<String, Object> m = map("messages", List.of());
		if (!"false".equalsIgnoreCase(p.get("returnCFRoutes")))
			m.put("routes", featureSet("Name", "esriGeometryPolyline", null, routes));
		if ("true".equalsIgnoreCase(p.get("returnFacilities")))
			m.put("facilities", pointSet(facilities));
		if ("true".equalsIgnoreCase(p.get("returnIncidents")))
			m.put("incidents", pointSet(incidents));
		return json(m);
	}
}
