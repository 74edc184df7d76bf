package com.esri.core.internal.util;

import java.io.File;
import java.io.IOException;

/**
 * The directory where the library keeps its working files. On Android java.io.tmpdir is the
 * application's own cache directory, so the files stay private to the app.
 */
public final class ApplicationDirectory {

	private static final String NAME = "esri";

	private ApplicationDirectory() {
	}

	/**
	 * Created when missing; IOException when it cannot be.
	 */
	public static File getDirectory() throws IOException {
		File dir = new File(System.getProperty("java.io.tmpdir"), NAME);
		// isDirectory is checked first because mkdirs returns false for a directory that already
		// exists. A plain file with this name also ends in the exception.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create the directory " + dir);
		}
		return dir;
	}
}
