package com.esri.android.map;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.android.map.popup.Popup;
import com.esri.android.map.popup.PopupLayer;
import com.esri.android.map.popup.PopupLayoutInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.RuntimeHelper;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Feature;
import com.esri.core.portal.WebMapLayer;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A base class for layers.
 */
public abstract class Layer {
	
	protected volatile long nativeHandle = 0;
	boolean visible = true;
	float opacity = 1.0f;

	Map<Integer, String> queryUrls = null;
	private double minScale = Double.NaN;
	private double maxScale = Double.NaN;
	private volatile boolean recycled = false;

	private String webMapLayerID;

	// owning map surface
	MapSurface mapSurface = null;

	static {
		RuntimeHelper.initialize();
	}

	// init state: 0 = uninitialized, 1 = successful, -1 = failed
	private final AtomicInteger initState = new AtomicInteger(0);
	
 	private Future<?> initFuture;

 	transient Handler callbackHandler = null;
	final transient Handler statusHandler = createStatusHandler();

	protected UserCredentials credentials = null;
	private boolean webMapBaselayer = false;
	private boolean showLegend = true;
	protected Object serviceInfo = null;

	Layer parent = null;
	
	private boolean renderNativeResolution = false;
	float dpi = -1.f;
	
	String url;
	int urlHashCode;
	private String title;
	
	protected Map<Integer, ArcGISPopupInfo> popUpInfos;
	private SpatialReference defaultSpatialReference;
	private Envelope fullExtent;
	private String name;
	OnStatusChangedListener statusListener;
	private int displayLevel = 0;
	private WeakReference<WebMapLayerLoader> webMapLoaderRef;
	private WeakReference<WebMapLayer> webMapLayerRef;

	/**
	 * Creates a new layer with handle.
	 * 
	 * @param handle
	 *            the internal handle to be set
	 */
	protected Layer(long handle) {
		nativeHandle = handle;
	}

	/**
	 * Creates a new layer, whose native layer is created according to <code>initLayer</code> parameter.
	 * 
	 * @param initLayer
	 *            If <code>true</code> the native layer is created right away via {@link Layer#create()}. If
	 *            <code>false</code> the subclass calls {@link Layer#create()} when appropriate and keeps the
	 *            returned handle in {@link Layer#nativeHandle}.
	 * 
	 */
	protected Layer(boolean initLayer) {
		if(initLayer)
			nativeHandle = create();
	}
	
	/**
	 * Creates a new layer.
	 */
	public Layer() {
		nativeHandle = create();
	}
	
	private Handler createStatusHandler() {
		// Messages are handled on the main looper, so the listener runs on the UI thread even when
		// the status change comes from the service executor. A message is reported as consumed
		// only when a listener is set.
		return new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				boolean consumed = false;
				if (statusListener != null) {
					statusListener.onStatusChanged(
							Layer.this,
							STATUS.fromInt(msg.getData()
									.getInt("status")));
					consumed = true;
				}
				return consumed;
			}});
	}

	void setServiceInfo(Object object) {
		serviceInfo = object;
	}

	Object getServiceInfo() {
		return serviceInfo;
	}

	void bindWebMapLayer(WebMapLayerLoader webMapLoader, WebMapLayer webMapLayer) {
		this.webMapLoaderRef = new WeakReference<WebMapLayerLoader>(webMapLoader);
		this.webMapLayerRef = new WeakReference<WebMapLayer>(webMapLayer);
		if (webMapLayer != null)
			webMapLayerID = webMapLayer.getID();
	}

	@SuppressWarnings("unchecked")
	protected  <T> T loadServiceInfo(Callable<T> task) throws Exception {
		T result = null;
		// Both references are weak; if either target has been collected, the task runs directly
		// instead of going through the web map loader.
		final WebMapLayer webMapLayer = webMapLayerRef == null ? null : webMapLayerRef.get();
		final WebMapLayerLoader webMapLoader = webMapLoaderRef == null ? null : webMapLoaderRef.get();
		if (webMapLayer == null  || webMapLoader == null) {
			return ((ServiceTask<T>)task).execute();
		}
		ServiceInfoLoading.LoadResult<T> loadRes = webMapLoader.loadServiceInfo(((ServiceTask<T>)task), this, webMapLayer);
		// A null result from the loader leaves credentials untouched and returns null.
		if(loadRes != null) {
			credentials = loadRes.credentials;
			result = loadRes.value;
		}
		
		return result;
	}
	
	/**
	 * Credentials are stored before serviceInfo is cleared and initialization is resubmitted, so
	 * initLayer sees the new credentials and must fetch service info again.
	 */
	public void reinitializeLayer(UserCredentials credentials) {
		setCredentials(credentials);
		serviceInfo = null;
		initializeAsync();
	}
	
	/* package-private */ void initializeAsync() {
		// If the executor rejects the task, initFuture keeps its previous value and
		// waitForInitialized may wait on an older run or return at once.
		try {
			initFuture = getServiceExecutor().submit(new Runnable() {
				
				@Override
				public void run() {
					initLayer();	
				}
			});
		} catch (RejectedExecutionException e) {
			// rejected by the executor, ignore
		}
	}

 	/**
 	 * Returns immediately when initialization was never submitted. Otherwise it blocks the caller
 	 * until initLayer finishes and rethrows its failure wrapped in ExecutionException.
 	 */
 	protected void waitForInitialized() throws InterruptedException, ExecutionException {
 		if(initFuture != null) 		
 			initFuture.get(); // wait until initialized
 	}
	
	/**
	 * Creates the native layer.
	 * 
	 * @return the handle of the newly created layer
	 */
	abstract protected long create();
	
	/**
	 * Initializes the layer. Run on the service executor by {@link #reinitializeLayer(UserCredentials)}.
	 */
	abstract protected void initLayer();
	
 	@Override
 	protected void finalize() throws Throwable {
		recycle();
	}

	/**
	 * Releases resources occupied by the native layer instance.
	 * 
	 * @remarks The Layer class is partially backed by native objects. Use this method to release any native resources
	 *          occupied by this instance.
	 */

	public void recycle() {
		// The handle is zeroed under the lock before nativeRelease runs, so a second call from
		// finalize or another thread sees 0 and never releases the same native object twice.
		synchronized (this) {
			if (nativeHandle != 0) {
				// clean up native object
				long nhandle = nativeHandle;
				nativeHandle = 0;
				nativeRelease(nhandle);
				recycled = true;
			}
		}
	}

	/** Whether the layer has been recycled or not.
	 * 
	 * @return {@code true} if the layer has been recycled, {@code false} otherwise.
	 */
	
	public boolean isRecycled() {
		return recycled;
	}

	/**
	 * Returns whether this layer is currently visible or not.
	 * 
	 * @return <code>true</code> if layer is visible, and <code>false</code> if is not visible.
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Sets layer's visibility.
	 * 
	 * @param visible
	 *            the visible toggle
	 */
	public void setVisible(boolean visible) {
		// Without a native layer the call is ignored and the cached flag stays unchanged, so
		// isVisible keeps reporting the last value the native side accepted.
		if (nativeHandle != 0) {
			nativeSetVisible(nativeHandle, visible);
			this.visible = visible;
		}
	}

	/**
	 * Native method to set visibility.
	 *
	 * @param nativeHandle	Native handle.
	 * @param visible		Boolean signifying the visibility of the layer.
	 */
	native void nativeSetVisible(long nativeHandle, boolean visible);

	/**
	 * Returns the opacity of this layer.
	 * 
	 * @return a float value representing the opacity
	 */
	public float getOpacity() {
		return opacity;
	}

	/**
	 * Applies an opacity to the layer.
	 * 
	 * @param opacity
	 *            the opacity value
	 */
	public void setOpacity(float opacity) {
		// Same rule as setVisible: the opacity cache only changes when the native layer exists and
		// received the value.
		if (nativeHandle != 0) {
			nativeSetOpacity(nativeHandle, opacity);
			this.opacity = opacity;
		}
	}

	/**
	 * The native method to set opacity.
	 * @param nativeHandle	the handle to native layer.
	 * @param opacity		float value signifying the opacity.
	 */
	native void nativeSetOpacity(long nativeHandle, float opacity);

	/**
	 * Registers an <code>OnStatusChangedListener</code> for receiving status update events.
	 * 
	 * @param onStatusChangedListener
	 *            the listener used
	 * 
	 * @see OnStatusChangedListener#onStatusChanged(Object, STATUS)
	 */
	public void setOnStatusChangedListener(OnStatusChangedListener onStatusChangedListener) {
		statusListener = onStatusChangedListener;
	}

	protected void changeStatus(STATUS status) {
		// Any status other than INITIALIZED marks the layer as failed (-1), not uninitialized, so
		// isInitialized stays false until a later INITIALIZED status arrives.
		setInitialized(status == STATUS.INITIALIZED);
		dispatchStatus(statusHandler, status);
		// Failures also go to the callback handler, always re-coded as LAYER_LOADING_FAILED while
		// keeping the original status's error.
		if(status != STATUS.INITIALIZED) {
			dispatchStatus(callbackHandler,
					STATUS.fromInt(STATUS.LAYER_LOADING_FAILED.getValue(), status.getError()));
		}
	}
	
	/**
	 * A null handler is skipped, so callers may dispatch before callbackHandler is assigned. The
	 * status travels as an int under the key "status", which the handler created by
	 * createStatusHandler reads back.
	 */
	private void dispatchStatus(Handler hdl, STATUS status) {
		if(hdl != null) {
			Message msg = hdl.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("status", status.getValue());
			msg.setData(b);
			msg.obj = this;
			hdl.sendMessage(msg);
		}
	}
	
	private void setInitialized(boolean initialized) {
		this.initState.set(initialized ? 1 : -1);
	}
	
	/**
	 * Whether this layer is initialized.
	 * 
	 * @return <code>true</code> if initialized, <code>false</code> otherwise.
	 */
	public boolean isInitialized() {
		return this.initState.get() == 1;
	}

	/**
	 * Returns the name of this layer.
	 * 
	 * @return the layer name.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		// The name is always kept on the Java side, but only a non-empty name is passed to the
		// native layer.
		if (nativeHandle != 0 && name != null && name.length() > 0) {
			nativeSetName(nativeHandle, name);
		}
	}

	/**
	 * The native method to set layer name.
	 *
	 * @param nativeHandle	the native handle.
	 * @param name	String passed to set as the layer name.
	 */
	native void nativeSetName(long nativeHandle, String name);


	/**
	 * Sets a url for the layer.
	 * It calculates and sets the hashCode of the url.
	 * 
	 * @param url	String passed to set as the layer url.
	 */
	protected void setUrl(String url) {
		// A null url is ignored, so the previous url and its hash remain.
		if (url == null)
			return;
		
		this.url = url;
		urlHashCode = url.hashCode();
	}
	
	/**
	 * Returns the URL that points to the resource associated with this layer.
	 * 
	 * @return a string representing URL.
	 */
	public String getUrl() {
		return url;
	}
	
	public void setQueryUrls(Map<Integer, String> urls) {
		queryUrls = urls;
	}
	
	public String getQueryUrl(int layerId) {
		return queryUrls == null ? null : queryUrls.get(layerId);
	}
	
	public int getUrlHashCode() {
		return urlHashCode;
	}

	/**
	 * Sets the initial extent for this layer.
	 * 
	 * @param e
	 *            the {@link Envelope} to be used as an initial extent
	 */
	protected void setInitialExtent(Envelope e) {
		if (nativeHandle != 0 && e != null) {
			nativeSetInitialExtent(nativeHandle, e.getXMin(), e
					.getYMin(), e.getXMax(), e.getYMax());
		}
	}

	/**
	 * Returns the credentials that may be needed to access a secure resource for this layer.
	 * 
	 * @return the credentials for this layer
	 */
	public UserCredentials getCredentials() {
		// Both getter and setter copy the credentials, so callers never share the instance held by
		// this layer.
		return credentials==null?null:credentials.getCopy();
	}

	/**
	 * Sets the credentials for a secured resource for this layer.
	 * 
	 * @param credentials
	 *            the credential to be set
	 */
	protected void setCredentials(UserCredentials credentials) {
		this.credentials = credentials ==null?null:credentials.getCopy();
	}

	/**
	 * The native method to set the initial extent.
	 *
	 * @param nativeHandle	the native handle
	 * @param xmin			the minimum x value
	 * @param ymin			the minimum y value
	 * @param xmax			the maximum x value
	 * @param ymax			the maximum y value
	 */
	native void nativeSetInitialExtent(long nativeHandle, double  xmin, double  ymin, double  xmax, double  ymax);


	/**
	 * Returns the initial extent of the native layer, or <code>null</code> if it has none.
	 *
	 * @return	Envelope having initial extent if any.
	 */
	protected Envelope getInitialExtent() {

		if (nativeHandle != 0) {
			double[] nativeInitialExtent = navtiveGetInitialExtent(nativeHandle);

			// Any array that is not exactly 4 long is treated as no initial extent.
			if (nativeInitialExtent != null && nativeInitialExtent.length == 4) {

				return new Envelope(nativeInitialExtent[0], nativeInitialExtent[1],
						nativeInitialExtent[2], nativeInitialExtent[3]);
			}
		}

		return null;
	}

	/**
	 * The native method to pull the initial extent. 
	 *
	 * @param nativeHandle	the native handle
	 * @return	array of coordinate values: xmin, ymin, xmax, ymax
	 */
	native double[] navtiveGetInitialExtent(long nativeHandle);


	/**
	 * Sets the full extent for this layer.
	 * 
	 * @param e
	 *            the {@link Envelope} to be full extent
	 */
	protected void setFullExtent(Envelope e) {
		fullExtent = e;
	}

	

	/**
	 * Gets the current extent of the view that is displaying this Layer.
	 * @return the current extent of the view that is displaying this Layer, or null if there is none.
	 */
	public Polygon getExtent() {
		return mapSurface != null ? mapSurface.getVisibleExtent() : null;
	}
	
	/**
	 * Returns the full extent for this layer, or null if none is known.
	 * 
	 * @return the {@link Envelope} as full extent for this layer
	 */
	public Envelope getFullExtent() {
		// An explicitly set, non-empty full extent wins over the native one. The native array must
		// hold exactly 4 values (xmin, ymin, xmax, ymax), otherwise null is returned.
		if (fullExtent != null && !fullExtent.isEmpty())
			return fullExtent;
		
		if (nativeHandle != 0) {
			double[] nativeFullExtent = nativeGetFullExtent(nativeHandle);
			if (nativeFullExtent != null && nativeFullExtent.length == 4) {
				return new Envelope(nativeFullExtent[0], nativeFullExtent[1],
							  nativeFullExtent[2], nativeFullExtent[3]);
			}
		}

		return null;
	}

	/**
	 * Native function to provide the full extent in the format of xmin, ymin, xmax, ymax.
	 * 
	 * @param nativeHandle	native handle
	 * @return	array of 4 values representing extent in the format of xmin, ymin, xmax, ymax
	 */
	native double[] nativeGetFullExtent(long nativeHandle);

	protected void updateSpatialReferenceStatus(int status) {

		WebMapLayer webMapLayer = webMapLayerRef == null ? null  : webMapLayerRef.get();
		WebMapLayerLoader webMapLoader = webMapLoaderRef == null ? null  : webMapLoaderRef.get();
		
		if (webMapLoader != null)
			webMapLoader.invokeOnWebMapLoadListener(webMapLayer, this, credentials);
	
		// Status > 0 means loaded, 0 maps to status code -4010, and any negative value maps to
		// LAYER_LOADING_FAILED.
		if (status > 0) {
			dispatchStatus(callbackHandler, STATUS.LAYER_LOADED);
		} else {
			if(status == 0)
				dispatchStatus(callbackHandler, STATUS.fromInt(-4010));
			else
				dispatchStatus(callbackHandler, STATUS.LAYER_LOADING_FAILED);
		}
	
		// A display level chosen before the layer loaded is reapplied here, once the map surface
		// may exist.
		if (displayLevel > 0)
			this.setDisplayLevel(displayLevel);
	}
	
	void setDisplayLevel(int level) {
		this.displayLevel = level;
		// The level is always remembered, but it is only applied when the layer is on a map
		// surface and the level is positive.
		if (mapSurface != null && level > 0)
			mapSurface.applyDisplayLevel(level);
	}

	

	/**
	 * Returns the internal handle of this Layer. The handle should not be used under normal conditions.
	 * 
	 * @return the internal handle of this Layer
	 */
	public long getID() {
		return nativeHandle;
	}

	public String getWebMapLayerID() {
		return webMapLayerID;
	}

	public String getTitle() {
		return this.title;
	}
	
	/* package-private */ void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Creates a Popup for a {@link Feature} from the popup info of the sublayer.
	 * 
	 * @param mapView
	 * @param sublayerId
	 * @param feature
	 * @return the popup, or null if the sublayer has no popup info
	 */
	public Popup createPopup(MapView mapView, int sublayerId, Feature feature) {
		return createPopup(mapView, sublayerId, feature, null, true);
	}

	/**
	 * Creates a Popup for a {@link Feature} from the popup info of the sublayer.
	 * @param mapView
	 * @param sublayerId
	 * @param feature
	 * @param layoutSpecifics
	 * @param showdefaultfields
	 * @return the popup, or null if the sublayer has no popup info
	 */
	public Popup createPopup(MapView mapView, int sublayerId, Feature feature,
			PopupLayoutInfo layoutSpecifics, boolean showdefaultfields) {
		ArcGISPopupInfo popUpInfo = getPopupInfo(sublayerId);
		if(popUpInfo == null)
			return null;		
		Popup popup = new Popup(mapView, popUpInfo,feature, layoutSpecifics, showdefaultfields, getCredentials());
		//check if popup can be edited, deleted or its geometry be updated.
		popup.setEditable(this instanceof PopupLayer ? ((PopupLayer) this).isPopupEditable(feature)
				: false);
		popup.setDeletable(this instanceof PopupLayer ? ((PopupLayer) this).isPopupDeletable(feature)
				: false);
		popup.setAllowGeometryUpdate(this instanceof PopupLayer ? ((PopupLayer) this)
				.isPopupAllowGeometryUpdate(feature) : false);
		return popup;
	}

	/**
	 * Returns the popup info if the layer has this information. Otherwise return null. 
	 * @param layerId  the sublayer id
	 * @return the popup info of the sublayer
	 */
	public ArcGISPopupInfo getPopupInfo(int layerId) {	
		return popUpInfos == null ? null : popUpInfos.get(layerId);
	}

	/**
	 * Returns the popup infos if the layer has this information. Otherwise return null.
	 * @return the popup infos keyed by sublayer id
	 */
	public Map<Integer, ArcGISPopupInfo> getPopupInfos() {
		return popUpInfos;
	}
	
	/**
	 * Set the popup info of this layer
	 */
	public void setPopupInfos(Map<Integer, ArcGISPopupInfo> popupInfos) {
		this.popUpInfos = popupInfos;
	}
	
	
	/**
	 * If this layer is added to the map, return its spatial reference.
	 * 
	 * @return The spatial reference of the layer.  Will be null if the layer was not added to a map.
	 */
	public SpatialReference getSpatialReference() {
		
		if (mapSurface == null) {
			return null;
		}  
		
		return mapSurface.getSpatialReference();
		
	}

	public double getResolution() {
		return mapSurface == null ? Double.NaN : mapSurface.getResolution();
	}
	
	public int getWidth() {
		return mapSurface == null ? 0 : mapSurface.getWidth();
	}
	
	public int getHeight() {
		return mapSurface == null ? 0 : mapSurface.getHeight();
	}
	
	public SpatialReference getDefaultSpatialReference() {
		return this.defaultSpatialReference;
	}
	
	public boolean isWebMapBaselayer() {
		return webMapBaselayer;
	}
	
	void setWebMapBaselayer(boolean webMapBaselayer) {
		this.webMapBaselayer = webMapBaselayer;
	}
	
	public boolean isShowLegend() {
		// Only the topmost ancestor's flag is combined with this layer's own flag; intermediate
		// parents are not consulted.
		if (parent != null ) { // if the topmost ancestor's showlegend=false, then this is false as well.
			return showLegend && isLegendShown(parent);
		} else {
			return showLegend;
		}
	}
	
	private boolean isLegendShown(Layer layer) {
		if (layer.getParent() != null)
			return isLegendShown(layer.getParent());
		else
			return layer.showLegend;
	}
	void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
	}
	
	public Layer getParent() {
		return parent;
	}
	
	public double getMaxScale() {
		// Without a native layer the cached value is returned, which is NaN until a setter runs.
		return nativeHandle == 0 ? maxScale : nativeGetMaxScale(nativeHandle);
	}
	
	public double getMinScale() {
		return nativeHandle == 0 ? minScale : nativeGetMinScale(nativeHandle);
	}
	
	public void setMaxScale(double maxScale) {
		// The value is cached even when it is not positive or there is no native layer, so
		// initializeMinMaxScale later treats it as set by the user.
		if(nativeHandle != 0 && maxScale > 0)
			nativeSetMaxScale(nativeHandle, maxScale);
		this.maxScale = maxScale;
	}
	
	public void setMinScale(double minScale) {
		if(nativeHandle != 0 && minScale > 0)
			nativeSetMinScale(nativeHandle, minScale);
		this.minScale = minScale;
	}
	
	/**
	 * The native method to get maximum view scale.
	 *
	 * @param nativeHandle	native handle
	 * @return	the maximum view scale.
	 */
	native double nativeGetMaxScale(long nativeHandle);

	/**
	 * The native method to get minimum view scale.
	 *
	 * @param nativeHandle	Native handle to the layer.
	 * @return				the set minimum view scale.
	 */
	native double nativeGetMinScale(long nativeHandle);

	/**
	 * The native method to set the maximum view scale.
	 *
	 * @param nativeHandle	native handle to the layer.
	 * @param maxScale		maximum view scale value.
	 */
	native void nativeSetMaxScale(long nativeHandle, double maxScale);

	/**
	 * The native method to set the minimum view scale.
	 *
	 * @param nativeHandle	native handle to the layer.
	 * @param minScale		minimum view scale value.
	 */
	native void nativeSetMinScale(long nativeHandle, double minScale); 
	
	protected void setDefaultSpatialReference(SpatialReference sr) {
		defaultSpatialReference = sr;
	}

	protected float getDpi() {
		// In native-resolution mode the display dpi of the map surface is used, or 0 when the
		// layer is not on a map. Otherwise the native render dpi is read once and then cached,
		// since -1 marks it as not yet read.
		if(renderNativeResolution) {
			return mapSurface == null ? 0 : mapSurface.getDisplayDpi();
		} else {
			if(dpi < 0)
				dpi = nativeGetRenderPixelsPerInch(nativeHandle);
			return dpi;
		}
	}

	protected boolean verifyCredentials() {
		return false;
	}

	/**
	 * Returns 0 when there is no native layer. unlock skips a 0 result, so the two can be paired
	 * without checking the result.
	 */
	protected synchronized long lock() {
		return (nativeHandle == 0) ? 0 : nativeLock(nativeHandle);
	}

	protected void unlock(long nativeResult) {
		if (nativeResult != 0)
			nativeUnlock(nativeResult);
	}

	/**
	 * Applies the initial min and max scales; scales that were set before take precedence.
	 *
	 * @param initalMinScale	the initial minimum scale
	 * @param initalMaxScale	the initial maximum scale
	 */
	protected void initializeMinMaxScale(double initalMinScale, double initalMaxScale) {
		// Scales set earlier, which are not NaN, override the initial values. NaN on both sides
		// leaves that scale unset.
		if (!Double.isNaN(minScale))
			initalMinScale = minScale;
		if (!Double.isNaN(initalMinScale))
			setMinScale(initalMinScale);
		if (!Double.isNaN(maxScale))
			initalMaxScale = maxScale;
		if (!Double.isNaN(initalMaxScale))
			setMaxScale(initalMaxScale);
	}

	/* package-private */ native long nativeLock(long nativeHandle);

	/* package-private */ native long nativeUnlock(long cookie);

	/* package-private */ native void nativeRelease(long layerPtr);

	native void nativeSetRenderPixelsPerInch(long handle, float newDpi);

	native float nativeGetRenderPixelsPerInch(long handle);
	
	/**
	 * Returns whether the image is rendered (download and decode) at native resolution of the device display's pixel.
	 * 
	 *  <ul>
	 *  	<li><code>true</code> - image will be downloaded and decoded at device display's native resolution with tile's dpi same as device display. 
	 *  						    This will decrease aliasing and increase memory usage.
	 *  	<li><code>false</code> - image will be downloaded and decoded according to tile's dpi. This will decrease memory usage.
	 *  </ul>
	 *  
	 * @return whether render at native resolution is enabled
	 */
	public boolean isRenderNativeResolution() {
		return renderNativeResolution;
	}
	
	/**
	 * If set to <code>true</code>, image will be downloaded and decoded at device display resolution.
	 * This will increase memory usage and decrease aliasing.
	 * If set to <code>false</code>, image will be downloaded and decoded according to tile's dpi, 
	 * which will decrease memory usage at some expense of display accuracy (including aliasing).
	 * 
	 * @param renderDeviceResolution	Whether render native resolution is to be enabled or not
	 */
	protected void setRenderNativeResolution(boolean renderDeviceResolution) {
		this.renderNativeResolution = renderDeviceResolution;
	}

	protected void setRenderPixelsPerInch(float pixelsPerInch) {
		if (nativeHandle != 0)
			nativeSetRenderPixelsPerInch(nativeHandle, pixelsPerInch);
	}
	
	protected ExecutorService getPoolExecutor() {
		// Layers not yet on a map fall back to the shared static pools.
		return mapSurface != null ? mapSurface.threadPools.ioPool  : ThreadPools.ioPool;
	}
	
	protected ExecutorService getServiceExecutor() {
		return mapSurface != null ? 	mapSurface.threadPools.computePool : ThreadPools.computePool;
	}
	
}
