package shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.esri.android.map.TiledServiceLayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native tiled layer: its handle, cache path, tiling scheme and the tiles it
 * receives ("level/col/row" to the image bytes; an empty array marks a tile that failed).
 */
@Implements(value = TiledServiceLayer.class, isInAndroidSdk = false)
public class ShadowTiledServiceLayer extends ShadowTiledLayer {

	@Implementation
	protected long nativeCreateLayer() {
		return NativeObjects.create();
	}

	@Implementation
	protected void nativeSetCachePath(long handle, String path) {
		NativeObjects.put(handle, "cachePath", path);
	}

	@Implementation
	protected boolean nativeInitialize(long handle, int wkid, String wkt, double xOrigin, double yOrigin,
			double xMin, double yMin, double xMax, double yMax, double[] scales, double[] resolutions, int levels,
			int dpi, int tileWidth, int tileHeight) {
		if (!NativeObjects.exists(handle) || resolutions == null || resolutions.length < levels)
			return false;
		// Keeps only the extent and resolutions; the runtime also uses the spatial reference,
		// origin and tile size.
		setFullExtent(handle, xMin, yMin, xMax, yMax);
		NativeObjects.put(handle, "resolutions", resolutions.clone());
		return true;
	}

	@Implementation
	protected void nativeSetTile(long handle, int level, int col, int row, byte[] bytes, int size) {
		tiles(handle).put(level + "/" + col + "/" + row, bytes == null ? new byte[0] : bytes.clone());
	}

	/** The tiles a layer received, by "level/col/row". */
	public static Map<String, byte[]> tiles(long handle) {
		return NativeObjects.part(handle, "tiles", ConcurrentHashMap::new);
	}
}
