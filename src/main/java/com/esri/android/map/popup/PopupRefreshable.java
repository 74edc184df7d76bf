package com.esri.android.map.popup;

/**
 * A part of a Popup that shows its feature again after it changed.
 */
public interface PopupRefreshable {

	/**
	 * Called after the feature changed, so the view shows its current values.
	 */
	void refresh();
}
