package com.esri.android.tutorials.mymap.ImageService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers of the image loaders.
 */
public class Util {
	/** Reads the stream to its end and closes it. */
	public static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			// Closed in finally, so the stream is released even when a read throws; the caller
			// must not use it afterwards.
			in.close();
		}
		return out.toByteArray();
	}
}
