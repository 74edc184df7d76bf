package com.esri.core.internal.map;

import com.esri.android.map.RasterLayer;
import com.esri.core.renderer.RasterRenderer;

/**
 * Bridge to the engine's raster layer, which draws a file raster source. Handles are the
 * engine's; renderers are passed as their JSON.
 */
public final class RasterLayerInternal {

	private RasterLayerInternal() {
	}

	/**
	 * The engine keeps the layer to report its state back to it.
	 */
	public static long create(RasterLayer layer) {
		return nativeCreate(layer);
	}

	public static void setRasterSource(long layerHandle, long rasterSourceHandle) {
		nativeSetRasterSource(layerHandle, rasterSourceHandle);
	}

	/**
	 * The well-known text of the raster's spatial reference.
	 */
	public static String getSpatialReferenceDefinition(long layerHandle) {
		return nativeGetSpatialReference(layerHandle);
	}

	public static float getBrightness(long layerHandle) {
		return nativeGetBrightness(layerHandle);
	}

	public static void setBrightness(long layerHandle, float value) {
		// The value goes to the engine unchecked; this class sets no range.
		nativeSetBrightness(layerHandle, value);
	}

	public static float getContrast(long layerHandle) {
		return nativeGetContrast(layerHandle);
	}

	public static void setContrast(long layerHandle, float value) {
		nativeSetContrast(layerHandle, value);
	}

	public static float getGamma(long layerHandle) {
		return nativeGetGamma(layerHandle);
	}

	public static void setGamma(long layerHandle, float value) {
		nativeSetGamma(layerHandle, value);
	}

	/**
	 * A null renderer puts back the engine's default rendering.
	 */
	public static void setRenderer(long layerHandle, RasterRenderer renderer) {
		try {
			// A null renderer is sent as null JSON.
			nativeSetRenderer(layerHandle, renderer != null ? renderer.toJson() : null);
		} catch (Exception e) {
			// toJson failures are rethrown unchecked, so callers need no throws clause.
			throw new IllegalArgumentException("The renderer can't be written as JSON", e);
		}
	}

	private static native long nativeCreate(RasterLayer layer);

	private static native void nativeSetRasterSource(long layerHandle, long rasterSourceHandle);

	private static native String nativeGetSpatialReference(long layerHandle);

	private static native float nativeGetBrightness(long layerHandle);

	private static native void nativeSetBrightness(long layerHandle, float value);

	private static native float nativeGetContrast(long layerHandle);

	private static native void nativeSetContrast(long layerHandle, float value);

	private static native float nativeGetGamma(long layerHandle);

	private static native void nativeSetGamma(long layerHandle, float value);

	private static native void nativeSetRenderer(long layerHandle, String rendererJson);
}
