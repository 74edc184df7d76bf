package com.esri.android.map.popup;

/**
 * The look of a Popup.
 */
public interface PopupStyle {

	/**
	 * A packed ARGB colour int, the form Android views take.
	 */
	int getPopupBackgroundColor();

	void setPopupBackgroundColor(int color);
}
