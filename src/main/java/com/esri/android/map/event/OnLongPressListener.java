package com.esri.android.map.event;

/**
 * Receives long presses on a MapView.
 */
public interface OnLongPressListener {

	/**
	 * @return true if the press was consumed, so the map does not show its magnifier
	 */
	boolean onLongPress(float x, float y);
}
