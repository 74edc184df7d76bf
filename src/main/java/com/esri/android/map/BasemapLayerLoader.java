package com.esri.android.map;

import com.esri.android.map.ags.ArcGISDynamicMapServiceLayer;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.OnMapEventListener;
import com.esri.android.map.event.OnWebMapLoadListener;
import com.esri.android.map.osm.OpenStreetMapLayer;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the layers of a web map or of a basemap from their web map descriptions, and loads their
 * service info through the web map's load listener, which may answer errors with new credentials.
 */
class BasemapLayerLoader implements WebMapLayerLoader {

	private final WebMap webMap;
	private final MapView mapView;
	/** The portal's credentials, given to the layers made. */
	private final UserCredentials credentials;
	/** True when loading a whole web map, false for a basemap switch. */
	private final boolean webMapLoading;
	private final OnWebMapLoadListener listener;

	BasemapLayerLoader(WebMap webMap, MapView mapView, Portal portal, boolean webMapLoading,
			OnMapEventListener listener) {
		this.webMap = webMap;
		this.mapView = mapView;
		// Without a portal, the layers are made with no credentials.
		this.credentials = portal == null ? null : portal.getCredentials();
		this.webMapLoading = webMapLoading;
		// Only a web map load listener is kept. Any other listener leaves this null, so layer-add
		// callbacks are skipped and loading errors get no chance of new credentials.
		this.listener = listener instanceof OnWebMapLoadListener ? (OnWebMapLoadListener) listener : null;
	}

	/**
	 * Makes a layer for each description, in order, and starts loading them.
	 * 
	 * @throws UnsupportedOperationException
	 *             for a kind of layer a map can't be made of here
	 */
	List<Layer> createLayers(List<WebMapLayer> webMapLayers) {
		List<Layer> layers = new ArrayList<Layer>();
		// A null description list gives an empty list, not an error.
		if (webMapLayers == null)
			return layers;
		for (WebMapLayer webMapLayer : webMapLayers) {
			Layer layer = createLayer(webMapLayer);
			// Bound before initializeAsync so that the layer's service info load goes through this
			// loader.
			layer.bindWebMapLayer(this, webMapLayer);
			layer.setTitle(webMapLayer.getTitle());
			layer.setShowLegend(webMapLayer.isShowLegend());
			layer.setVisible(webMapLayer.isVisible());
			layer.setOpacity(webMapLayer.getOpacity());
			// A scale of zero or less means no limit, so the layer keeps its own.
			if (webMapLayer.getMinScale() > 0)
				layer.setMinScale(webMapLayer.getMinScale());
			if (webMapLayer.getMaxScale() > 0)
				layer.setMaxScale(webMapLayer.getMaxScale());
			// Loading starts only after every web map property is set on the layer.
			layer.initializeAsync();
			layers.add(layer);
		}
		return layers;
	}

	private Layer createLayer(WebMapLayer webMapLayer) {
		String url = webMapLayer.getUrl();
		WebMapLayer.Type type = webMapLayer.getType();
		if (type == null)
			throw new UnsupportedOperationException("A web map layer without a type: " + webMapLayer.getTitle());
		switch (type) {
		case TILED_MAP_SERVICE:
			return new ArcGISTiledMapServiceLayer(url, credentials, false);
		case DYNAMIC_MAP_SERVICE:
			List<Integer> visible = webMapLayer.getVisibleLayers();
			// A null list stays null rather than becoming an empty array. A null element in the
			// list fails when it is unboxed.
			int[] visibleLayers = visible == null ? null : new int[visible.size()];
			for (int i = 0; visibleLayers != null && i < visibleLayers.length; i++)
				visibleLayers[i] = visible.get(i);
			return new ArcGISDynamicMapServiceLayer(url, visibleLayers, null, credentials, false);
		case FEATURE_SERVICE:
			return new ArcGISFeatureLayer(url, webMapLayer.getLayerDefinition(), ArcGISFeatureLayer.MODE.ONDEMAND,
					false, credentials);
		case OPEN_STREET_MAP:
			return new OpenStreetMapLayer(false);
		default:
			throw new UnsupportedOperationException("Unsupported web map layer type " + type);
		}
	}

	/**
	 * Runs a layer's service info task; while loading a web map, errors go to its load listener.
	 */
	@Override
	public <T> WebMapLoadTask.LoadResult<T> loadServiceInfo(ServiceTask<T> task, Layer currentLayer,
			WebMapLayer webMapLayer) throws Exception {
		// For a basemap switch, the task runs directly and any exception goes straight to the
		// caller.
		if (!webMapLoading)
			return new WebMapLoadTask.LoadResult<T>(task.execute(), task.getCredentials());
		return new ServiceInfoLoading<T>(task, webMap, mapView, webMapLayer, listener).load();
	}

	/** Tells the web map's listener that a layer of it has loaded. */
	@Override
	public void invokeOnWebMapLoadListener(WebMapLayer currentMapLayer, Layer layer, UserCredentials creds) {
		// Without a web map load listener, a loaded layer is not announced.
		if (listener != null)
			listener.onWebMapLayerAdd(mapView, webMap, currentMapLayer, layer, creds);
	}
}
