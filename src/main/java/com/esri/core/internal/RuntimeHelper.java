package com.esri.core.internal;

import android.content.Context;

import java.io.File;

/**
 * The Android runtime's helper: readies the runtime, and names the directories the library
 * keeps its files in.
 */
public final class RuntimeHelper {

	/**
	 * The same subdirectory name is used under both the cache and the files directory.
	 */
	private static final String DIR_NAME = "mapruntime";

	private RuntimeHelper() {
	}

	/**
	 * Readies the runtime. Called from the static initializers of the classes backed by the
	 * runtime, and by reflection from EsriRuntime. There is no native library to load: the engine
	 * calls are served by the host (under Robolectric, by its shadows), so this has nothing to do.
	 */
	public static void initialize() {
	}

	/**
	 * The directory for the library's cache files, such as tile caches, under the application's
	 * cache directory; null without a context.
	 */
	public static File getCacheDir(Context context) {
		// The directory is created on first request.
		return context == null ? null : directory(context.getCacheDir(), DIR_NAME);
	}

	/**
	 * The directory for the library's own files, such as downloaded attachments, under the
	 * application's files directory; null without a context.
	 */
	public static File getBaseDir(Context context) {
		return context == null ? null : directory(context.getFilesDir(), DIR_NAME);
	}

	private static File directory(File parent, String name) {
		// A context without a cache or files directory gives null too.
		if (parent == null)
			return null;
		File dir = new File(parent, name);
		// Creates missing parents and leaves an existing directory alone; its result is not
		// checked.
		dir.mkdirs();
		return dir;
	}
}
