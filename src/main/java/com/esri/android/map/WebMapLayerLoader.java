/*
 * Declares the two steps a loader offers: running a service task for a layer, returning its result
 * with credentials, and notifying the web map load listener.
 */
package com.esri.android.map;

import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.WebMapLayer;

interface WebMapLayerLoader {

	<T> WebMapLoadTask.LoadResult<T> loadServiceInfo(ServiceTask<T> task, Layer currentLayer,
			WebMapLayer webMapLayer) throws Exception;

	void invokeOnWebMapLoadListener(WebMapLayer currentMapLayer, Layer layer,
			UserCredentials creds);

}
