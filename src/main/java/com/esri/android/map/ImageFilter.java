package com.esri.android.map;

import android.graphics.Bitmap;

/**
 * Changes the images of a tiled or dynamic layer before they are drawn.
 */
public interface ImageFilter {

	/**
	 * @param bitmap
	 *            a mutable ARGB_8888 image
	 * @return the filtered image
	 */
	Bitmap applyFilter(Bitmap bitmap);
}
