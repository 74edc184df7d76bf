/*
 * In place of the ArcGIS runtime's native layer, each setting is only stored in Java under the
 * layer handle and read back by the getters, with a fixed default where none was set.
 */
package shadows;

import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import com.esri.android.map.Layer;
import com.esri.android.map.MapView;

/**
 * Stand-in for the native side of every layer: visibility, opacity, name, initial and full
 * extents, scale range and render density, kept per layer handle; release forgets the layer.
 */
@Implements(value = Layer.class, isInAndroidSdk = false)
public class ShadowLayer {

	@RealObject
	Layer realLayer;

	/** The map view a layer is shown on, or null. */
	static MapView mapView(Layer layer) {
		Object surface = ReflectionHelpers.getField(layer, "mapSurface");
		Object parent = surface == null ? null : ((View) surface).getParent();
		return parent instanceof MapView ? (MapView) parent : null;
	}

	@Implementation
	protected void nativeSetVisible(long handle, boolean visible) {
		NativeObjects.put(handle, "visible", visible);
	}

	@Implementation
	protected void nativeSetOpacity(long handle, float opacity) {
		NativeObjects.put(handle, "opacity", opacity);
	}

	@Implementation
	protected void nativeSetName(long handle, String name) {
		NativeObjects.put(handle, "name", name);
	}

	@Implementation
	protected void nativeSetInitialExtent(long handle, double xmin, double ymin, double xmax, double ymax) {
		NativeObjects.put(handle, "initialExtent", new double[] { xmin, ymin, xmax, ymax });
	}

	@Implementation
	protected double[] navtiveGetInitialExtent(long handle) {
		double[] extent = NativeObjects.get(handle, "initialExtent", null);
		return extent == null ? null : extent.clone();
	}

	@Implementation
	protected double[] nativeGetFullExtent(long handle) {
		double[] extent = NativeObjects.get(handle, "fullExtent", null);
		return extent == null ? null : extent.clone();
	}

	/** Keeps the full extent a layer was initialized with, unless it is all zeros (none). */
	static void setFullExtent(long handle, double xmin, double ymin, double xmax, double ymax) {
		if (xmin != 0 || ymin != 0 || xmax != 0 || ymax != 0)
			NativeObjects.put(handle, "fullExtent", new double[] { xmin, ymin, xmax, ymax });
	}

	@Implementation
	protected double nativeGetMaxScale(long handle) {
		return NativeObjects.get(handle, "maxScale", 0.0);
	}

	@Implementation
	protected double nativeGetMinScale(long handle) {
		return NativeObjects.get(handle, "minScale", 0.0);
	}

	@Implementation
	protected void nativeSetMaxScale(long handle, double scale) {
		NativeObjects.put(handle, "maxScale", scale);
	}

	@Implementation
	protected void nativeSetMinScale(long handle, double scale) {
		NativeObjects.put(handle, "minScale", scale);
	}

	@Implementation
	protected long nativeLock(long handle) {
		return handle;
	}

	@Implementation
	protected long nativeUnlock(long cookie) {
		return cookie;
	}

	@Implementation
	protected void nativeRelease(long handle) {
		NativeObjects.release(handle);
	}

	@Implementation
	protected void nativeSetRenderPixelsPerInch(long handle, float dpi) {
		NativeObjects.put(handle, "dpi", dpi);
	}

	@Implementation
	protected float nativeGetRenderPixelsPerInch(long handle) {
		return NativeObjects.get(handle, "dpi", 96f);
	}
}
