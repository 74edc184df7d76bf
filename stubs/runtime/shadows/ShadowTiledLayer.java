package shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.esri.android.map.TiledLayer;

/**
 * Stand-in for the native side of every tiled layer: its brightness, contrast, gamma and buffering
 * settings (kept, not applied: nothing is drawn), and its current level, the one of its tiling
 * scheme whose resolution is nearest to the map's.
 */
@Implements(value = TiledLayer.class, isInAndroidSdk = false)
public class ShadowTiledLayer extends ShadowLayer {

	@Implementation
	protected float nativeGetBrightness(long handle) {
		return NativeObjects.get(handle, "brightness", 0f);
	}

	@Implementation
	protected void nativeSetBrightness(long handle, float brightness) {
		NativeObjects.put(handle, "brightness", brightness);
	}

	@Implementation
	protected float nativeGetContrast(long handle) {
		return NativeObjects.get(handle, "contrast", 0f);
	}

	@Implementation
	protected void nativeSetContrast(long handle, float contrast) {
		NativeObjects.put(handle, "contrast", contrast);
	}

	@Implementation
	protected float nativeGetGamma(long handle) {
		return NativeObjects.get(handle, "gamma", 1f);
	}

	@Implementation
	protected void nativeSetGamma(long handle, float gamma) {
		NativeObjects.put(handle, "gamma", gamma);
	}

	@Implementation
	protected boolean nativeIsBufferEnabled(long handle) {
		return NativeObjects.get(handle, "bufferEnabled", false);
	}

	@Implementation
	protected void nativeSetBufferEnabled(long handle, boolean enabled) {
		NativeObjects.put(handle, "bufferEnabled", enabled);
	}

	/** The level whose resolution is nearest, by ratio, to the map's; -1 without levels or map. */
	@Implementation
	protected int nativeComputeLOD(long handle, long mapSurfaceHandle) {
		// mapSurfaceHandle is ignored here; the layer's own resolution stands in for the map
		// surface's, which the runtime reads.
		double[] resolutions = NativeObjects.get(handle, "resolutions", null);
		double resolution = realLayer.getResolution();
		if (resolutions == null || resolutions.length == 0 || !(resolution > 0))
			return -1;
		// the map's own choice of level for a resolution
		return ReflectionHelpers.callStaticMethod(realLayer.getClass().getClassLoader(),
				"com.esri.android.map.MapSurface", "nearest", ClassParameter.from(double[].class, resolutions),
				ClassParameter.from(double.class, resolution));
	}
}
