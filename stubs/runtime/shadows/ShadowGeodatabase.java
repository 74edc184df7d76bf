package shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.esri.core.geodatabase.Geodatabase;

/**
 * Stand-in for the native side of a geodatabase created for a feature service: a handle whose
 * tables LocalFeatureStore keeps, one per service layer JSON the Java side hands in, and the
 * service URL. Opening geodatabase files from disk has no shadow (handle 0).
 */
@Implements(value = Geodatabase.class, isInAndroidSdk = false)
public class ShadowGeodatabase {

	@Implementation
	protected long nativeCreate(String layerJson, String url, String name, int wkid) {
		long handle = NativeObjects.create();
		NativeObjects.put(handle, "url", url);
		LocalFeatureStore.addTable(handle, layerJson, wkid);
		return handle;
	}

	@Implementation
	protected void nativeAddTable(long handle, String layerJson, String url, int wkid) {
		LocalFeatureStore.addTable(handle, layerJson, wkid);
	}

	@Implementation
	protected int[] nativeGetLayerIds(long handle) {
		return LocalFeatureStore.tables(handle).keySet().stream().mapToInt(Integer::intValue).toArray();
	}

	@Implementation
	protected boolean nativeCheckTableValid(long handle, int layerId) {
		return LocalFeatureStore.table(handle, layerId) != null;
	}

	@Implementation
	protected boolean nativeHasChanges(long handle) {
		for (LocalFeatureStore.Table table : LocalFeatureStore.tables(handle).values())
			if (table.count("added") + table.count("updated") + table.count("deleted") > 0)
				return true;
		return false;
	}

	@Implementation
	protected String nativeGetServiceURL(long handle) {
		return NativeObjects.get(handle, "url", null);
	}

	@Implementation
	protected boolean nativeRelease(long handle) {
		NativeObjects.release(handle);
		return true;
	}
}
