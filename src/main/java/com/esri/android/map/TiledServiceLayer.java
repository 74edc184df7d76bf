/*
 * Fetches map tiles on a thread pool and hands their bytes to the native layer. requestTile builds
 * a key from the URL hash code and the tile's level, column and row, submits a task that calls the
 * subclass's getTile, and records the Future in the shared pending map. TileTaskListener removes
 * that key when the task ends and passes the outcome to TileCallback, which can run the image
 * through tileImageFilter before calling setTile. initLayer reads tileInfo, so setTileInfo has to
 * run before initialization. cancelRequest, cancelPendingTasks and recycle interrupt the Futures
 * and drop their keys.
 */
package com.esri.android.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.CallbackListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * A hybrid layer subclass that allows applications to correctly display output
 * based on tiled image service data requests.
 * 
 */
public abstract class TiledServiceLayer extends TiledLayer {


	/**
	 * The well known identifier of the Web Mercator spatial reference.
	 * <p>
	 * The code is <b>102100</b>.
	 * </p>
	 */
	public static final int WEB_MERCATOR_SPATIAL_REFERENCE_WKID = 102100;

	public final static int initWithDpi = 96;
	/**
	 * initLayer dereferences this field whenever a spatial reference and a non-empty full extent
	 * exist, so it must be set before then.
	 */
	TileInfo tileInfo;

	
	/**
	 * When non-null, each successfully fetched tile is decoded, filtered and re-encoded as PNG
	 * before it reaches the native layer; null passes the bytes through unchanged.
	 */
	private ImageFilter tileImageFilter;
	

	/**
	 * Construct a Tiled Map Service Layer with the specified REST URL
	 * 
	 * @param url
	 *            the REST URL of the service
	 */
	public TiledServiceLayer(String url) {
		super(url, true);
	}
	
	public TiledServiceLayer(boolean initlayer){
		super(initlayer);
	}

	@Override
	protected long create() {		
		return nativeCreateLayer();
	}

	native long nativeCreateLayer();

	/**
	 * Get the TileInfo set of this layer.
	 * 
	 * @return TileInfo
	 */
	public TileInfo getTileInfo() {
		return tileInfo;
	}
	
	/**
	 * Set the TileInfo set of this layer
	 * 
	 * @param info
	 *            the tile info
	 */
	protected void setTileInfo(TileInfo info){
		this.tileInfo = info;
	}
	
	/**
	 * Does nothing while the native handle is 0.
	 */
	void setCachePath(String path){
		if(nativeHandle!=0)
			nativeSetCachePath(nativeHandle, path);
	}
	
	native void nativeSetCachePath(long nativeId,String path);
	
	@Override
	protected void initLayer() {
		// Initialization succeeds only if a default spatial reference exists, the full extent is
		// non-null and non-empty, and the native call returns true; anything else sets a failure
		// status, whose code depends on isBingMap.
		SpatialReference spatialReference = this.getDefaultSpatialReference();
		
		boolean isSuccess = false; 
		if(spatialReference!=null){
			int wkid =  spatialReference.getID();
			String wkt = spatialReference.getText();
			Envelope env = this.getFullExtent();
			if(env!=null && !env.isEmpty())
				isSuccess = nativeInitialize(getID(), wkid, wkt, 
											 tileInfo.origin.getX(), tileInfo.origin.getY(), env.getXMin(), env
													.getYMin(), env.getXMax(), env.getYMax(),
													tileInfo.getScales(),tileInfo.getResolutions(),tileInfo.getLevels(),tileInfo.getDPI(),tileInfo.getTileWidth(),tileInfo.getTileHeight());
		}

		if (isSuccess) {
			changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
		} else {
			// status codes of a failed initialization
			if (this.isBingMap)
				changeStatus(OnStatusChangedListener.STATUS
						.fromInt(-1005));
			else
				changeStatus(OnStatusChangedListener.STATUS
						.fromInt(-1001));
		}
		return;
	}
	
	native boolean nativeInitialize(long id,int wkid,String wkt, double xOrigin, double yOrigin,double xMin, double yMin, double xMax,
			double yMax, double[] scales,double[] resolutions,int level,int dpi,int tileWidth,int tileHeight);
	
	/**
	 * Removes the tile's key from pending before forwarding, so a finished or failed tile can be
	 * requested again, including by a retry inside the callback.
	 */
	class TileTaskListener<V> implements TaskListener<V>{
		private final String key;
		private final CallbackListener<V> callback;
		public TileTaskListener(String key, CallbackListener<V> callback) {
			this.key = key;
			this.callback = callback;
		}
		@Override
		public void onError(Throwable th) {
			pending.remove(key);
			callback.onError(th);
		}
		@Override
		public void onCompletion(short status, V value) {
			pending.remove(key);
            
			// The key carries the URL hash code from request time, so results are forwarded only
			// while the prefix still matches getUrlHashCode(); status 1 means success and any
			// other status reports onError(null).
			if (key.startsWith("" + getUrlHashCode())) {
				if(status  == 1){
					callback.onCallback(value);
				}else{
					callback.onError(null);
				}
			}
		}
		
	};
	/**
	 * Runs on a pool thread; anything it throws, including Errors, is routed to
	 * TileCallback.onError.
	 */
	protected abstract byte[] getTile(int level, int col, int row)
			throws Exception;
	
	protected boolean isBingMap = false;
	
	
	class TileCallback<T> implements CallbackListener<T> {

		private final int level;
		private final int row;
		private final int col;
		private int urlHashCode;

		public TileCallback(int urlHashCode,int l, int c, int r) {
			this.urlHashCode = urlHashCode;
			this.level = l;
			this.row = r;
			this.col = c;
		}

		private void retryRequest() {
			if(!Thread.currentThread().isInterrupted())
				requestTile(level, col, row);
		}

		@Override
		public void onError(Throwable e) {
            // Interrupted fetches write an empty tile (size 0) and are not logged.
            if (e instanceof InterruptedException
                    || e instanceof InterruptedIOException) {
                setTile(level, col, row, new byte[0]);
    			return;
			} else if (e instanceof EsriServiceException) {
				
				setTile(level, col, row, new byte[0]);
				
				int statusCode = ((EsriServiceException)e).getCode();
				String msg = e.getMessage();				
				
				Log.w("ArcGIS.TileCache", "EsriServiceException:" + level + "," + col + "," + row + ":" + msg + " Response Code=:" + statusCode);
			} else {
				// Out of memory re-requests the tile instead of writing an empty one.
				if (e instanceof OutOfMemoryError){
					
					Log.e("ArcGIS.TileCache", "XXX out of memory:" + level + "," + col + "," + row, e);
					
					retryRequest();
				}
				else {
					setTile(level, col, row, new byte[0]);
					Log.e("ArcGIS.TileCache",
							"Exception occur:" + level + "," + col + "," + row,
							e);
				}
			}

		}

		@Override
		public void onCallback(T response) {
			// An interrupted thread drops the response without writing any tile.
			if (!Thread.currentThread().isInterrupted())
				try {
					
					byte[] bytes = (byte[])response;					
					
					if(tileImageFilter!=null){
						// A mutable ARGB_8888 bitmap gives the filter a writable image in a fixed
						// pixel format.
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						options.inMutable = true;
						Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length,options);
						bitmap = tileImageFilter.applyFilter(bitmap);							
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
						bytes = bos.toByteArray();
						try {
							bos.close();
						} catch (IOException e) {
							  
						}
						 
					}
					setTile(level, col, row, bytes);
				} catch (OutOfMemoryError memory) {
					retryRequest();
				} 
		}

	}
	
	/**
	 * Holds the tile grid that initLayer passes to nativeInitialize; the arrays are stored and
	 * returned as the same references, with no copy.
	 */
	public static class TileInfo {
		Point origin;
		double[] scales;
		double[] resolutions;
		int levels;
        int dpi;
        int tileWidth;
        int tileHeight;

		public TileInfo(Point origin, double[] scale, double[] res,int levels,int dpi,int tileWidth,int tileHeight) {
			this.origin = origin;
			this.scales = scale;
			this.resolutions = res;
			this.levels = levels;
			this.dpi = dpi;
			this.tileWidth = tileWidth;
			this.tileHeight = tileHeight;
		}

		public Point getOrigin() {
			return origin;
		}

		public double[] getScales() {
			return scales;
		}

		public double[] getResolutions() {
			return resolutions;
		}

		public int getDPI() {
			return dpi;
		}

		public int getLevels() {
			return levels;
		}

		public int getTileWidth() {
			return tileWidth;
		}

		public int getTileHeight() {
			return tileHeight;
		}
		
	}

	/**
	 * Maps tile keys to in-flight Futures; pool threads remove entries while callers add and
	 * cancel them, which is why a concurrent map is used.
	 */
	protected final ConcurrentHashMap<String,Future<?>> pending = new ConcurrentHashMap<String,Future<?>>();
			

	/**
	 * A key already present is skipped, so a tile is not fetched twice at the same time; if the
	 * pool rejects the task, nothing is recorded and the tile is simply not requested.
	 */
	protected void requestTile(final int level, final int col, final int row) {
		final String key = getTileKey(level, col, row);
		if (!pending.containsKey(key)) {
			try{
				
				Future<?> future = getPoolExecutor().submit(new Runnable() {

					@Override
					public void run() {
						TileTaskListener listener = new TileTaskListener(key, new TileCallback(getUrlHashCode(),level, col, row));
						try {
 							byte[] value = getTile(level, col, row);
							listener.onCompletion((short) 1, value);
							
 						} catch (Throwable ex) {  
							listener.onError(ex);
						} 
					}
				});
				pending.put(key,future);
				
			}catch(RejectedExecutionException ex){
				
			}
		}
	}
	
    native void nativeSetTile(long layerId, int level, int col, int row,byte[] bytes,int size);
	
    
	/**
	 * Interrupts the fetch, writes an empty tile and drops the key, so a later requestTile for
	 * this tile starts a new fetch.
	 */
	protected void cancelRequest(int level, int col, int row){
		final String key = getTileKey(level, col, row);
		Future<?> future = pending.get(key);
		if (future != null) {
			try{
				future.cancel(true);
			}
			catch(NullPointerException er){
				
			}
		}
		setTile(level, col, row, new byte[] {});//remove from tile cache
		pending.remove(key);
	}
	
	@Override
	public void recycle(){
		// Pending fetches are cancelled before the base class recycles.
		cancelPendingTasks();		
		super.recycle();
	}
	
	/**
	 * Interrupts every recorded Future and then empties the map.
	 */
	protected void cancelPendingTasks() {
		if(pending.isEmpty()) return;
		for(Map.Entry<String,Future<?>> entry : pending.entrySet()){
			Future<?> future = entry.getValue();
			if(future!=null){ 
				try {
					future.cancel(true); 
				} catch (Exception e) {
				}
			}
		}
		pending.clear();
		Log.i("ArcGIS.ThreadPool", "cancelPendingTasks...");
	}
	
	/**
	 * Sends getID(), not the handle, to native code; a null array is sent with size 0, the same
	 * size as the empty arrays used on errors.
	 */
	void setTile(int level, int col, int row, byte[] data) { 
		if(nativeHandle!=0){			
			nativeSetTile(getID(), level, col, row, data,data!=null?data.length:0);
		}
	}	
	
	/**
	 * For example, hash code 12345 at level 3, column 5, row 7 gives "12345,3.5.7";
	 * TileTaskListener checks the part before the comma.
	 */
	String getTileKey(int level, int col, int row) {
		StringBuilder sb = new StringBuilder("" + getUrlHashCode());
		sb.append(",").append(level).append(".").append(col).append(".").append(row);
		return sb.toString();
	}
	
	/**
	 * Only tiles whose callbacks run after this call are filtered; tiles already set are not
	 * fetched again.
	 */
	public void setTileImageFilter(ImageFilter filter){
		tileImageFilter = filter;
	}
}
