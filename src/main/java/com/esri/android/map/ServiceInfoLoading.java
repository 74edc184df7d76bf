package com.esri.android.map;

import com.esri.android.map.event.OnWebMapLoadListener;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;

/**
 * Loads the service info of one web map layer, letting the web map's listener answer errors.
 */
class ServiceInfoLoading<V> extends WebMapLoadTask<V> {

	/**
	 * Passes every argument to WebMapLoadTask unchanged and adds no state of its own.
	 */
	ServiceInfoLoading(ServiceTask<V> task, WebMap webMap, MapView mapView, WebMapLayer layer,
			OnWebMapLoadListener listener) {
		super(task, webMap, mapView, layer, listener);
	}
}
