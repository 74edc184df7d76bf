package com.esri.android.map.event;

/**
 * Receives single taps on a MapView.
 */
public interface OnSingleTapListener {

	/**
	 * @param x
	 *            the x screen coordinate of the tap
	 * @param y
	 *            the y screen coordinate of the tap
	 */
	void onSingleTap(float x, float y);
}
