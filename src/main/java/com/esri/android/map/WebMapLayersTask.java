/*
 * Builds a web map's layers on a background thread, then adds them to a MapView on the UI thread.
 * loadLayers either takes the prebuilt layers in a WebMapContent or has BasemapLayerLoader create
 * them from a basemap. It returns base layers first, then operational layers, then reference
 * layers, and addLayers adds each non-null layer in that order. A failure is reported to the map
 * view, and the layers built until then are still returned.
 */
package com.esri.android.map;

import android.os.AsyncTask;
import android.util.Log;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnWebMapLoadListener;
import com.esri.core.portal.BaseMap;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class WebMapLayersTask extends AsyncTask<WebMap, Void, List<Layer>> {
	private final WebMapContent content;
	private final MapView mapView;
	private final OnWebMapLoadListener listener;

	public WebMapLayersTask(MapView mapView, WebMapContent content,
			OnWebMapLoadListener listener) {
		this.listener = listener;
		this.mapView = mapView;
		this.content = content;
	}

	@Override
	protected List<Layer> doInBackground(WebMap... params) {
		return loadLayers(params);
	}

	@Override
	protected void onPostExecute(List<Layer> result) {
		addLayers(result);
	}

	protected List<Layer> loadLayers(WebMap... params) {
		List<Layer> loadedLayers = new ArrayList<Layer>();
		try {
			// Only the first WebMap is used; a null array or a null first element gives an empty
			// list.
			WebMap webMap = params == null ? null : params[0];
			if (webMap == null)
				return loadedLayers;
			PortalItem info = webMap.getInfo();
			Portal portal = info == null ? null : info.getPortal();
			BasemapLayerLoader basemapLayerLoader = new BasemapLayerLoader(
					webMap, mapView, portal, true, listener);
			List<WebMapLayer> refLayers = new ArrayList<WebMapLayer>();

			// Prebuilt base layers replace the basemap entirely; in this branch refLayers stays
			// empty.
			if (content != null && content.hasLayers()) {
				loadedLayers.addAll(content.getBaseLayers());
				for (Layer l : content.getBaseLayers()) {
					l.setWebMapBaselayer(true);
				}
			} else {
				// A basemap supplied in the content takes precedence over the web map's own
				// basemap.
				BaseMap basemap = null;
				if (content != null) {
					basemap = content.getBaseMap();	
				}
				if (basemap == null) {
					basemap = webMap.getBaseMap();
				}
				if (basemap != null && basemap.getBaseMapLayers() != null
						&& !basemap.getBaseMapLayers().isEmpty()) {
					List<WebMapLayer> baseLayers = new ArrayList<WebMapLayer>();
					for (WebMapLayer webLayer : basemap.getBaseMapLayers()) {
						// Reference layers are held back so they are added after the operational
						// layers.
						if (webLayer.isReference()) {
							refLayers.add(webLayer);
						} else {
							baseLayers.add(webLayer);
						}
					}
					List<Layer> cls = basemapLayerLoader
							.createLayers(baseLayers);
					loadedLayers.addAll(cls);
					for (Layer l : cls) {
						l.setWebMapBaselayer(true);
					}
				}
			}
			// The web map's operational layers are always created, even when the content supplies
			// prebuilt layers.
			loadedLayers.addAll(basemapLayerLoader.createLayers(webMap
					.getOperationalLayers()));

			if (content != null && content.hasLayers()) {
				loadedLayers.addAll(content.getOperationalLayers());
				for (Layer l : content.getOperationalLayers()) {
					l.setWebMapBaselayer(true);
				}
			} else {
				List<Layer> cls = basemapLayerLoader.createLayers(refLayers);
				loadedLayers.addAll(cls);
				for (Layer l : cls) {
					l.setWebMapBaselayer(true);
				}
			}
		} catch (UnsupportedOperationException uoex) {
			// Unsupported content posts a status instead of calling onWebMapFailed.
			mapView.postStatus(OnStatusChangedListener.STATUS.fromInt(-3001));
			Log.e("ArcGIS", "Unsupported WebMap content.", uoex);
		} catch (Throwable e) {
			mapView.onWebMapFailed(e);
		}
		return loadedLayers;
	}

	protected void addLayers(List<Layer> result) {
		super.onPostExecute(result);
		// With no MapView the layers are built but never added.
		if (mapView != null) {
			for (Layer layer : result) {
				if (layer != null) {
					mapView.addLayer(layer);
				}
			}
		}
	}

	/**
	 * Carries either a basemap or prebuilt layer lists; null lists become empty lists, so
	 * hasLayers and the loops never see null, and the basemap constructor makes hasLayers false.
	 */
	static class WebMapContent {

		private final List<Layer> baseLayers;
		private final List<Layer> operationalLayers;
		private final BaseMap baseMap;

		public WebMapContent(BaseMap content) {
			this.baseMap = content;
			this.baseLayers = Collections.EMPTY_LIST;
			this.operationalLayers = Collections.EMPTY_LIST;
		}

		public WebMapContent(List<Layer> baseLayers,
				List<Layer> operationalLayers) {
			baseMap = null;
			this.baseLayers = baseLayers == null ? Collections.EMPTY_LIST
					: baseLayers;
			this.operationalLayers = operationalLayers == null ? Collections.EMPTY_LIST
					: operationalLayers;
		}

		public BaseMap getBaseMap() {
			return baseMap;
		}

		public List<Layer> getBaseLayers() {
			return baseLayers;
		}

		public List<Layer> getOperationalLayers() {
			return operationalLayers;
		}

		public boolean hasLayers() {
			return !baseLayers.isEmpty() || !operationalLayers.isEmpty();
		}
	}

}
