/*
 * State sits in NativeObjects under the layer handle, and nativeInitializeFromGDB stores the
 * geodatabase handle and layer id that table() later reads for the geometry type and the
 * selection. The selection is a sorted id set that takes only ids the table holds when set, and it
 * is filtered against the rows again when read.
 */
package shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.esri.android.map.FeatureLayer;

import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for the native feature layer: bound to a table of LocalFeatureStore on init, it keeps
 * the selection (of ids the table's rows hold) and gives the table's geometry type. It draws
 * nothing, as the other layers.
 */
@Implements(value = FeatureLayer.class, isInAndroidSdk = false)
public class ShadowFeatureLayer extends ShadowLayer {

	private static LocalFeatureStore.Table table(long handle) {
		return LocalFeatureStore.table(NativeObjects.get(handle, "geodatabase", 0L), NativeObjects.get(handle, "layer", -1));
	}

	private static Set<Long> selection(long handle) {
		return NativeObjects.part(handle, "selection", TreeSet::new);
	}

	@Implementation
	protected long nativeCreateLayer() {
		return NativeObjects.create();
	}

	@Implementation
	protected boolean nativeInitializeFromGDB(long handle, long geodatabase, int layerId) {
		LocalFeatureStore.Table table = LocalFeatureStore.table(geodatabase, layerId);
		if (table == null)
			return false;
		NativeObjects.put(handle, "geodatabase", geodatabase);
		NativeObjects.put(handle, "layer", layerId);
		double[] extent = table.extent();
		if (extent != null)
			setFullExtent(handle, extent[0], extent[1], extent[2], extent[3]);
		return true;
	}

	@Implementation
	protected int nativeGetGeometryType(long handle) {
		String type = String.valueOf(table(handle).geometryType);
		return type.equals("esriGeometryPoint") ? 513 : type.equals("esriGeometryMultipoint") ? 8710
				: type.equals("esriGeometryPolyline") ? 25607 : type.equals("esriGeometryPolygon") ? 27656
						: type.equals("esriGeometryEnvelope") ? 3077 : 0;
	}

	@Implementation
	protected boolean nativeSetSelectionIDs(long handle, long[] oids, boolean append) {
		long[] existing = table(handle).existingIds(oids);
		Set<Long> selection = selection(handle);
		synchronized (selection) {
			if (!append)
				selection.clear();
			for (long id : existing)
				selection.add(id);
		}
		return existing.length > 0;
	}

	@Implementation
	protected long[] nativeGetSelectionIDs(long handle) {
		Set<Long> selection = selection(handle);
		synchronized (selection) {
			return table(handle).existingIds(selection.stream().mapToLong(Long::longValue).toArray());
		}
	}

	@Implementation
	protected boolean nativeIsFeatureSelected(long handle, long oid) {
		return java.util.Arrays.stream(nativeGetSelectionIDs(handle)).anyMatch(id -> id == oid);
	}

	@Implementation
	protected boolean nativeUnselectFeature(long handle, long oid) {
		return nativeUnselectFeatures(handle, new long[] { oid });
	}

	@Implementation
	protected boolean nativeUnselectFeatures(long handle, long[] oids) {
		Set<Long> selection = selection(handle);
		boolean removed = false;
		synchronized (selection) {
			for (long id : oids)
				removed |= selection.remove(id);
		}
		return removed;
	}

	@Implementation
	protected boolean nativeRemoveAllSelection(long handle) {
		Set<Long> selection = selection(handle);
		synchronized (selection) {
			selection.clear();
		}
		return true;
	}
}
