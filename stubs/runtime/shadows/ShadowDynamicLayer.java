package shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.esri.android.map.DynamicLayer;

/**
 * Stand-in for the native dynamic layer: its handle, its full extent and the last map image it
 * received with the extent it covers, and its brightness, contrast and gamma (kept, not applied:
 * nothing is drawn).
 */
@Implements(value = DynamicLayer.class, isInAndroidSdk = false)
public class ShadowDynamicLayer extends ShadowLayer {

	@Implementation
	protected long nativeCreateLayer() {
		return NativeObjects.create();
	}

	@Implementation
	protected boolean nativeInitialize(long handle, int wkid, String wkt, double minX, double minY, double maxX,
			double maxY, int[] supportedWkids, String[] supportedWkts, boolean wrapAroundEnabled) {
		if (!NativeObjects.exists(handle))
			return false;
		setFullExtent(handle, minX, minY, maxX, maxY);
		return true;
	}

	@Implementation
	protected void nativeSetImage(long handle, double minX, double minY, double maxX, double maxY, byte[] image,
			int length) {
		NativeObjects.put(handle, "imageExtent", new double[] { minX, minY, maxX, maxY });
		NativeObjects.put(handle, "image", image == null ? new byte[0] : image.clone());
	}

	@Implementation
	protected void nativeRefresh(long handle) {
		NativeObjects.state(handle).remove("image");
	}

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

	/** The last image a layer received, or null. */
	public static byte[] image(long handle) {
		return NativeObjects.get(handle, "image", null);
	}
}
