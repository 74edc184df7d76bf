package com.esri.android.map;

/**
 * Told by the MapSurface when an animated navigation starts and ends.
 */
interface MapAnimationListener {

	/**
	 * True when an animated view change begins.
	 */
	void onAnimating(boolean animating);

	void onAnimationFinished();
}
