package com.esri.core.internal.util;

/**
 * Makes the native runtime of the platform ready before classes backed by it are used.
 */
public interface NativeLoader {

	/** Loads the runtime; calling it again does nothing more. */
	void initialize();

	/** Whether the runtime is the Android one. */
	boolean isAndroid();
}
