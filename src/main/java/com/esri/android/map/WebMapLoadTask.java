/*
 * Runs a service task for one web map layer as a Callable and pairs the result with the
 * credentials the task used. On failure it asks the OnWebMapLoadListener to retry with new
 * credentials, skip the layer or cancel. Interruptions yield null without asking. With no web map
 * set, failures also go to the map view.
 */
package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.event.MapLoadAction;
import com.esri.android.map.event.OnWebMapLoadListener;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;

import java.io.InterruptedIOException;
import java.util.concurrent.Callable;

class WebMapLoadTask<V> implements Callable {
	final OnWebMapLoadListener listener;
	final ServiceTask<V> task;
	final MapView mapView;
	final WebMap webMap;
	final WebMapLayer layer;

	@Override
	public Object call() throws Exception {
		return load();
	}

	public WebMapLoadTask(ServiceTask<V> task, WebMap webMap, MapView mapView,WebMapLayer layer,
			OnWebMapLoadListener listener) {
		this.task = task;
		this.listener = listener;
		this.webMap = webMap;
		this.mapView = mapView;
		this.layer = layer;
	}

	static class LoadResult<V> {
		V value;
		UserCredentials credentials;

		LoadResult(V value, UserCredentials credentials) {
			this.value = value;
			this.credentials = credentials;
		}
	}

	/**
	 * A retry sets the new credentials and calls load again, so each further failure asks the
	 * listener again. Skipping returns null at once, while a cancel, a null action or a null
	 * choice falls through to the web map check.
	 */
	LoadResult<V> onLoadError(Exception ex) {
		MapLoadAction<UserCredentials> action = listener.onWebMapLoadError(mapView,
				webMap, layer, null, ex, task.getCredentials());
		if (action != null && action.getAction() != null) {
			switch (action.getAction()) {
			case CONTINUE_OPEN_WITH_THE_PARAMETER:
				Log.i("ArcGIS", "WebMap Action: CONTINUE_OPEN_WITH_THE_PARAMETER");
				task.setCredentials(action.getParameter());
				return load();
			case CONTINUE_OPEN_AND_SKIP_CURRENT_LAYER:
				Log.i("ArcGIS", "WebMap Action: CONTINUE_OPEN_AND_SKIP_CURRENT_LAYER");
				return null;
			default:
				Log.i("ArcGIS", "WebMap Action: CANCEL_OPEN");
			}
		}
		
		if(webMap ==null){
			mapView.onWebMapFailed(ex);
		}
		return null;
	}

	public LoadResult<V> load() {
		LoadResult<V> value = null;
		try {
			value = new LoadResult<V>(task.execute(), task.getCredentials());
		}  catch (InterruptedException | InterruptedIOException e) {
		} catch (Exception e) {
			// Exceptions raised after the thread was interrupted are also ignored.
			if (!Thread.currentThread().isInterrupted()) {
				if (listener != null) {
					return onLoadError(e);
				}
				
				if(webMap ==null)
					mapView.onWebMapFailed(e);
			}
		}
		return value;
	}

}
