package com.esri.android.map.event;

import com.esri.core.portal.BaseMap;

/**
 * Told when a basemap switch of a MapView is done.
 */
public interface OnBaseMapSwitchListener extends OnMapEventListener {

	/**
	 * @param basemap
	 *            the new basemap
	 * @param error
	 *            null on success, otherwise why the switch failed
	 */
	void onBaseMapSwitchCompleted(BaseMap basemap, Throwable error);
}
