package com.esri.core.internal.map;

/**
 * Bridge to the engine's analysis layer, which draws the output of an analysis function (line of
 * sight, viewshed) or of a function raster source. Handles are the engine's.
 */
public final class AnalysisLayerInternal {

	private AnalysisLayerInternal() {
	}

	/**
	 * Returns the engine's handle of a new layer.
	 */
	public static long create() {
		return nativeCreate();
	}

	/**
	 * Same as create(): each call makes a new engine layer.
	 */
	public static long createLayer() {
		return create();
	}

	/**
	 * Both handles are passed to the engine unchecked.
	 */
	public static void setRasterSource(long layerHandle, long rasterSourceHandle) {
		nativeSetRasterSource(layerHandle, rasterSourceHandle);
	}

	public static void setFunction(long layerHandle, long functionHandle) {
		nativeSetFunction(layerHandle, functionHandle);
	}

	/**
	 * True when the layer's output can be shown in the spatial reference of that wkid.
	 */
	public static boolean hasSpatialReference(long layerHandle, int wkid) {
		return nativeHasSpatialReference(layerHandle, wkid);
	}

	/**
	 * True when the engine accepted the spatial reference.
	 */
	public static boolean setSpatialReference(long layerHandle, int wkid) {
		// A refusal comes back as false; nothing is thrown here.
		return nativeSetSpatialReference(layerHandle, wkid);
	}

	private static native long nativeCreate();

	private static native void nativeSetRasterSource(long layerHandle, long rasterSourceHandle);

	private static native void nativeSetFunction(long layerHandle, long functionHandle);

	private static native boolean nativeHasSpatialReference(long layerHandle, int wkid);

	private static native boolean nativeSetSpatialReference(long layerHandle, int wkid);
}
