package com.esri.android.map.ags;

import android.util.Log;

import com.esri.android.map.DynamicLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.ags.MapServiceCapabilities;
import com.esri.core.ags.MapServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.internal.tasks.ags.ExportMapTask;
import com.esri.core.internal.tasks.ags.LayerServiceInfoTask;
import com.esri.core.internal.tasks.ags.MapExportParams;
import com.esri.core.internal.tasks.ags.MapServiceInfoTask;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.DrawingInfo;
import com.esri.core.map.DynamicLayerInfo;
import com.esri.core.map.Field;
import com.esri.core.map.TimeAwareLayer;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeInfo;
import com.esri.core.map.TimeOptions;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * Displays a dynamic map service where the map is exported as an image on the
 * server and displayed on the client's screen.
 * 
 */
public class ArcGISDynamicMapServiceLayer extends DynamicLayer implements TimeAwareLayer {
	/**
	 * This constructor accepts a drawingOptions parameter which allows the
	 * caller to set drawing options - such as drawing color, labels, etc - for
	 * layers.
	 * 
	 * @param url
	 *            Map service URL
	 * @param visibleLayers
	 *            id array of layers to set visible with no drawing options of
	 *            individual layers.
	 * @param drawingInfos
	 *            a map of {key:sublayerId, value:DrawingOptions of sublayer}
	 * @param credentials
	 *            User credentials
	 */
	public ArcGISDynamicMapServiceLayer(String url, int[] visibleLayers, Map<Integer, DrawingInfo> drawingInfos, UserCredentials credentials) {
		super(url);
		if (visibleLayers != null) {
			// Sorted in place because createLayerInfo looks ids up with Arrays.binarySearch, which
			// needs ascending order. The caller's array is reordered and kept as visibleLayerIds.
			Arrays.sort(visibleLayers);
		}
		this.visibleLayerIds = visibleLayers;
		// Merged into the existing map, so a null argument leaves drawing options empty rather
		// than failing.
		if (drawingInfos != null) {
			this.drawingOptions.putAll(drawingInfos);
		}
		this.setCredentials(credentials);
		try {

			// Initialization runs in the background. If the executor rejects the task, the
			// exception is swallowed and the layer stays uninitialized until initLayer is called
			// again.
			getServiceExecutor().submit(new Runnable() {
				@Override
				public void run() {
					initLayer();
				}
			});
		} catch (RejectedExecutionException e) {
		}
	}

	/**
	 * This constructor accepts a invisibleLegendLayerIds parameter that defines
	 * a set of layers that are turned off in the legend by default. For layers
	 * in this set, their showLegend flags are set false.
	 * 
	 * @param url
	 *            Map service URL
	 * 
	 * @param visibleLayers
	 *            layer ids set to visible, can be null
	 * 
	 * @param invisibleLegendLayers
	 *            layer ids of layers that should not show in the legend, can be
	 *            null
	 * 
	 * @param cred
	 *            user credential
	 * 
	 * @param initLayer
	 *            true to initialize the layer in the background, false to
	 *            skip initialization
	 */
	public ArcGISDynamicMapServiceLayer(String url, int[] visibleLayers, int[] invisibleLegendLayers, UserCredentials cred, boolean initLayer) {
		// Unlike the drawing-options constructor, this one stores the credentials directly and
		// submits to the pool executor, not the service executor.
		super(url);
		if (visibleLayers != null) {
			Arrays.sort(visibleLayers);
		}
		this.visibleLayerIds = visibleLayers;
		this.credentials = cred;
		if (invisibleLegendLayers != null) {
			// Sorted for the same binarySearch lookup as visibleLayers. When null,
			// invisibleLegendLayerIds keeps its default and every layer shows in the legend.
			Arrays.sort(invisibleLegendLayers);
			this.invisibleLegendLayerIds = invisibleLegendLayers;
		}
		// With false, nothing fetches the service info, so the layer has no layers, extent or
		// capabilities until initLayer runs.
		if (initLayer) {
			try {
				getPoolExecutor().submit(new Runnable() {
					@Override
					public void run() {
						ArcGISDynamicMapServiceLayer.this.initLayer();
					}
				});
			} catch (RejectedExecutionException e) {
			}
		}
	}

	/**
	 * Creates an ArcGISDynamicMapServiceLayer by configuring it to use the map
	 * service at that URL. Make sure that URL is valid.
	 * 
	 * @param mapURL
	 *            the service URL of the map service to which this layer is
	 *            connected
	 * 
	 * @param initialLayers
	 *            a group of layers that should be made visible initially
	 * 
	 */
	public ArcGISDynamicMapServiceLayer(String mapURL, int[] initialLayers) {
		// The null falls to the credentials parameter, so this resolves to the (url, layers,
		// credentials, initLayer) constructor and initializes in the background.
		this(mapURL, initialLayers, null, true);
	}

	/**
	 * Creates an ArcGISDynamicMapServiceLayer by configuring it to use the map
	 * service at that URL. Make sure that URL is valid.
	 * 
	 * @param mapURL
	 *            the service URL of the map service to which this layer is
	 *            connected
	 * 
	 * @param initialLayers
	 *            a group of layers that should be made visible initially
	 * @param cred
	 *            user credential
	 * 
	 * @param initLayer
	 *            true to initialize the layer in the background, false to
	 *            skip initialization
	 */
	public ArcGISDynamicMapServiceLayer(String mapURL, int[] initialLayers, UserCredentials cred, boolean initLayer) {
		// The null here is the invisible-legend list, so every layer shows in the legend.
		this(mapURL, initialLayers, null, cred, initLayer);

	}

	/**
	 * Creates an ArcGISDynamicMapServiceLayer by configuring it to use the map
	 * service at that URL. Make sure that URL is non null.
	 * 
	 * @param mapURL
	 *            the service URL of the map service to which this layer is
	 *            connected
	 */
	public ArcGISDynamicMapServiceLayer(String mapURL) {
		this(mapURL, null, null, true);
	}

	/**
	 * Creates an ArcGISDynamicMapServiceLayer by configuring it to use the map
	 * service at that URL. Make sure that URL is valid.
	 * 
	 * @param mapURL
	 *            the service URL of the map service to which this layer is
	 *            connected
	 * 
	 * @param initialLayers
	 *            a group of layers that should be made visible initially
	 * @param cred
	 *            user credential
	 */
	public ArcGISDynamicMapServiceLayer(String mapURL, int[] initialLayers,
			UserCredentials cred) {
		// A cred argument cannot match the boolean overload, so this resolves to the
		// drawing-options constructor with no drawing options. That constructor initializes
		// through the service executor.
		this(mapURL, initialLayers, null, cred);

	}

	/**
	 * Initializes the layer: fetches the MapServiceInfo if it is not set yet
	 * and configures the layer from it.
	 */
	@Override
	protected void initLayer() {
		// The native handle is created only once. A zero value after create() means native setup
		// failed, and the layer reports a failure status and stops before any network call.
		if (this.nativeHandle == 0)
			this.nativeHandle = create();

		if (nativeHandle == 0) {
			changeStatus(OnStatusChangedListener.STATUS.fromInt(-1000));
			Log.e("ArcGIS", "initialize fail : " + OnStatusChangedListener.STATUS.fromInt(-1000));
			return;
		}

		try {
			// A service info already present, for example from an earlier run, is reused and no
			// fetch is made. Only a freshly fetched result is stored back.
			MapServiceInfo mapServiceInfo = serviceInfo != null ? (MapServiceInfo) serviceInfo
					: new MapServiceInfoTask(getUrl(), credentials)
					.fetchMapServiceInfo();
			if (serviceInfo == null)
				serviceInfo = mapServiceInfo;
			if (mapServiceInfo == null)
				throw new Exception(
						"layer initialization failed due to invalid URL or credential");
			// A name the caller set beforehand is kept. Only a null or empty name is replaced by
			// the service's map name.
			if (getName() == null || getName().length() < 1)
				setName(mapServiceInfo.getMapName());
			capabilities = mapServiceInfo.getCapabilities();
			setFullExtent(mapServiceInfo.getFullExtent());
			setDefaultSpatialReference(mapServiceInfo.getSpatialReference());
			// This must run before createDynamicLayerInfos below, which falls back to allLayers
			// when no visible ids were given.
			setLayerInfos(mapServiceInfo.getMapServiceLayerInfos());
			dynamicLayersSupported = mapServiceInfo
					.isDynamicLayersSupported();
			// Dynamic layer infos are filled only when none exist yet, so infos set by the caller
			// or by an earlier initialization survive.
			if (this.dynamicLayersSupported && dynamicLayerInfos.isEmpty()) {
				dynamicLayerInfos.addAll(createDynamicLayerInfos());
			}
			initializeMinMaxScale(mapServiceInfo.getMinScale(), mapServiceInfo.getMaxScale());
			// An initial extent set before initialization is taken to be in WGS84 (4326) and is
			// projected into the service's spatial reference. Without a preset extent, the
			// service's own initial extent is used as is.
			if (this.getInitialExtent() == null) {
				setInitialExtent(mapServiceInfo.getInitialExtent());
			} else {
				Envelope mapEnv = (Envelope) GeometryEngine.project(
						getInitialExtent(), SpatialReference.create(4326),
						getDefaultSpatialReference());
				setInitialExtent(mapEnv);
			}

			this.timeInfo = mapServiceInfo.getTimeInfo();
			// The base initialization runs last, after extents, layers and time info are in place.
			super.initLayer();
		} catch (Exception e) {
			Log.e("ArcGIS", "url =" + getUrl(), e);
			// A security failure reports the exception's own code as the status, so callers can
			// tell credential problems apart. Every other failure maps to one generic status.
			if (e instanceof EsriSecurityException) {
				changeStatus(OnStatusChangedListener.STATUS.fromInt(((EsriSecurityException) e)
						.getCode()));
			} else {
				changeStatus(OnStatusChangedListener.STATUS
						.fromInt(-1002));
			}
		}
	}

	/**
	 * Returns the map service info of this layer.
	 * 
	 * @return MapServiceInfo, or null if none is set
	 */
	public MapServiceInfo getMapServiceInfo() {
		// Returns null both before initialization and when the stored info is of another type.
		return this.serviceInfo instanceof MapServiceInfo ? (MapServiceInfo) serviceInfo
				: null;
	}

	/**
	 * Sets layers info for this layer.
	 * 
	 * @param layers
	 *            the list of layers
	 */
	void setLayerInfos(LayerServiceInfo[] layers) {
		if (layers != null) {
			ArrayList<ArcGISLayerInfo> ri = new ArrayList<ArcGISLayerInfo>();

			// buildLayerInfos fills ri with the top-level layers and returns every layer, so both
			// arrays come from one pass. A null input leaves allLayers unchanged.
			allLayers = buildLayerInfos(layers, ri, visibleLayerIds,
					invisibleLegendLayerIds);

			this.layers = ri.toArray(new ArcGISLayerInfo[0]);
		} else {
			this.layers = new ArcGISLayerInfo[0];
		}
	}

	/**
	 * Processes map service information to a structure of dynamic map service
	 * layers.
	 * 
	 * @param serviceInfo
	 *            map service information
	 * @param resultList
	 *            receives the top-level layers
	 * @param startLayersVisible
	 *            sorted ids of layers that are initially visible
	 * @param startLayersInvisibleInLegend
	 *            sorted ids of layers that do not show in the legend
	 * @return all layers, with a flat structure
	 */
	static ArcGISLayerInfo[] buildLayerInfos(LayerServiceInfo[] serviceInfo,
			ArrayList<ArcGISLayerInfo> resultList, int[] startLayersVisible, int[] startLayersInvisibleInLegend) {
		ArrayList<ArcGISLayerInfo> flatList = new ArrayList<ArcGISLayerInfo>();
		LinkedHashMap<Integer, ArcGISLayerInfo> nodeMap = new LinkedHashMap<Integer, ArcGISLayerInfo>();
		LinkedHashMap<ArcGISLayerInfo, Integer> nodeMapChild = new LinkedHashMap<ArcGISLayerInfo, Integer>();
		// First pass: every layer is created and indexed by id, and children are only recorded.
		// The second pass links them, so a child listed before its parent is still attached. With
		// duplicate ids, the last one wins in nodeMap.
		for (LayerServiceInfo gli : serviceInfo) {
			ArcGISLayerInfo node = createLayerInfo(gli, null, startLayersVisible, startLayersInvisibleInLegend);
			nodeMap.put(gli.getId(), node);
			flatList.add(node);
			if (gli.getParentLayerId() >= 0) {
				// set child later
				nodeMapChild.put(node, gli.getParentLayerId());
			} else {
				// top layers
				resultList.add(node);
			}
		}
		for (Map.Entry<ArcGISLayerInfo, Integer> entry : nodeMapChild.entrySet()) {
			if (entry.getKey() == null) {
				continue;
			}
			ArcGISLayerInfo parentLayerInfo = nodeMap.get(entry.getValue());
			// A child whose parent id is not in the service stays in the flat list but sits under
			// no parent and is not a top-level layer.
			if (parentLayerInfo == null) {
				continue;
			}
			ArcGISLayerInfo myLayerInfo = entry.getKey();
			parentLayerInfo.layers.add(myLayerInfo);
			myLayerInfo.parentLayer = parentLayerInfo;
		}

		return flatList.toArray(new ArcGISLayerInfo[0]);
	}

	/** time support */
	@Override
	public boolean isTimeAware() {
		// Time awareness needs both initialization and time info from the service. Before
		// initialization, getTimeExtent returns null and export sends no time parameters.
		return isInitialized() && timeInfo != null;
	}

	public Map<Integer, TimeOptions> getTimeOptions() {
		return this.timeOptions;
	}

	/**
	 * Sets the time options of sublayers with time-enabled data. A null or
	 * empty map clears the current time options.
	 * 
	 * @param times
	 *            Map( Key: subLayer id, Value: Time Info)
	 * 
	 */
	public void setTimeOptions(Map<Integer, TimeOptions> times) {
		// A non-empty map is merged, not replaced: ids it does not mention keep their earlier
		// options.
		if (times == null || times.isEmpty()) {
			this.timeOptions.clear();
		} else {
			this.timeOptions.putAll(times);

		}
	}

	@Override
	public TimeExtent getTimeExtent() {
		return isTimeAware() ? timeInfo.getTimeExtent() : null;
	}

	/**
	 * 
	 * @return the time interval set in app.
	 */
	@Override
	public TimeExtent getTimeInterval() {
		return timeInterval;
	}

	/**
	 * Sets the time interval for showing the dynamic layer to the client and
	 * refreshes the layer.
	 * 
	 * @param timeInterval
	 *            The time interval for showing the dynamic layer to the client.
	 */
	@Override
	public void setTimeInterval(TimeExtent timeInterval) {
		this.timeInterval = timeInterval;
		// The new interval takes effect only through the refresh, which exports a new image.
		refresh();
	}

	@Override
	public TimeInfo getTimeInfo() {
		return this.timeInfo;
	}

	/**
	 * @return MapServiceCapabilities
	 */
	public MapServiceCapabilities getCapabilities() {
		return capabilities;
	}

	/**
	 * The top-level layers in the map service.
	 * 
	 * @return The top-level layers in the map service.
	 */
	public ArcGISLayerInfo[] getLayers() {
		return this.layers;
	}

	/**
	 * All of layers in the map service, with a flat structure.
	 * 
	 * @return All of layers in the map service, with a flat structure.
	 */
	public ArcGISLayerInfo[] getAllLayers() {
		return this.allLayers;
	}

	/**
	 * Handles the export image dynamic task.
	 * 
	 * @param width
	 *            the width of the image, in pixels.
	 * @param height
	 *            the height of the image, in pixels.
	 * @param env
	 *            the extent to export.
	 * @return the exported image bytes.
	 * @throws Exception
	 */
	@Override
	protected byte[] getImage(int width, int height, Envelope env)
			throws Exception {
		return exportImage(width, height, env, getAllLayers());
	}

	/**
	 * Handles the export image dynamic task.
	 * 
	 * @param width
	 *            the width of the image, in pixels.
	 * @param height
	 *            the height of the image, in pixels.
	 * @param env
	 *            the extent to export.
	 * @param layers
	 *            List of layers
	 * @return the exported image bytes.
	 * @throws Exception
	 */
	byte[] exportImage(int width, int height, Envelope env,
			ArcGISLayerInfo[] layers) throws Exception {
		MapExportParams params = new MapExportParams(env, getSpatialReference(),
				width, height);
		params.setLayerDefs(getLayerDefinitions());
		params.setWrapAroundEnabled(isWrapAroundEnabled());
		params.setCenterMeridian(getCenterMeridan());
		params.setCrossDateline(isCrossDateline());

		// Dynamic layers are sent only after initialization and only when the service supports
		// them. The stored infos are updated in place on the way; see getRequestedDynamicLayers.
		if (isDynamicLayersSupported() && this.dynamicLayerInfos != null)
			params.setDynamicLayers(getRequestedDynamicLayers());
		ExportMapTask task = new ExportMapTask(params, getUrl(),
				getCredentials());

		// The layers parameter lists only the leaf layers that are hidden, either themselves or
		// through any ancestor. For example, leaf 3 visible under hidden group 1 gives "3". If
		// every leaf is visible, an empty string is sent. Group layers are never listed.
		if (layers != null && layers.length > 0) {
			StringBuilder sb = new StringBuilder();

			// ids of leaf layers that are not visible
			boolean addOn = false;
			for (ArcGISLayerInfo desLayer : layers) {
				if ((desLayer.getLayers() == null || desLayer.getLayers().length < 1)) {
					if (isLayerVisible(desLayer)) {
						continue;
					}

					if (!addOn) {
						addOn = true;
					} else {
						sb.append(",");
					}

					sb.append(desLayer.id);
				}
			}
			params.setLayers(sb.toString());
		}

		params.setDpi(this.getDpi());
		params.setImageSR(this.getSpatialReference());
		// Time options and the interval are sent only when the layer is time aware. An interval
		// set earlier is ignored until then.
		if (isTimeAware()) {
			params.setTimeOptions(this.timeOptions);
			if (timeInterval != null)
				params.setTime(timeInterval);
		}

		return task.exportMap();
	}

	private boolean isLayerVisible(ArcGISLayerInfo desLayer) {

		// A layer counts as visible only if it and every ancestor are visible. The recursion walks
		// up the parentLayer links set in buildLayerInfos.
		if (desLayer.getParentLayer() != null)

			return desLayer.visible & isLayerVisible(desLayer.getParentLayer());

		return desLayer.visible;
	}

	/**
	 * Create default ArcGISLayerInfo and also its parent and child relation
	 * 
	 * @param lyrServiceInfo
	 *            layer service information
	 * @param parentLyrs
	 *            parent layer to add the new layer to, can be null
	 * @return ArcGISLayerInfo
	 */
	static ArcGISLayerInfo createLayerInfo(LayerServiceInfo lyrServiceInfo,
			ArcGISLayerInfo parentLyrs, int[] startLayersVisible,
			int[] startLayersInvisibleInLegend) {
		ArcGISLayerInfo rli = new ArcGISLayerInfo(lyrServiceInfo.getName(),
				lyrServiceInfo.getId());
		rli.setMinScale(lyrServiceInfo.getMinScale());
		rli.setMaxScale(lyrServiceInfo.getMaxScale());

		// A non-empty start list decides visibility by membership alone. A null or empty list
		// falls back to the service's default visibility. The list must be sorted ascending.
		rli.visible = startLayersVisible != null
				&& startLayersVisible.length > 0 ? Arrays.binarySearch(
						startLayersVisible, rli.id) >= 0
						: lyrServiceInfo.isDefaultVisibility();

		// A layer is left out of the legend only when its id is in the sorted invisible-legend
		// list.
		rli.showLegend = startLayersInvisibleInLegend == null
				|| startLayersInvisibleInLegend.length <= 0
				|| !(Arrays.binarySearch(
						startLayersInvisibleInLegend, rli.id) >= 0);
		if (parentLyrs != null) {
			parentLyrs.addLayer(rli);
		}
		rli.layerServiceInfo = lyrServiceInfo;
		return rli;
	}

	Map<Integer, String> layerDefinitions = null;

	/**
	 * Returns the layer definition query sql map.
	 * 
	 * @return the layer definition query sql map.
	 */
	public Map<Integer, String> getLayerDefinitions() {
		return this.layerDefinitions;
	}

	/**
	 * @param indexOfLayer
	 *            indexOfLayer
	 * @return query url of indexOfLayer
	 */
	@Override
	public final String getQueryUrl(int indexOfLayer) {
		String url = super.getQueryUrl(indexOfLayer);
		// The fallback is built only for leaf layers, those with no sublayer ids. Group layers,
		// and any call before the service info exists, return null.
		if (url == null) {
			MapServiceInfo serviceInfo = getMapServiceInfo();
			if (serviceInfo == null) {
				return null;
			}
			LayerServiceInfo[] lyrServiceInfos = serviceInfo
					.getMapServiceLayerInfos();
			if (lyrServiceInfos != null) {
				for (LayerServiceInfo lsi : lyrServiceInfos) {
					if (lsi.getId() == indexOfLayer && ((lsi.getSubLayerIds() == null || (lsi
							.getSubLayerIds() != null && lsi.getSubLayerIds().size() == 0)))) {
						url = getUrl() + "/" + indexOfLayer;
						break;
					}
				}
			}
		}

		return url;
	}

	/**
	 * @param layerDefinitions
	 *            the definition expressions per sublayer id used when the map
	 *            server exports the image.
	 */
	public void setLayerDefinitions(Map<Integer, String> layerDefinitions) {
		this.layerDefinitions = layerDefinitions;
	}

	/**
	 * Gets the popup setting of a layer
	 * 
	 * @param indexOfLayer
	 *            the index of the layer in the service
	 * @return the popup
	 */
	@Override
	@Deprecated
	public ArcGISPopupInfo getPopupInfo(int indexOfLayer) {
		ArcGISPopupInfo popupInfo = super.getPopupInfo(indexOfLayer);
		// A popup that has no layer info yet triggers a blocking fetch on the calling thread. A
		// failure is only logged, and the popup is returned without it.
		if (popupInfo != null && popupInfo.layerServiceInfo == null) {
			try {
				popupInfo.fetchLayerInfo(popupInfo.webMapLayerUrl, credentials);
			} catch (Exception e) {
				Log.e("ArcGIS", "url =" + getUrl(), e);
			}
		}
		return popupInfo;
	}

	/**
	 * Creates a popup setting PopupInfo of a layer
	 * 
	 * @param indexOfLayer
	 *            the index of the layer in the service
	 * @return the popup
	 * @deprecated Use createPopupInfo(int, CallbackListener) instead
	 */
	@Deprecated
	public ArcGISPopupInfo createPopupInfo(int indexOfLayer) {
		ArcGISPopupInfo popupInfo = getPopupInfo(indexOfLayer);
		// On a failed fetch, the exception is logged and a popup without field infos is returned,
		// not null.
		if (popupInfo == null) {
			popupInfo = new ArcGISPopupInfo(new PopupInfo());
			try {
				popupInfo.fetchLayerInfo(getUrl() + "/" + indexOfLayer,
						credentials);
				LinkedHashMap<String, PopupFieldInfo> fieldInfos = new LinkedHashMap<String, PopupFieldInfo>();
				// Each field becomes a popup field keyed by name and labelled with its alias. The
				// LinkedHashMap keeps the service's field order.
				for (Field f : popupInfo.layerServiceInfo.getFields()) {
					PopupFieldInfo fieldInfo = new PopupFieldInfo();
					fieldInfo.setFieldName(f.getName());
					fieldInfo.setLabel(f.getAlias());
					fieldInfos.put(f.getName(), fieldInfo);
				}
				popupInfo.setFieldInfos(fieldInfos);
			} catch (Exception e) {
				Log.e("ArcGIS", "url =" + getUrl(), e);
			}
		}
		return popupInfo;
	}

	/**
	 * Create an PopupInfo asynchronously
	 * 
	 * @param sublayerId
	 *            layer or sublayer id
	 * @param callback
	 *            {@link CallbackListener}
	 * @return A Future that in the CallbackListener.onCallback() method, A
	 *         {@link ArcGISPopupInfo} object is passing. If error occurred in
	 *         getting PopupInfo, {@link CallbackListener#onError(Throwable)}
	 *         will be called.
	 */
	public Future<ArcGISPopupInfo> createPopupInfo(int sublayerId, final CallbackListener<ArcGISPopupInfo> callback) {
		return ThreadPools.ioPool.submit(new Callable<ArcGISPopupInfo>() {
			@Override
			public ArcGISPopupInfo call() throws Exception {
				ArcGISPopupInfo popupInfo = ArcGISDynamicMapServiceLayer.super.getPopupInfo(sublayerId);
				try {
					// A task cancelled before it starts fails with InterruptedException, so no
					// request is made.
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException();
					} else if (popupInfo == null) {
						popupInfo = new ArcGISPopupInfo(new PopupInfo());
						// The per-layer cache is checked first, and only a miss goes to the
						// network. The entry is written even when the fetch returns null, so a
						// null entry causes a new fetch next time.
						popupInfo.layerServiceInfo = layerServiceInfos.get(sublayerId);
						if (popupInfo.layerServiceInfo == null) {
							popupInfo.layerServiceInfo = new LayerServiceInfoTask(
									ArcGISDynamicMapServiceLayer.this.getUrl() + "/" + sublayerId,
									credentials).fetchLayerServiceInfo();
							layerServiceInfos.put(sublayerId, popupInfo.layerServiceInfo);
						}
						// The fields are built from the cached info as well as from a fetched one.
						if (popupInfo.layerServiceInfo != null) {
							LinkedHashMap<String, PopupFieldInfo> fieldInfos = new LinkedHashMap<String, PopupFieldInfo>();
							for (Field f : popupInfo.layerServiceInfo.getFields()) {
								PopupFieldInfo fieldInfo = new PopupFieldInfo();
								fieldInfo.setFieldName(f.getName());
								fieldInfo.setLabel(f.getAlias());
								fieldInfos.put(f.getName(), fieldInfo);
							}
							popupInfo.setFieldInfos(fieldInfos);
						}
					} else if (popupInfo != null && popupInfo.layerServiceInfo == null) {
						popupInfo.layerServiceInfo = layerServiceInfos.get(sublayerId);
						if (popupInfo.layerServiceInfo == null) {
							popupInfo.layerServiceInfo = new LayerServiceInfoTask(
									ArcGISDynamicMapServiceLayer.this.getUrl() + "/" + sublayerId,
									credentials).fetchLayerServiceInfo();
							layerServiceInfos.put(sublayerId, popupInfo.layerServiceInfo);
						}
					}
				} catch (Exception e) {
					popupInfo = null;
					if (callback != null) {
						callback.onError(e);
					}
					throw e;
				} finally {
					if (callback != null) {
						callback.onCallback(popupInfo);
					}
				}
				return popupInfo;
			}
		});
	}

	/**
	 * Fetches an PopupInfo asynchronously
	 * 
	 * @param sublayerId
	 *            layer or sublayer id
	 * @param callback
	 *            {@link CallbackListener}
	 * @return A Future that in the CallbackListener.onCallback() method, A
	 *         {@link ArcGISPopupInfo} object is passing. If error occurred in
	 *         getting PopupInfo, {@link CallbackListener#onError(Throwable)}
	 *         will be called.
	 */
	public Future<ArcGISPopupInfo> fetchPopupInfo(int sublayerId, final CallbackListener<ArcGISPopupInfo> callback) {
		return ThreadPools.ioPool.submit(new Callable<ArcGISPopupInfo>() {
			@Override
			public ArcGISPopupInfo call() throws Exception {
				// Unlike createPopupInfo, this never builds a new popup. With no popup configured
				// for the sublayer, the result is null.
				ArcGISPopupInfo popupInfo = ArcGISDynamicMapServiceLayer.super.getPopupInfo(sublayerId);
				try {
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException();
					} else if (popupInfo != null && popupInfo.layerServiceInfo == null) {
						popupInfo.layerServiceInfo = layerServiceInfos.get(sublayerId);
						if (popupInfo.layerServiceInfo == null) {
							popupInfo.layerServiceInfo = new LayerServiceInfoTask(
									ArcGISDynamicMapServiceLayer.this.getUrl() + "/" + sublayerId,
									credentials).fetchLayerServiceInfo();
							layerServiceInfos.put(sublayerId, popupInfo.layerServiceInfo);
						}
					}
				} catch (Exception e) {
					popupInfo = null;
					if (callback != null) {
						callback.onError(e);
					}
					throw e;
				} finally {
					if (callback != null) {
						callback.onCallback(popupInfo);
					}
				}
				return popupInfo;
			}
		});
	}

	private Map<Integer, LayerServiceInfo> layerServiceInfos = new HashMap<Integer, LayerServiceInfo>();

	/**
	 * Get LayerServiceInfo synchronously. Returns the instance cached by
	 * {@link #fetchLayerServiceInfo(int, CallbackListener)}.
	 * 
	 * @param sublayerId
	 *            layer or sublayer id
	 * @return cached instance of LayerServiceInfo or null if none is cached
	 */
	public LayerServiceInfo getLayerServiceInfo(int sublayerId) {
		return layerServiceInfos == null ? null
				: layerServiceInfos.get(sublayerId);
	}

	/**
	 * Fetch a LayerServiceInfo object asynchronously
	 * 
	 * @param sublayerId
	 *            layer or sublayer id
	 * @param callback
	 *            {@link CallbackListener}
	 * @return A Future that in the CallbackListener.onCallback() method, A
	 *         {@link LayerServiceInfo} object is passing to be used. If error
	 *         occurred in getting LayerServiceInfo,
	 *         {@link CallbackListener#onError(Throwable)} will be called.
	 */
	public Future<LayerServiceInfo> fetchLayerServiceInfo(int sublayerId, final CallbackListener<LayerServiceInfo> callback) {
		return ThreadPools.ioPool.submit(new Callable<LayerServiceInfo>() {
			@Override
			public LayerServiceInfo call() throws Exception {
				// The cache is consulted before any request. Concurrent calls for the same id can
				// both miss and both fetch, and the last one stored wins.
				LayerServiceInfo layerServiceInfo = layerServiceInfos.get(sublayerId);
				try {
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException();
					} else if (layerServiceInfo == null) {
						layerServiceInfo = new LayerServiceInfoTask(
								ArcGISDynamicMapServiceLayer.this.getUrl() + "/" + sublayerId,
								credentials).fetchLayerServiceInfo();
						layerServiceInfos.put(sublayerId, layerServiceInfo);
					}
				} catch (Exception e) {
					layerServiceInfo = null;
					if (callback != null) {
						callback.onError(e);
					}
					// As with the popup methods, a failure calls onError and then
					// onCallback(null), and the Future fails with the same exception.
					throw e;
				} finally {
					if (callback != null) {
						callback.onCallback(layerServiceInfo);
					}
				}
				return layerServiceInfo;
			}
		});
	}

	private boolean legendRetrieved;

	/**
	 * @return true if the legend information has been retrieved
	 */
	public boolean retrieveLegendInfo() {
		// Once retrieval succeeds, it is not repeated. A failed attempt is retried on the next
		// call. Nothing happens while the legend is hidden.
		if (!legendRetrieved && isShowLegend()) {
			legendRetrieved = retrieveLegend((MapServiceInfo) serviceInfo, allLayers,
					getCredentials());
		}
		return legendRetrieved;
	}

	/**
	 * Sends request for legend information and sets the results to the arc gis layers array
	 * 
	 * @param serviceInfo
	 *            map service info
	 * @param legendLayers
	 *            LegendLayers
	 * @param cred
	 *            user credential
	 * @return true if retrieving is successful
	 */
	static boolean retrieveLegend(MapServiceInfo serviceInfo,
			ArcGISLayerInfo[] legendLayers, UserCredentials cred) {
		boolean legendRetrieved = false;
		try {
			com.esri.core.internal.legend.ags.LegendRetriever layerLegends = new com.esri.core.internal.legend.ags.LegendRetriever(
					legendLayers, serviceInfo.getUrl(), cred);
			// Any exception, including one from a null or non-map service info, reads as "not
			// retrieved" rather than propagating.
			legendRetrieved = layerLegends.retrieve();
		} catch (Exception e1) {
			// ignore
		}
		return legendRetrieved;
	}

	/**
	 * @return true only if dynamic layers are supported by the service and
	 *         this layer is initialized.
	 */
	public boolean isDynamicLayersSupported() {
		// Before initialization this is always false, even if the service supports dynamic layers.
		return isInitialized() ? this.dynamicLayersSupported : false;
	}

	/**
	 * Sets the dynamic layer infos used when exporting the map. A null or
	 * empty list clears the current dynamic layer infos.
	 * 
	 * @param dynamicLayerInfos
	 *            A List of Dynamic layer infos
	 */
	public void setDynamicLayerInfos(List<DynamicLayerInfo> dynamicLayerInfos) {
		// A null or empty list clears the current list in place. A non-empty list replaces the
		// field with the caller's own list object, so later changes to that list affect export.
		if (dynamicLayerInfos == null || dynamicLayerInfos.isEmpty()) {
			if (this.dynamicLayerInfos != null)
				this.dynamicLayerInfos.clear();
			else
				this.dynamicLayerInfos = dynamicLayerInfos;
		} else
			this.dynamicLayerInfos = dynamicLayerInfos;
	}

	private boolean dynamicLayersSupported = false;
	private List<DynamicLayerInfo> dynamicLayerInfos = new ArrayList<DynamicLayerInfo>();

	/**
	 * Creates dynamic layer infos for the initially visible layers, or for
	 * the visible layers when no initial layers were given.
	 * 
	 * @return a List of Dynamic layer infos; empty if dynamic layers are not
	 *         supported
	 */
	public List<DynamicLayerInfo> createDynamicLayerInfos() {
		List<DynamicLayerInfo> dynamicLayerInfos = new ArrayList<DynamicLayerInfo>();
		if (this.dynamicLayersSupported) {
			// The visible ids given at construction take precedence. Only when none were given are
			// the layers currently visible in allLayers used.
			if (this.visibleLayerIds != null && this.visibleLayerIds.length > 0) {
				for (int id : visibleLayerIds) {
					dynamicLayerInfos.add(new DynamicLayerInfo(id));
				}
			} else if (this.allLayers != null && this.allLayers.length > 0) {
				for (ArcGISLayerInfo layerInfo : this.allLayers) {
					if (layerInfo.isVisible())
						dynamicLayerInfos.add(new DynamicLayerInfo(layerInfo
								.getId()));
				}
			}
		}
		return dynamicLayerInfos;
	}

	/**
	 * 
	 * @return a List of Dynamic layer infos
	 */
	public List<DynamicLayerInfo> getDynamicLayerInfos() {
		return dynamicLayerInfos;
	}

	/**
	 * Sets drawing options - such as drawing color, labels, etc - for layers.
	 * A null or empty map clears the current drawing options.
	 * 
	 * @param drawingOptions
	 *            , {key:sublayerId, value:DrawingOptions of sublayer}
	 */
	public void setDrawingOptions(Map<Integer, DrawingInfo> drawingOptions) {
		// As with time options, a non-empty map merges into the existing options rather than
		// replacing them.
		if (drawingOptions == null || drawingOptions.isEmpty())
			this.drawingOptions.clear();
		else
			this.drawingOptions.putAll(drawingOptions);
	}

	/**
	 * Returns the drawing options - such as drawing color, labels, etc - for
	 * layers.
	 * 
	 * @return a map of {key:sublayerId, value:DrawingOptions of sublayer}
	 */
	public Map<Integer, DrawingInfo> getDrawingOptions() {
		return this.drawingOptions;
	}

	private final Map<Integer, DrawingInfo> drawingOptions = new HashMap<Integer, DrawingInfo>();
	private TimeInfo timeInfo;
	private Map<Integer, TimeOptions> timeOptions = new HashMap<Integer, TimeOptions>();
	private TimeExtent timeInterval;
	private MapServiceCapabilities capabilities = null;
	/**
	 * Top-level layers only. Children are reached through each layer's sublayer list.
	 */
	private ArcGISLayerInfo[] layers = null;// top layers
	private ArcGISLayerInfo[] allLayers = null;// all layers
	int[] visibleLayerIds;
	int[] invisibleLegendLayerIds;

	private List<DynamicLayerInfo> getRequestedDynamicLayers() {
		List<DynamicLayerInfo> requestedLyrs = new ArrayList<DynamicLayerInfo>();
		// The stored DynamicLayerInfo objects are changed in place, so drawing info, definitions
		// and time options set here remain on them after the export.
		for (DynamicLayerInfo desInfo : this.dynamicLayerInfos) {

			int id = desInfo.getId();

			if (!isSublayerVisible(id))
				continue;

			if (drawingOptions != null) {
				DrawingInfo sLayerOfdrawOption = drawingOptions
						.get(id);
				if (sLayerOfdrawOption != null)
					desInfo.setDrawingInfo(sLayerOfdrawOption);
			}
			if (layerDefinitions != null) {
				String sLayerOfDefSQL = layerDefinitions.get(id);
				// An empty definition string is not applied, so the info keeps any definition it
				// already had.
				if (sLayerOfDefSQL != null && sLayerOfDefSQL.length() > 0) {
					desInfo.setDefinitionExpression(sLayerOfDefSQL);
				}
			}

			if (timeOptions != null) {
				TimeOptions timeOfsLayer = timeOptions.get(id);
				if (timeOfsLayer != null) {
					desInfo.setLayerTimeOptions(timeOfsLayer);

				}
			}
			requestedLyrs.add(desInfo);
		}
		return requestedLyrs;
	}

	private boolean isSublayerVisible(int id) {

		// Linear search over all layers, which needs allLayers to be set; export reaches this only
		// after initialization. Ids not found are treated as visible and still requested.
		for (ArcGISLayerInfo lyr : this.allLayers) {
			if (lyr.getId() == id) {
				return lyr.isVisible();
			}
		}

		return true;
	}

}
