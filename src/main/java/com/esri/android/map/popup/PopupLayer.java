package com.esri.android.map.popup;

import com.esri.core.map.Feature;

/**
 * A layer whose features a Popup can show, telling what a popup may do to each feature.
 */
public interface PopupLayer {

	boolean isPopupEditable(Feature feature);

	boolean isPopupDeletable(Feature feature);

	/**
	 * Asked for each feature, so one layer can allow edits on only some of its features.
	 */
	boolean isPopupAllowGeometryUpdate(Feature feature);
}
