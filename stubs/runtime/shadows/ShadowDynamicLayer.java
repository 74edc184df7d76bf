package shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.esri.android.map.DynamicLayer;

/**
 * Stand-in for the native dynamic layer: its handle, its full extent and the last map image it
 * received with the extent it covers.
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

	/** The last image a layer received, or null. */
	public static byte[] image(long handle) {
		return NativeObjects.get(handle, "image", null);
	}
}
