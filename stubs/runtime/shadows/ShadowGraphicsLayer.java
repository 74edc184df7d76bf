/*
 * Each layer's graphics live in a TreeMap kept in NativeObjects under the handle, with the last
 * uid stored beside it. add() bumps that counter while holding the map's lock, so concurrent adds
 * get distinct uids. ShadowArcGISFeatureLayer builds on store(), add(), find() and objectId().
 * Updates change a graphic in place through find() and do nothing for an unknown uid. Nothing is
 * drawn, unlike the runtime, which renders graphics on the map, and visibility is read only by the
 * hit test.
 */
package shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.esri.core.internal.util.EsriJsonUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the native graphics layer: its store of graphics by uid (geometry as shape bytes,
 * symbol and attributes as JSON, draw order, visibility, selection), renderer and selection
 * colour. Uids start at 1 per layer and are not reused. It finds the graphics under a screen point
 * of the layer's map and reads object ids from the stored attributes.
 */
@Implements(value = GraphicsLayer.class, isInAndroidSdk = false)
public class ShadowGraphicsLayer extends ShadowLayer {

	/** One graphic of the store. */
	static final class StoredGraphic {
		byte[] geometry;
		String symbol, attributes, infoTemplate;
		int drawOrder;
		boolean visible = true, selected = false;
	}

	/** The graphics of a layer by uid, in uid order. */
	static Map<Integer, StoredGraphic> store(long handle) {
		return NativeObjects.part(handle, "graphics", TreeMap::new);
	}

	static int add(long handle, String symbol, byte[] geometry, String infoTemplate, String attributes,
			int drawOrder) {
		Map<Integer, StoredGraphic> store = store(handle);
		synchronized (store) {
			int uid = NativeObjects.get(handle, "lastUid", 0) + 1;
			NativeObjects.put(handle, "lastUid", uid);
			StoredGraphic g = new StoredGraphic();
			g.geometry = geometry;
			g.symbol = symbol;
			g.infoTemplate = infoTemplate;
			g.attributes = attributes;
			g.drawOrder = drawOrder;
			store.put(uid, g);
			return uid;
		}
	}

	static StoredGraphic find(long handle, int uid) {
		Map<Integer, StoredGraphic> store = store(handle);
		synchronized (store) {
			return store.get(uid);
		}
	}

	/** The text of a zero-terminated buffer, or null. */
	private static String text(ByteBuffer buffer) {
		if (buffer == null)
			return null;
		ByteBuffer b = buffer.duplicate();
		b.rewind();
		byte[] bytes = new byte[b.remaining()];
		b.get(bytes);
		int end = 0;
		while (end < bytes.length && bytes[end] != 0)
			end++;
		return new String(bytes, 0, end, StandardCharsets.UTF_8);
	}

	/** The value of the object id field in a graphic's attributes, or -1. */
	static int objectId(StoredGraphic g, String field) {
		Map<String, Object> attributes = g == null || field == null ? null : EsriJsonUtils.readTypedMap(g.attributes);
		Object value = attributes == null ? null : attributes.get(field);
		return value instanceof Number ? ((Number) value).intValue() : -1;
	}

	@Implementation
	protected long nativeCreateLayer(int renderingMode, int rotationMode) {
		return NativeObjects.create();
	}

	@Implementation
	protected void nativeInitialize(long handle, String wkt, int wkid, double xMin, double yMin, double xMax,
			double yMax) {
		setFullExtent(handle, xMin, yMin, xMax, yMax);
	}

	@Implementation
	protected int nativeAddGraphic(long handle, String symbol, byte[] geometry, String infoTemplate,
			String attributes, int drawOrder) {
		return add(handle, symbol, geometry, infoTemplate, attributes, drawOrder);
	}

	@Implementation
	protected int[] nativeAddGraphics(long handle, ByteBuffer[] symbols, byte[][] geometries,
			ByteBuffer[] infoTemplates, ByteBuffer[] attributes, int[] drawOrders) {
		List<Integer> uids = new ArrayList<Integer>();
		for (int i = 0; i < geometries.length; i++) {
			// trailing slots are empty when the input held nulls
			if (geometries[i] == null && symbols[i] == null && attributes[i] == null)
				continue;
			uids.add(add(handle, text(symbols[i]), geometries[i], text(infoTemplates[i]), text(attributes[i]),
					drawOrders[i]));
		}
		return uids.stream().mapToInt(Integer::intValue).toArray();
	}

	@Implementation
	protected byte[] nativeGetGeometry(long handle, int uid) {
		StoredGraphic g = find(handle, uid);
		return g == null || g.geometry == null ? null : g.geometry.clone();
	}

	@Implementation
	protected String nativeGetAttributes(long handle, int uid) {
		StoredGraphic g = find(handle, uid);
		return g == null ? null : g.attributes;
	}

	@Implementation
	protected String nativeGetSymbol(long handle, int uid) {
		StoredGraphic g = find(handle, uid);
		return g == null ? null : g.symbol;
	}

	@Implementation
	protected String nativeGetInfoTemplate(long handle, int uid) {
		StoredGraphic g = find(handle, uid);
		return g == null ? null : g.infoTemplate;
	}

	@Implementation
	protected int nativeGetDrawOrder(long handle, int uid) {
		StoredGraphic g = find(handle, uid);
		return g == null ? 0 : g.drawOrder;
	}

	@Implementation
	protected int[] nativeGetGraphics(long handle) {
		Map<Integer, StoredGraphic> store = store(handle);
		synchronized (store) {
			return store.keySet().stream().mapToInt(Integer::intValue).toArray();
		}
	}

	@Implementation
	protected int[] nativeGetGraphicOIDs(long handle, String objectIdField) {
		Map<Integer, StoredGraphic> store = store(handle);
		synchronized (store) {
			return store.values().stream().mapToInt(g -> objectId(g, objectIdField)).toArray();
		}
	}

	@Implementation
	protected int nativeGetObjectID(long handle, int uid, String objectIdField) {
		return objectId(find(handle, uid), objectIdField);
	}

	/**
	 * The visible graphics within tolerance pixels of a screen point of the layer's map (a polygon
	 * also when the point is inside it), the top of the draw order first, at most maxCount of them
	 * when it is positive; null off a loaded map.
	 */
	@Implementation
	protected int[] nativeGetGraphicsAt(long handle, double x, double y, int tolerance, int maxCount) {
		MapView map = mapView(realLayer);
		Point at = map == null ? null : map.toMapPoint((float) x, (float) y);
		if (at == null)
			return null;
		double reach = tolerance * map.getResolution();
		List<Map.Entry<Integer, StoredGraphic>> hits = new ArrayList<Map.Entry<Integer, StoredGraphic>>();
		Map<Integer, StoredGraphic> store = store(handle);
		synchronized (store) {
			for (Map.Entry<Integer, StoredGraphic> e : store.entrySet()) {
				StoredGraphic g = e.getValue();
				if (g.visible && g.geometry != null
						&& PlanarBuffer.distance(at, ShadowGeometryEngineCore.read(g.geometry)) <= reach)
					hits.add(e);
			}
		}
		// later graphics are drawn over earlier ones of the same draw order
		hits.sort(Comparator.comparingInt((Map.Entry<Integer, StoredGraphic> e) -> e.getValue().drawOrder)
				.thenComparing(Map.Entry::getKey).reversed());
		return hits.stream().limit(maxCount > 0 ? maxCount : hits.size()).mapToInt(Map.Entry::getKey).toArray();
	}

	@Implementation
	protected int nativeGetNumberOfGraphics(long handle) {
		Map<Integer, StoredGraphic> store = store(handle);
		synchronized (store) {
			return store.size();
		}
	}

	@Implementation
	protected void nativeRemoveGraphicById(long handle, int uid) {
		Map<Integer, StoredGraphic> store = store(handle);
		synchronized (store) {
			store.remove(uid);
		}
	}

	@Implementation
	protected void nativeRemoveGraphicsById(long handle, int[] uids) {
		for (int uid : uids)
			nativeRemoveGraphicById(handle, uid);
	}

	@Implementation
	protected void nativeRemoveAll(long handle) {
		Map<Integer, StoredGraphic> store = store(handle);
		synchronized (store) {
			store.clear();
		}
	}

	@Implementation
	protected void nativeUpdateGraphic(long handle, int uid, String symbol, byte[] geometry, String infoTemplate,
			String attributes, int drawOrder) {
		StoredGraphic g = find(handle, uid);
		if (g != null) {
			g.symbol = symbol;
			g.geometry = geometry;
			g.infoTemplate = infoTemplate;
			g.attributes = attributes;
			g.drawOrder = drawOrder;
		}
	}

	@Implementation
	protected void nativeUpdateGraphics(long handle, int[] uids, ByteBuffer[] symbols, byte[][] geometries,
			ByteBuffer[] infoTemplates, ByteBuffer[] attributes, int[] drawOrders) {
		for (int i = 0; i < uids.length; i++)
			nativeUpdateGraphic(handle, uids[i], text(symbols[i]), geometries[i], text(infoTemplates[i]),
					text(attributes[i]), drawOrders[i]);
	}

	@Implementation
	protected void nativeUpdateGraphicAttributes(long handle, int uid, String attributes) {
		StoredGraphic g = find(handle, uid);
		if (g != null)
			g.attributes = attributes;
	}

	@Implementation
	protected void nativeUpdateGraphicGeometry(long handle, int uid, byte[] geometry) {
		StoredGraphic g = find(handle, uid);
		if (g != null)
			g.geometry = geometry;
	}

	@Implementation
	protected void nativeUpdateGraphicInfoTemplate(long handle, int uid, String template) {
		StoredGraphic g = find(handle, uid);
		if (g != null)
			g.infoTemplate = template;
	}

	@Implementation
	protected void nativeUpdateGraphicSymbol(long handle, int uid, String symbol) {
		StoredGraphic g = find(handle, uid);
		if (g != null)
			g.symbol = symbol;
	}

	@Implementation
	protected void nativeUpdateGraphicsDrawOrder(long handle, int[] uids, int[] drawOrders) {
		for (int i = 0; i < uids.length; i++) {
			StoredGraphic g = find(handle, uids[i]);
			if (g != null)
				g.drawOrder = drawOrders[i];
		}
	}

	/** Moves a point graphic: its shape is the type (1) then x and y, little-endian. */
	@Implementation
	protected void nativeMoveGraphic(long handle, int uid, double x, double y) {
		StoredGraphic g = find(handle, uid);
		if (g != null && g.geometry != null && g.geometry.length >= 20) {
			ByteBuffer shape = ByteBuffer.wrap(g.geometry).order(ByteOrder.LITTLE_ENDIAN);
			if (shape.getInt(0) == 1) {
				shape.putDouble(4, x);
				shape.putDouble(12, y);
			}
		}
	}

	@Implementation
	protected void nativeSetGraphicVisible(long handle, int uid, boolean visible) {
		StoredGraphic g = find(handle, uid);
		if (g != null)
			g.visible = visible;
	}

	@Implementation
	protected boolean nativeSetRenderer(long handle, String renderer) {
		NativeObjects.put(handle, "renderer", renderer);
		return true;
	}

	@Implementation
	protected byte[] nativeGetRenderer(long handle) {
		String renderer = NativeObjects.get(handle, "renderer", null);
		return renderer == null ? null : renderer.getBytes(StandardCharsets.UTF_8);
	}

	@Implementation
	protected int[] nativeGetSelectionIDs(long handle) {
		Map<Integer, StoredGraphic> store = store(handle);
		synchronized (store) {
			return store.entrySet().stream().filter(e -> e.getValue().selected).mapToInt(e -> e.getKey())
					.toArray();
		}
	}

	@Implementation
	protected boolean nativeSetSelectionIDs(long handle, int[] uids, boolean selected) {
		boolean any = false;
		for (int uid : uids) {
			StoredGraphic g = find(handle, uid);
			if (g != null) {
				g.selected = selected;
				any = true;
			}
		}
		return any;
	}

	@Implementation
	protected boolean nativeRemoveAllSelection(long handle) {
		Map<Integer, StoredGraphic> store = store(handle);
		synchronized (store) {
			store.values().forEach(g -> g.selected = false);
		}
		return true;
	}

	@Implementation
	protected boolean nativeUnselectGraphic(long handle, int uid) {
		return nativeSetSelectionIDs(handle, new int[] { uid }, false);
	}

	@Implementation
	protected boolean nativeIsGraphicSelected(long handle, int uid) {
		StoredGraphic g = find(handle, uid);
		return g != null && g.selected;
	}

	@Implementation
	protected void nativeSetSelectionColor(long handle, int color) {
		NativeObjects.put(handle, "selectionColor", color);
	}

	@Implementation
	protected int nativeGetSelectionColor(long handle) {
		return NativeObjects.get(handle, "selectionColor", 0xff00ffff);
	}
}
