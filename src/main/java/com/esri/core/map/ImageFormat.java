/*
 * Lists image output formats, each carrying its lowercase request string. toString returns that
 * string, and fromString maps it back by exact, case-sensitive match, returning null for null or
 * unknown input.
 */
package com.esri.core.map;

/**
 * Determines the format of the image
 */

public enum ImageFormat {

	JPG_PNG("jpgpng"), PNG("png"), PNG8("png8"), PNG24("png24"), JPG("jpg"), BMP(
			"bmp"), GIF("gif"), TIFF("tiff"), PNG32("png32");

	private final String apiName;

	private ImageFormat(String apiName) {
		this.apiName = apiName;
	}

	@Override
	public String toString() {
		return this.apiName;
	}

	public static ImageFormat fromString(final String apiName) {
		if (apiName != null) {
			for (ImageFormat v : ImageFormat.values()) {
				if (apiName.equals(v.apiName)) {
					return v;
				}
			}
		}
		return null;
	}
}
