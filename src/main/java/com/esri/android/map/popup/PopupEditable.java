package com.esri.android.map.popup;

/**
 * A part of a Popup that can switch between showing and editing.
 */
public interface PopupEditable {

	/**
	 * true switches to editing, false switches back to showing.
	 */
	void setEditMode(boolean editMode);
}
