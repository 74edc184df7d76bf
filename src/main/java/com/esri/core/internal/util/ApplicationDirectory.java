package com.esri.core.internal.util;

import java.io.File;

/**
 * The directory where the library keeps its working files. On Android java.io.tmpdir is the
 * application's own cache directory, so the files stay private to the app.
 */
public final class ApplicationDirectory {

	private static final String NAME = "esri";

	private ApplicationDirectory() {
	}

	/**
	 * Created when missing.
	 */
	public static File getDirectory() {
		File dir = new File(System.getProperty("java.io.tmpdir"), NAME);
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		return dir;
	}
}
