package com.esri.android.map.popup;

import java.util.Map;

/**
 * The attributes view of a Popup: the attributes edited in it.
 */
public interface AttributeView {

	Map<String, Object> getUpdatedAttributes();

	/**
	 * Lets a caller skip saving when nothing was edited in the view.
	 */
	boolean isAttributesUpdated();
}
