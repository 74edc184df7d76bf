package com.esri.android.map.popup;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.table.FeatureTable;

/**
 * Representation of popup configuration information obtained from a Feature Table.
 */

public class FeatureTablePopupInfo extends ArcGISPopupInfo {
	/**
	 * The table this popup configuration was obtained from.
	 */
	private FeatureTable table;
	
	/**
	 * Construct with the specified PopupInfo and feature Table
	 * @param popupInfo
	 * @param table
	 */
	public FeatureTablePopupInfo(PopupInfo popupInfo, FeatureTable table) {
		// The superclass copies the popup configuration; this class only adds the table reference.
		super(popupInfo);
		this.table = table;
	}
	
	/**
	 * Gets the table that this popup info is associated with
	 * @return FeatureTable table that this popup info is associated with
	 */
	public FeatureTable getTable() {
		return this.table;
	}
}
