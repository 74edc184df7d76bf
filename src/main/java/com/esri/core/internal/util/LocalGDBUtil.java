/*
 * Declares native geodatabase query bindings, and checks whether a file begins with an expected
 * byte signature.
 */
package com.esri.core.internal.util;

import java.io.File;
import java.io.FileInputStream;

public class LocalGDBUtil {
	/**
	 * The bodies of these methods come from a native library that must be loaded before any call,
	 * or the JVM throws UnsatisfiedLinkError.
	 */
	public static native long[] nativeQueryIdsTableIdx(long geodatabasePtr, int idx, String whereClause);

	public static native long[] nativeQueryIds(long geodatabasePtr, int tableType, String whereClause);

	public static native String nativeQueryAggregateTableIdx(long geodatabasePtr,int idx, String queryString);
	
	public static native String nativeQueryAggregate(long geodatabasePtr, int tableType, String queryString);
	
	public static native String nativeRelatedQueryIds(long geodatabasePtr, int type, String queryString);

	private static final int[] expectedHeader = { 83, 81, 76, 105, 116, 101,
			32, 102, 111, 114, 109, 97, 116, 32, 51, 0 };

	/**
	 * Tests whether the file starts with the SQLite 3 file header.
	 * 
	 * @param gnwFile
	 *            - file to test
	 * @return boolean
	 * @throws Exception
	 */
	public static boolean hasValidHeader(File gnwFile) throws Exception {
		boolean result = false;
		// A null or missing file returns false without opening a stream.
		if (gnwFile != null && gnwFile.exists()) {
			FileInputStream input = new FileInputStream(gnwFile);
			try {
				// The do-while(false) body runs once. Each of the 16 bytes must match in order. A
				// file shorter than that reads -1, which matches no entry, so it also returns
				// false.
				do {
					for (int header : expectedHeader) {
						if (input.read() != header)
							return result; // on mismatch
					}
					result = true;
				} while (false);
			} finally {
				// This also runs on the early return after a mismatch, so the stream is closed on
				// every path.
				input.close();
			}
		}
		return result;
	}

	
}
