package shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.core.geometry.Geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native feature layer, over the graphics store of its graphics layer: the local
 * query (the features among the given object ids whose geometry meets the given shape), the
 * selection symbol and the adding of a selected feature.
 */
@Implements(value = ArcGISFeatureLayer.class, isInAndroidSdk = false)
public class ShadowArcGISFeatureLayer extends ShadowGraphicsLayer {

	/** The uids of the graphics that match, with their object ids, in uid order. */
	private static List<int[]> query(long handle, int[] oids, byte[] shape, String objectIdField) {
		Geometry area = shape == null ? null : ShadowGeometryEngineCore.read(shape);
		List<int[]> found = new ArrayList<int[]>();
		Map<Integer, StoredGraphic> store = store(handle);
		synchronized (store) {
			for (Map.Entry<Integer, StoredGraphic> e : store.entrySet()) {
				StoredGraphic g = e.getValue();
				int oid = objectId(g, objectIdField);
				if (oids != null && oids.length > 0 && !Arrays.stream(oids).anyMatch(id -> id == oid))
					continue;
				if (area != null && (g.geometry == null
						|| PlanarBuffer.distance(area, ShadowGeometryEngineCore.read(g.geometry)) != 0))
					continue;
				found.add(new int[] { e.getKey(), oid });
			}
		}
		return found;
	}

	@Implementation
	protected int[] nativeQueryFeaturesGID(long handle, int[] oids, byte[] shape, String featureIdFieldName) {
		return query(handle, oids, shape, featureIdFieldName).stream().mapToInt(m -> m[0]).toArray();
	}

	@Implementation
	protected int[] nativeQueryOIDs(long handle, int[] oids, byte[] shape, String featureIdFieldName) {
		return query(handle, oids, shape, featureIdFieldName).stream().mapToInt(m -> m[1]).toArray();
	}

	@Implementation
	protected int nativeAddSelectedGraphic(long handle, byte[] esriShape, String attributes) {
		int uid = add(handle, null, esriShape, null, attributes, 0);
		find(handle, uid).selected = true;
		return uid;
	}

	@Implementation
	protected String nativeGetSelectionSymbol(long handle) {
		return NativeObjects.get(handle, "selectionSymbol", null);
	}

	@Implementation
	protected void nativeSetSelectionSymbol(long handle, String json) {
		NativeObjects.put(handle, "selectionSymbol", json);
	}
}
