package com.esri.android.map.event;

/**
 * Called before and after a zoom of a MapView; a factor above 1 zooms in.
 */
public interface OnZoomListener {

	/**
	 * preAction runs before the zoom is applied; postAction runs once it is done.
	 */
	void preAction(float pivotX, float pivotY, double factor);

	void postAction(float pivotX, float pivotY, double factor);
}
