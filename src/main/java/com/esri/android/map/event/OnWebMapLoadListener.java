package com.esri.android.map.event;

import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;

/**
 * Follows the loading of a web map into a MapView.
 */
public interface OnWebMapLoadListener extends OnMapEventListener {

	/**
	 * Called when a layer of the web map has been created and loaded.
	 */
	void onWebMapLayerAdd(MapView mapView, WebMap webmap, WebMapLayer wmlayer, Layer layer,
			UserCredentials credentials);

	/**
	 * Called when the web map or one of its layers fails to load.
	 * 
	 * @return what to do next: retry with new credentials, skip the layer, or cancel; null cancels
	 */
	MapLoadAction<UserCredentials> onWebMapLoadError(MapView mapView, WebMap webmap,
			WebMapLayer wmlayer, Layer layer, Throwable error, UserCredentials credentials);
}
