/*
 * In place of the ArcGIS runtime's native KML support, these methods build the node tree and
 * answer hit tests and time queries from Java state kept under the layer handle, and the highlight
 * and selection sets are only stored.
 */
package shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.esri.android.map.MapView;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.map.KmlLayerInternal;
import com.esri.core.map.ogc.kml.KmlNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the native KML layer behind KmlLayerInternal: reads a KML (or KMZ) document from
 * its path or URL through the JDK's URL connection and parses it with the JDK's XML parser into
 * KmlNodes (documents, folders, placemarks with their point, line and polygon coordinates in
 * WGS 84), answers hit tests by screen distance to the placemarks shown on the layer's map view,
 * keeps selection, highlight and time interval, and answers the time natives from the
 * placemarks' TimeStamp and TimeSpan. It draws nothing: drawing is the renderer's, not rebuilt.
 */
@Implements(value = KmlLayerInternal.class, isInAndroidSdk = false)
public class ShadowKmlLayerInternal {
	private static final int WGS84 = 4326;

	/** A placemark with its geometry parts (x, y pairs) and time bounds, -1 where open. */
	static final class Placemark extends KmlNode {
		final List<double[]> points = new ArrayList<double[]>(), lines = new ArrayList<double[]>(),
				rings = new ArrayList<double[]>();
		long begin = -1, end = -1;

		Placemark(String name, boolean visible) {
			super(name, visible, Collections.<KmlNode>emptyList());
		}

		boolean timed() {
			return begin >= 0 || end >= 0;
		}

		List<double[]> parts() {
			List<double[]> parts = new ArrayList<double[]>(points);
			parts.addAll(lines);
			parts.addAll(rings);
			return parts;
		}
	}

	@Implementation
	protected static long nativeCreate() {
		return NativeObjects.create();
	}

	@Implementation
	protected static boolean nativeLoad(long handle, KmlLayerInternal callbacks, String path, String user,
			String password, String token) {
		List<KmlNode> roots = new ArrayList<KmlNode>();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
			factory.setNamespaceAware(true);
			Element kml = factory.newDocumentBuilder().parse(open(path, user, password, token)).getDocumentElement();
			if (!"kml".equals(kml.getLocalName()))
				return false;
			for (Element child : features(kml))
				roots.add(node(child));
		} catch (Exception e) {
			return false;
		}
		NativeObjects.put(handle, "roots", roots);
		NativeObjects.put(handle, "callbacks", callbacks);
		double[] extent = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for (Placemark p : placemarks(roots, false, new ArrayList<Placemark>()))
			for (double[] part : p.parts())
				for (int i = 0; i < part.length; i += 2) {
					extent[0] = Math.min(extent[0], part[i]);
					extent[1] = Math.min(extent[1], part[i + 1]);
					extent[2] = Math.max(extent[2], part[i]);
					extent[3] = Math.max(extent[3], part[i + 1]);
				}
		if (extent[0] <= extent[2])
			ShadowLayer.setFullExtent(handle, extent[0], extent[1], extent[2], extent[3]);
		ReflectionHelpers.callInstanceMethod(callbacks, "onSpatialReferenceStatus",
				ClassParameter.from(int.class, WGS84), ClassParameter.from(Object.class, null));
		return true;
	}

	/** The document's bytes, from the zipped .kml entry for a KMZ archive. */
	private static InputStream open(String path, String user, String password, String token) throws Exception {
		boolean remote = path.toLowerCase(Locale.ENGLISH).startsWith("http");
		if (remote && token != null)
			path += (path.contains("?") ? "&" : "?") + "token=" + URLEncoder.encode(token, "UTF-8");
		URLConnection connection = (remote ? new URL(path) : new File(path).toURI().toURL()).openConnection();
		if (connection instanceof HttpURLConnection && user != null)
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
					.encodeToString((user + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8)));
		byte[] bytes;
		try (InputStream in = connection.getInputStream()) {
			bytes = in.readAllBytes();
		}
		if (bytes.length < 2 || bytes[0] != 'P' || bytes[1] != 'K')
			return new ByteArrayInputStream(bytes);
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes));
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
			if (entry.getName().toLowerCase(Locale.ENGLISH).endsWith(".kml"))
				return zip;
		throw new IllegalArgumentException("no KML document in " + path);
	}

	/** The documents, folders and placemarks directly under an element. */
	private static List<Element> features(Element parent) {
		List<Element> features = new ArrayList<Element>();
		for (Element child : children(parent, null))
			if (child.getLocalName().matches("Document|Folder|Placemark"))
				features.add(child);
		return features;
	}

	private static KmlNode node(Element element) throws Exception {
		String name = text(element, "name");
		boolean visible = !"0".equals(text(element, "visibility")) && !"false".equals(text(element, "visibility"));
		if (!"Placemark".equals(element.getLocalName())) {
			List<KmlNode> children = new ArrayList<KmlNode>();
			for (Element child : features(element))
				children.add(node(child));
			return new KmlNode(name, visible, children);
		}
		Placemark placemark = new Placemark(name, visible);
		NodeList coordinates = element.getElementsByTagNameNS("*", "coordinates");
		for (int i = 0; i < coordinates.getLength(); i++) {
			String kind = coordinates.item(i).getParentNode().getLocalName();
			String[] tuples = coordinates.item(i).getTextContent().trim().split("\\s+");
			double[] part = new double[tuples.length * 2];
			for (int j = 0; j < tuples.length; j++) {
				String[] values = tuples[j].split(",");
				part[2 * j] = Double.parseDouble(values[0]);
				part[2 * j + 1] = Double.parseDouble(values[1]);
			}
			("Point".equals(kind) ? placemark.points : "LinearRing".equals(kind) ? placemark.rings : placemark.lines)
					.add(part);
		}
		for (Element time : children(element, "TimeStamp|TimeSpan")) {
			String begin = text(time, "TimeStamp".equals(time.getLocalName()) ? "when" : "begin");
			String end = text(time, "TimeStamp".equals(time.getLocalName()) ? "when" : "end");
			placemark.begin = begin == null ? -1 : millis(begin);
			placemark.end = end == null ? -1 : millis(end);
		}
		return placemark;
	}

	/** An xsd:dateTime, date, gYearMonth or gYear in epoch milliseconds. */
	private static long millis(String time) throws Exception {
		return DatatypeFactory.newInstance().newXMLGregorianCalendar(time.trim()).toGregorianCalendar()
				.getTimeInMillis();
	}

	/** The child elements whose local name matches, all with a null pattern. */
	private static List<Element> children(Element parent, String pattern) {
		List<Element> children = new ArrayList<Element>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
			if (child instanceof Element && (pattern == null || child.getLocalName().matches(pattern)))
				children.add((Element) child);
		return children;
	}

	private static String text(Element parent, String name) {
		List<Element> found = children(parent, name);
		return found.isEmpty() ? null : found.get(0).getTextContent().trim();
	}

	/** The placemarks under the nodes, only those shown (visible, in the time interval) if asked. */
	private static List<Placemark> placemarks(List<KmlNode> nodes, boolean shown, List<Placemark> found) {
		for (KmlNode node : nodes) {
			if (shown && !node.isVisible())
				continue;
			if (node instanceof Placemark)
				found.add((Placemark) node);
			placemarks(node.getChildren(), shown, found);
		}
		return found;
	}

	private static List<KmlNode> roots(long handle) {
		return NativeObjects.get(handle, "roots", Collections.<KmlNode>emptyList());
	}

	@Implementation
	protected static int nativeGetRootCount(long handle) {
		return roots(handle).size();
	}

	@Implementation
	protected static KmlNode nativeGetRoot(long handle, int index) {
		List<KmlNode> roots = roots(handle);
		return index >= 0 && index < roots.size() ? roots.get(index) : null;
	}

	/**
	 * Finds the shown placemarks within the tolerance of the screen point on the layer's map view,
	 * nearest first, and keeps them as the hits to read back.
	 */
	@Implementation
	protected static int nativeHitTest(long handle, double x, double y, int pixelTolerance, int maxNodes) {
		List<Placemark> hits = new ArrayList<Placemark>();
		List<Double> distances = new ArrayList<Double>();
		MapView map = mapView(handle);
		if (map != null) {
			SpatialReference sr = map.getSpatialReference();
			int kind = sr == null ? ShadowSpatialReference.GEOGRAPHIC : ShadowSpatialReference.kind(sr.getID(), sr.getText());
			long start = NativeObjects.get(handle, "timeStart", -1L), end = NativeObjects.get(handle, "timeEnd", -1L);
			for (Placemark p : placemarks(roots(handle), true, new ArrayList<Placemark>())) {
				if (p.timed() && ((end >= 0 && p.begin > end) || (start >= 0 && p.end >= 0 && p.end < start)))
					continue;
				double d = distance(map, kind, p, x, y);
				if (d <= pixelTolerance) {
					int at = 0;
					while (at < distances.size() && distances.get(at) <= d)
						at++;
					distances.add(at, d);
					hits.add(at, p);
				}
			}
		}
		List<Placemark> kept = new ArrayList<Placemark>(hits.subList(0, Math.min(hits.size(), Math.max(0, maxNodes))));
		NativeObjects.put(handle, "hits", kept);
		return kept.size();
	}

	/** The map view of the KmlLayer that loaded through these callbacks, if it is on one. */
	private static MapView mapView(long handle) {
		Object callbacks = NativeObjects.get(handle, "callbacks", null);
		if (callbacks == null)
			return null;
		Object forwarder = ReflectionHelpers.getField(callbacks, "spatialReferenceCallback");
		return ShadowLayer.mapView(ReflectionHelpers.getField(forwarder, "this$0"));
	}

	/** The screen distance from the point to the placemark's geometry; 0 inside a polygon. */
	private static double distance(MapView map, int kind, Placemark p, double x, double y) {
		double nearest = Double.MAX_VALUE;
		for (double[] part : p.parts()) {
			MultiPath screen = p.rings.contains(part) ? new Polygon() : new Polyline();
			for (int i = 0; i < part.length; i += 2) {
				double[] xy = { part[i], part[i + 1] };
				Point s = ShadowSpatialReference.convert(xy, ShadowSpatialReference.GEOGRAPHIC, kind)
						? map.toScreenPoint(new Point(xy[0], xy[1])) : null;
				if (s == null)
					return Double.MAX_VALUE;
				if (i == 0)
					screen.startPath(s);
				else
					screen.lineTo(s);
			}
			nearest = Math.min(nearest, PlanarBuffer.distance(new Point(x, y), screen));
		}
		return nearest;
	}

	@Implementation
	protected static KmlNode nativeGetHit(long handle, int index) {
		List<Placemark> hits = NativeObjects.get(handle, "hits", Collections.<Placemark>emptyList());
		return index >= 0 && index < hits.size() ? hits.get(index) : null;
	}

	/** Highlights the last hits, or turns their highlight off. */
	@Implementation
	protected static void nativeHighlightHits(long handle, boolean highlight) {
		List<Placemark> hits = NativeObjects.get(handle, "hits", Collections.<Placemark>emptyList());
		NativeObjects.put(handle, "highlighted", highlight ? new ArrayList<KmlNode>(hits) : new ArrayList<KmlNode>());
	}

	@Implementation
	protected static void nativeSetSelected(long handle, KmlNode node, boolean selected) {
		Set<KmlNode> chosen = NativeObjects.part(handle, "selected", HashSet::new);
		if (selected)
			chosen.add(node);
		else
			chosen.remove(node);
	}

	/** Drops every highlight, of hits and of selected nodes. */
	@Implementation
	protected static void nativeClearHighlights(long handle) {
		NativeObjects.put(handle, "highlighted", new ArrayList<KmlNode>());
		NativeObjects.put(handle, "selected", new HashSet<KmlNode>());
	}

	private static List<Placemark> timed(long handle) {
		List<Placemark> timed = new ArrayList<Placemark>();
		for (Placemark p : placemarks(roots(handle), false, new ArrayList<Placemark>()))
			if (p.timed())
				timed.add(p);
		return timed;
	}

	@Implementation
	protected static boolean nativeIsTimeAware(long handle) {
		return !timed(handle).isEmpty();
	}

	/** The earliest and latest time of the placemarks; null when none has a time. */
	@Implementation
	protected static long[] nativeGetTimeExtent(long handle) {
		List<Placemark> timed = timed(handle);
		if (timed.isEmpty())
			return null;
		long first = Long.MAX_VALUE, last = Long.MIN_VALUE;
		for (Placemark p : timed) {
			first = Math.min(first, p.begin >= 0 ? p.begin : p.end);
			last = Math.max(last, p.end >= 0 ? p.end : p.begin);
		}
		return new long[] { first, last };
	}

	@Implementation
	protected static void nativeSetTimeExtent(long handle, long start, long end) {
		NativeObjects.put(handle, "timeStart", start);
		NativeObjects.put(handle, "timeEnd", end);
	}

	@Implementation
	protected static String nativeGetTimeInfo(long handle) {
		long[] extent = nativeGetTimeExtent(handle);
		return extent == null ? null : "{\"timeExtent\":[" + extent[0] + "," + extent[1] + "]}";
	}
}
