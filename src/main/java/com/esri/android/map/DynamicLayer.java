package com.esri.android.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.popup.PopupLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.DatelineUtil;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * The base class of all dynamic layers.
 * 
 */
public abstract class DynamicLayer extends Layer implements PopupLayer {

	private static final long layerVersion = 1;

	protected SpatialReference[] supportedSRs = null;

	/*
	 * Caches the minimum X value of the extent of the last requested image.
	 */
	double minX;
	/*
	 * Caches the minimum Y value of the extent of the last requested image.
	 */
	double minY;
	/*
	 * Caches the maximum X value of the extent of the last requested image.
	 */
	double maxX;
	/*
	 * Caches the maximum Y value of the extent of the last requested image.
	 */
	double maxY;
	ImageCallback imageCallback;
	
	/**
	 * Returns whether dynamic layer supports editable popup windows.<br> 
	 * Dynamic layer is by default not editable; will always 
	 * return false.
	 * 
	 * @return
	 * <ul>
	 * <li>true if the dynamic layer supports editable popup windows, otherwise false
	 * </ul>
	 * 
	 */
	@Override
	public boolean isPopupEditable(Feature arg0) {
		return false;
	}

	/**
	 * Returns whether dynamic layer supports deletable popup windows.<br> 
	 * Dynamic layer is by default not deletable; will always 
	 * return false.
	 * 
	 * @return
	 * <ul>
	 * <li>true if the dynamic layer supports deleting popup window, otherwise false
	 * </ul>
	 */

	@Override
	public boolean isPopupDeletable(Feature arg0) {
		return false;
	}

	@Override
	public boolean isPopupAllowGeometryUpdate(Feature arg0) {
		return false;
	}

	static float maxPixelsPerInch = 213;

	public DynamicLayer(String serviceURL) {
		setUrl(serviceURL);
	}

	protected void getImageAsych(final int width, final int height, final Envelope env,
			final CallbackListener<byte[]> imagecallback) {
		/*
		 * Gets the current url.
		 */
		final String url = getUrl();

		// Only one image request is in flight at a time; starting a new one interrupts the
		// previous task, whose stale result would be thrown away anyway.
		if (pendingTask != null) {
			pendingTask.cancel(true);
		}
		try {
			// If the executor refuses the task, the request is silently dropped and pendingTask
			// keeps its old (possibly cancelled) future.
			pendingTask = getPoolExecutor().submit(new Runnable() {

				@Override
				public void run() {
					TaskCallbackAdapter<byte[]> callback = new TaskCallbackAdapter<byte[]>(
							url,
							imagecallback);

					byte[] img;
					try {
						img = getImage(width, height, env);
						// state 1 marks a successful completion
						callback.onCompletion((short) 1, img);
					} catch (Throwable e) {
						callback.onError(e);
					}
				}
			});
		} catch (RejectedExecutionException ex) {
		}

	}

	class TaskCallbackAdapter<V> implements TaskListener<V> {
		private final CallbackListener<V> listener;

		public TaskCallbackAdapter(String url,
				CallbackListener<V> _listener) {
			listener = _listener;
		}

		@Override
		public void onError(Throwable arg0) {
			listener.onError(arg0);
			// Clearing pendingTask here can also clear a newer task's future if an older task
			// finishes after a new request was submitted.
			pendingTask = null;
		}

		@Override
		public void onCompletion(short arg0, V arg1) {
			// Only status 1 is forwarded to the listener; any other status just clears the pending
			// task.
			if (arg0 == 1) {
				listener.onCallback(arg1);
			}
			pendingTask = null;
		}
	}

	/**
	 * Callback handler to process asynchronous dynamic layer image requests.
	 */
	class ImageCallback implements CallbackListener<byte[]> {
		private double minX;
		double minY;
		double maxX;
		double maxY;

		@Override
		public void onCallback(byte[] result) {
			storeImage(result);
		}

		ImageCallback(double pMinX, double pMinY, double pMaxX,
				double pMaxY) {
			this.minX = pMinX;
			this.minY = pMinY;
			this.maxX = pMaxX;
			this.maxY = pMaxY;
		}

		@Override
		public void onError(Throwable e) {
			// Interruptions come from cancelling a superseded request, so they are expected and
			// not logged.
			if (e instanceof InterruptedException || e instanceof InterruptedIOException) {
				// eat the exception
			} else {
				Log.e("ArcGIS", "ImageCallback.onError", e);
			}
		}

		public void storeImage(byte[] bitmap) {
			/*
			 * If there is an interrupt, eat the image byte array returned and
			 * stop processing here.
			 */
			if (Thread.currentThread().isInterrupted()) {
				return;
			}

			// Only the request made by the latest requestImage call is kept: its bounds are
			// checked against the layer's cached bounds, and an image from an older view is
			// dropped before decoding, filtering or passing to native code.
			if (minX != DynamicLayer.this.minX || maxX != DynamicLayer.this.maxX
					|| minY != DynamicLayer.this.minY
					|| maxY != DynamicLayer.this.maxY) {
				// request for out-dated image, which means
				// the view has changed when this callback is invoked. Ignore
				// the result.
				return;
			}

			// The filter works on a decoded mutable ARGB_8888 bitmap and is re-encoded as lossless
			// PNG, so the native side always receives encoded image bytes, not raw pixels.
			if (imageFilter != null && bitmap != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				options.inMutable = true;

				/*
				 * Filter the image if applicable
				 */
				Bitmap bm = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length, options);
				bm = imageFilter.applyFilter(bm);
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				bm.compress(Bitmap.CompressFormat.PNG, 100, bao);
				bitmap = bao.toByteArray();
				try {
					bao.close();					
				} catch (IOException e) {
					
				}
			}

			// A null image is passed on with length 0 rather than skipped, so native code sees a
			// completed request even without pixels.
			int size = 0;
			if (bitmap != null) {
				size = bitmap.length;
			}

			// A zero handle means the native layer is gone or was never created; the image is
			// dropped.
			if (nativeHandle != 0) {
				nativeSetImage(getID(), minX, minY, maxX, maxY, bitmap, size);
			}
		}
	}

	private ImageFilter imageFilter;

	/**
	 * Sets the given ImageFilter to the DynamicLayer to apply filter on its
	 * image.
	 * 
	 * @param imageFilter
	 *            The ImageFilter to be applied to the image.
	 */
	public void setImageFilter(ImageFilter imageFilter) {
		this.imageFilter = imageFilter;
	}

	/**
	 * Overrides {@link Layer#recycle()} and recycle unmanaged memory for the
	 * underlying DynamicLayer.
	 *
	 * <p>See {@link Layer#recycle()} for more details.
	 * 
	 * @see Layer#recycle()
	 */

	@Override
	public void recycle() {
		// Cancel in-flight requests before the native layer is released so no callback uses a
		// freed handle.
		cancelPendingTasks();
		super.recycle();
	}

	/**
	 * Cancels pending tasks for this dynamic layer.
	 */
	public void cancelPendingTasks() {
		// cancelPendingTasks can race with a task callback clearing pendingTask between the null
		// check and cancel; the NullPointerException catch absorbs that.
		try {
			if (pendingTask != null) {
				pendingTask.cancel(true);
			}
			pendingTask = null;
		} catch (NullPointerException e) {
		}
	}

	Future<?> pendingTask = null;

	@Override
	protected long create() {
		return nativeCreateLayer();
	}

	@Override
	protected void initLayer() {
		SpatialReference defaultSR = getDefaultSpatialReference();
		
    	boolean initialized = false;
		if (defaultSR != null) {
			int wkid = defaultSR.getID();
			int[] wkids = null;
			String wkt = defaultSR.getText();
			String[] wkts = null;
			Envelope fullExtent = getFullExtent();
			boolean wrapAroundEnabled = false;
			
			// Wrap-around is only honored for WGS84 and Web Mercator, the two references the
			// dateline logic handles.
			if (mapSurface != null && (defaultSR.isWGS84() || defaultSR.isAnyWebMercator()))
			{
				wrapAroundEnabled = mapSurface.wrapAroundEnabled;
			}
						
			if (supportedSRs != null && supportedSRs.length > 0 ){
				wkids = new int[supportedSRs.length];
				wkts = new String[supportedSRs.length];
				for(int i=0; i< supportedSRs.length; i++){
					SpatialReference sr = supportedSRs[i];
					try{					
						// A non-negative ID is sent as a wkid, otherwise the WKT text is sent; the
						// other array slot stays 0 or null for that index.
						if (sr.getID() > -1 ){
							wkids[i] = sr.getID() ;
						}else{
							wkts[i] = sr.getText() ;
						}
					}catch(Exception e){
						//If there's an invalid wkt, we should just ignore it
					}
				}
			}
			
			// Initialization needs both a default spatial reference and a non-empty full extent;
			// otherwise the status is set from code -1002.
			if (fullExtent != null && !fullExtent.isEmpty()) {
					if (nativeInitialize(nativeHandle, wkid, wkt, fullExtent.getXMin(),fullExtent.getYMin(),
						fullExtent.getXMax(), fullExtent.getYMax(),
						wkids, wkts, wrapAroundEnabled)) {
					changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
					initialized = true;
				} 
			} 
		} 
		if (!initialized) {
			changeStatus(OnStatusChangedListener.STATUS.fromInt(-1002));
		}
	}

	/**
	 * Retrieves the brightness settings of this layer.
	 * 
	 * @return the brightness level, or NaN when there is no native handler.
	 */
	public float getBrightness() {
		float retVal = Float.NaN;
		if (nativeHandle != 0) {
			retVal = nativeGetBrightness(nativeHandle);
		}
		return retVal;
	}

	/**
	 * Sets the brightness level of this layer.
	 * 
	 * @param b
	 *            the brightness level to set.
	 */
	public void setBrightness(float b) {
		if (nativeHandle != 0) {
			nativeSetBrightness(nativeHandle, b);
		}
	}

	/**
	 * Retrieves the contrast settings of this layer.
	 * 
	 * @return the contrast level, or NaN when there is no native handler.
	 */
	public float getContrast() {
		float retVal = Float.NaN;
		if (nativeHandle != 0) {
			retVal = nativeGetContrast(nativeHandle);
		}
		return retVal;
	}

	/**
	 * Sets the contrast level of this layer.
	 * 
	 * @param c
	 *            the contrast level to set.
	 */
	public void setContrast(float c) {
		if (nativeHandle != 0) {
			nativeSetContrast(nativeHandle, c);
		}
	}

	/**
	 * Retrieves the gamma settings of this layer.
	 * 
	 * @return the gamma level, or NaN when there is no native handler.
	 */
	public float getGamma() {
		float retVal = Float.NaN;
		if (nativeHandle != 0) {
			retVal = nativeGetGamma(nativeHandle);
		}
		return retVal;
	}

	/**
	 * Sets the gamma level of this layer.
	 * 
	 * @param g
	 *            the gamma level to set.
	 */
	public void setGamma(float g) {
		if (nativeHandle != 0) {
			nativeSetGamma(nativeHandle, g);
		}
	}

	native long nativeCreateLayer();

	native boolean nativeInitialize(long handle, int wkid, String wkt, double minX, double minY, double maxX, double maxY,
			int[] supportedWkids, String[] supportedWkts, boolean wrapAroundEnabled);

	native float nativeGetContrast(long handle);

	native void nativeSetContrast(long handle, float c);

	native void nativeSetBrightness(long handle, float b);

	native float nativeGetBrightness(long handle);

	protected abstract byte[] getImage(int width, int height,
			Envelope env) throws Exception;

	native void nativeSetImage(long handle, double tlx, double tly,
			double brx, double bry, byte[] image, int length);

	native float nativeGetGamma(long handle);

	native void nativeSetGamma(long handle, float g);

	native void nativeRefresh(long handle);
	
    /**
     * Refreshes current dynamic layer. The layer will be redrawn in reaction
     * of calling this method.
     */
	public void refresh() {
		if (nativeHandle != 0) {
			nativeRefresh(nativeHandle);
		}
	}

	/**
	 * Requests an image from the runtime for the given extent and image size.
	 * 
	 * @param width
	 *            the requested image width.
	 * @param height
	 *            the requested image height.
	 * @param tlx
	 *            the minimum x value of the requested extent.
	 * @param tly
	 *            the minimum y value of the requested extent.
	 * @param brx
	 *            the maximum x value of the requested extent.
	 * @param bry
	 *            the maximum y value of the requested extent.
	 */
	protected void requestImage(final int width, final int height, double tlx,
			double tly, double brx, double bry) {

		// These cached bounds must be set before the callback is built, because storeImage
		// compares against them to detect stale results.
		minX = tlx;
		minY = tly;
		maxX = brx;
		maxY = bry;

		imageCallback = new ImageCallback(tlx, tly, brx, bry);
		// The envelope sent to getImage may be normalized and shifted for wrap-around, but the
		// callback keeps the unshifted bounds so the native image is placed where the view asked.
		Envelope env = buildExtent(tlx, tly, brx, bry);

		getImageAsych(width, height, env, imageCallback);
	}

	protected boolean isWrapAroundEnabled()
	{
		return mapSurface == null? false : mapSurface.isWrapAroundEnabled();
	}

	private boolean crossDateline;

	protected boolean isCrossDateline() {
		return crossDateline;
	}

	private double centerMeridian;

	protected double getCenterMeridan() {
		return centerMeridian;
	}
	
	Envelope buildExtent(double tlx, double tly, double brx, double bry) {
		Envelope env = new Envelope(tlx,tly,brx,bry);
		if (isWrapAroundEnabled()) {
			if (getSpatialReference().isWGS84()) {
				env = wrapExtent(env, DatelineUtil.WGS84_DATELINE, false);
			} else if (getSpatialReference().isAnyWebMercator()) {
				env = wrapExtent(env, DatelineUtil.WEB_MERCATOR_DATELINE, true);
			}
		}
		return env;
	}

	private Envelope wrapExtent(Envelope env, double dateline, boolean wmType) {
		double minX = env.getXMin();
		double maxX = env.getXMax();
		
		// The in-range check uses the extent before normalization; an extent already inside
		// [-dateline, dateline] is normalized but never tested for crossing.
		boolean xMinWithinExtent = minX >= -dateline	&& minX <= dateline ? true : false;
		boolean xMaxWithinExtent = maxX >= -dateline && maxX <= dateline ? true : false;
		
		// Reset on every call so a previous crossing state does not carry over to the next
		// request.
		this.crossDateline = false;
		DatelineUtil.normalizeExtent(env, -dateline, dateline, getSpatialReference());
		
		if (!xMinWithinExtent || !xMaxWithinExtent) {
			Point centerEnv = env.getCenter();
			this.crossDateline = DatelineUtil.crossesDateline(env.getXMin(), env.getXMax(), getSpatialReference());
			
			if (this.crossDateline) {
				// A crossing extent is recentered on x = 0, for example center 170 with width 40
				// becomes -20..20, and the original center is kept in centerMeridian.
				double dx = -1 * env.getCenterX();
				env.offset(dx, 0);
				
				if (wmType) {
					SpatialReference wgs84 = SpatialReference.create(SpatialReference.WKID_WGS84);
					// For Web Mercator the center meridian is reported in degrees by projecting
					// the center to WGS84.
					centerMeridian = ((Point) GeometryEngine.project(centerEnv, getSpatialReference(), wgs84)).getX();
				} else {
					centerMeridian = centerEnv.getX();
				}
			}
		}
		return env;
	}

	/**
	 * 
	 * Dynamic layer has customized logic for render native resolution. 
     * @hide    
	 */
	@Override
	public void setRenderNativeResolution(boolean renderNativeResolution) {
		super.setRenderNativeResolution(renderNativeResolution);
		// mapSurface is only read after getDpi is non-zero.
		if (getDpi() != 0.0f) {
			float dpi = mapSurface.getScreenDpi();
			if (renderNativeResolution){
				setRenderPixelsPerInch(dpi);
			}else{
				// Without native resolution, render dpi is capped at maxPixelsPerInch (213), so a
				// 320 dpi screen renders at 213 while a 160 dpi screen keeps 160.
				if (dpi >= maxPixelsPerInch) {
					// use default dpi
					setRenderPixelsPerInch(maxPixelsPerInch);
				} else {
					// use view's dpi
					setRenderPixelsPerInch(dpi);
				}
			}
		}
	}
}
