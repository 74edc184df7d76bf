package com.esri.android.map.popup;

/**
 * A part of a Popup whose edits can be checked.
 */
public interface PopupValid {

	/**
	 * false means the current edits should not be saved.
	 */
	boolean isValid();
}
