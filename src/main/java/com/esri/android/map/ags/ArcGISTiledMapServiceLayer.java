/*
 * Fetches an ArcGIS map service description and copies its name, extents, scale range, sub-layer
 * tree and tiling scheme onto a tiled layer, then serves tiles by requesting them per level,
 * column and row. Initialization runs on the service executor when the constructor is asked to,
 * and it ends by probing a reference tile to learn an etag header value. getTile attaches
 * etagResponseListener to each tile request, and that listener reports a response as intercepted
 * when its etag equals the stored value. Popup and per-layer service descriptions are fetched on
 * the shared I/O pool and kept in layerServiceInfoCache by layer id for reuse, and callbacks get
 * onCallback in every outcome, preceded by onError when the work throws.
 */
package com.esri.android.map.ags;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.ags.LOD;
import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.ags.MapServiceCapabilities;
import com.esri.core.ags.MapServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.ResponseListener;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.internal.tasks.ags.LayerServiceInfoTask;
import com.esri.core.internal.tasks.ags.MapServiceInfoTask;
import com.esri.core.internal.tasks.ags.TileKey;
import com.esri.core.internal.tasks.ags.TileTask;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Field;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * This layer displays tiled map images from an ArcGIS Server map service.
 */

public class ArcGISTiledMapServiceLayer extends TiledServiceLayer {
	/**
	 * Filled by the shared builder in buildLayerInfos through the list passed as its second
	 * argument; becomes an empty array when the service reports no layer infos.
	 */
	private ArcGISLayerInfo[] layers = null;
	/**
	 * The array returned by that same builder; null until a service description with layer infos
	 * has been processed.
	 */
	private ArcGISLayerInfo[] allLayers = null;
	/**
	 * Copied from the service description during initLayer; stays null before initialization or
	 * when it fails.
	 */
	private MapServiceCapabilities capabilities = null;

    /**
     * Constructs an instance of ArcGISTiledMapServiceLayer.
     * 
     * @param url
     *            String. url to which points to a map service layer.
     * @param credentials
     *            UserCredentials. for HTTP authentication if required.
     * @param initLayer
     *            if false, <code>initLayer</code> needs to be called
     * 
     */
    public ArcGISTiledMapServiceLayer(String url, UserCredentials credentials, boolean initLayer) {
        super(url);
        this.credentials = credentials;

        // When initLayer is false, nothing is fetched here and the caller must start
        // initialization itself.
        if(initLayer)
        {
            // Initialization is submitted to the service executor so the network fetch in
            // initLayer runs off the constructing thread; a rejected submission is swallowed,
            // leaving the layer uninitialized with no status change.
            try {

                getServiceExecutor().submit(new Runnable(){
                    @Override
                    public void run() {
                        initLayer();
                    }
                });
            } catch (RejectedExecutionException e) {
            }
        }
    }

	/**
	 * Constructs an instance of ArcGISTiledMapServiceLayer.
	 * 
	 * @param url
	 *            String. url to which points to a map service layer.
	 */
	public ArcGISTiledMapServiceLayer(String url) {
		// Delegates with no credentials and starts background initialization at once.
		this(url,null, true);
	}

	/**
	 * Constructs an instance of ArcGISTiledMapServiceLayer.
	 * 
	 * @param url
     *            String. url to which points to a map service layer.
	 * @param credentials
     *            UserCredentials. for HTTP authentication if required.
	 */
	public ArcGISTiledMapServiceLayer(String url, UserCredentials credentials) {
		this(url,credentials, true);
	}

    /**
     * This method initializes the service layer.
     */
    @Override
    protected void initLayer()
    {
        // create() runs only when no native handle exists yet, so repeated calls reuse the handle;
        // if the ID is still 0 afterwards, the status is set from code -1000 and nothing is
        // fetched.
        if (getID() == 0) {
            this.nativeHandle = create();
        }
        if (getID() == 0) {
            this.changeStatus(OnStatusChangedListener.STATUS.fromInt(-1000));
            Log.e("ArcGIS","url ="+ getUrl());
        } else {
            try {
                MapServiceInfo si;
                // A service description set beforehand is reused rather than fetched; a fetched
                // one is stored only when none existed, which is what getMapServiceInfo later
                // returns.
                if (serviceInfo != null) {
                    si = (MapServiceInfo) serviceInfo;
                } else {
                    si = new MapServiceInfoTask(getUrl(), this.credentials).fetchMapServiceInfo();
                }

                if (serviceInfo == null) {
                    serviceInfo = si;
                }
                // A null result is turned into an exception so the catch block below reports a
                // failure status instead of continuing with missing data.
                if (si == null) {
                    throw new Exception(
                            "layer initialization failed due to invalid URL or credential");
                }

                // The service's map name is applied only when no non-empty name was set, so a name
                // chosen by the caller wins.
                if (this.getName() == null || this.getName().length() < 1)
                    this.setName(si.getMapName());
                this.capabilities = si.getCapabilities();
                this.exportTilesAllowed = si.isExportTilesAllowed();
                this.setFullExtent(si.getFullExtent());
                this.setDefaultSpatialReference(si.getSpatialReference());
                this.initializeMinMaxScale(si.getMinScale(), si.getMaxScale());
                this.buildLayerInfos(si.getMapServiceLayerInfos());
                // Each level of detail becomes one entry at the same index in parallel scale and
                // resolution arrays; for example, three LODs give arrays of length 3 and a level
                // count of 3, passed to TileInfo with the origin, DPI and tile size in columns and
                // rows. No TileInfo is set when the service has no tiling scheme.
                com.esri.core.ags.TileInfo tr = si.getTileInfo();
                if (tr != null) {
                    List<LOD> los = tr.getLODs();
                    double[] resolutions = new double[los.size()];
                    double[] scales = new double[los.size()];
                    for (int i = 0; i < los.size(); i++) {
                        scales[i] = los.get(i).getScale();
                        resolutions[i] = los.get(i).getResolution();
                    }
                    TileInfo ti = new TileInfo(tr.getOrigin(), scales,
                            resolutions, resolutions.length, tr.getDPI(),
                            tr.getCols(), tr.getRows());
                    this.setTileInfo(ti);
                }

                // An initial extent the caller already set is treated as WGS84 and reprojected
                // into the default spatial reference assigned above; otherwise the service's own
                // initial extent is used.
                Envelope initialExtent = this.getInitialExtent();
                if (initialExtent == null || initialExtent.isEmpty()) {
                    this.setInitialExtent(si.getInitialExtent());
                } else {
                    // User may set initial extent in WGS84 coordinates.
                    this.setInitialExtent((Envelope) GeometryEngine.project(
                            getInitialExtent(), SpatialReference.create(4326),
                            getDefaultSpatialReference()));
                }

                // The parent's initialization runs only after extents, scale range and tile info
                // are in place; the etag probe follows and makes its own network requests.
                super.initLayer();

                retrieveNoDataTileETag();
            } catch (Exception e) {
                Log.e("ArcGIS","url ="+getUrl(),e);
                // Security failures pass their own code through to the status, while any other
                // exception maps to the fixed code -1001.
                if (e instanceof EsriSecurityException) {
                    EsriSecurityException ese = (EsriSecurityException) e;
                    this.changeStatus(OnStatusChangedListener.STATUS.fromInt(ese.getCode()));
                } else {
                    this.changeStatus(OnStatusChangedListener.STATUS
                            .fromInt(-1001));
                }
            }
        }
    }

	/**
	 * Uses the builder shared with ArcGISDynamicMapServiceLayer. With null input, layers becomes
	 * empty while allLayers keeps its previous value, which is null on a first run.
	 */
	void buildLayerInfos(LayerServiceInfo[] layerInfos) {
		if (layerInfos != null) {
			ArrayList<ArcGISLayerInfo> subLayers = new ArrayList<ArcGISLayerInfo>();
			allLayers = ArcGISDynamicMapServiceLayer
					.buildLayerInfos(layerInfos, subLayers, null, null);
			layers = subLayers.toArray(new ArcGISLayerInfo[0]);
		} else {
			layers = new ArcGISLayerInfo[0];
		}
	}

	/**
	 * Gets MapServiceInfo of this layer
	 * 
	 * @return com.esri.core.ags.MapServiceInfo. It returns null if the url
	 *         doesn't correspond to a MapServiceInfo instance.
	 */
	public MapServiceInfo getMapServiceInfo() {
		// Returns null before initialization or when serviceInfo holds another description type.
		if (serviceInfo instanceof MapServiceInfo) {
			return (MapServiceInfo) serviceInfo;
		}
		return null;
	}

	/**
	 * Gets the sub layers of this layer without considering the visibility.
	 * 
	 * @return ArcGISLayerInfo[]. All available layer informations for this map
	 *         service.
	 */
	public ArcGISLayerInfo[] getLayers() {
		return this.layers;
	}

	/**
	 * Includes every layer the builder returned, not only the entries collected into layers.
	 */
	public ArcGISLayerInfo[] getAllLayers() {
		return allLayers;
	}

	/**
	 * Gets the capabilities of the map service.
	 * 
	 * @return com.esri.core.ags.MapServiceCapabilities
	 */
	public MapServiceCapabilities getCapabilities() {
		return this.capabilities;
	}

	/**
	 * Get popup information for the layer json
	 */
    @Override
    @Deprecated
    public ArcGISPopupInfo getPopupInfo(int layerId) {
        // When the inherited popup lacks layer service info, it is fetched synchronously from the
        // popup's webMapLayerUrl, blocking the caller; failure is only logged and the popup is
        // returned without it.
        ArcGISPopupInfo popupInfo = super.getPopupInfo(layerId);

        if (popupInfo != null && popupInfo.layerServiceInfo == null) {
            try {
                popupInfo.fetchLayerInfo(popupInfo.webMapLayerUrl, credentials);
            } catch (Exception e) {
                Log.e("ArcGIS","url ="+this.getUrl(),e);
            }
        }

		return popupInfo;
	}

    @Override
    public final String getQueryUrl(int id) {
        // Falls back to the service URL only for a layer whose id matches and whose sub-layer id
        // list is null or empty, so for layer 3 the result is the service URL followed by "/3";
        // group layers and unknown ids leave it null.
        String queryUrl = super.getQueryUrl(id);

        if(queryUrl == null){
            MapServiceInfo serviceInfo = getMapServiceInfo();
            if(serviceInfo == null){
                queryUrl = null;
            }
            else {
                LayerServiceInfo[] layerServiceInfos = serviceInfo.getMapServiceLayerInfos();
                if (layerServiceInfos != null) {
                    for (LayerServiceInfo layerServiceInfo : layerServiceInfos) {
                        if (layerServiceInfo.getId() == id) {
                            if (layerServiceInfo.getSubLayerIds() == null || (layerServiceInfo.getSubLayerIds() != null && layerServiceInfo.getSubLayerIds().size() == 0))
                                return getUrl() + "/" + id;
                        }
                    }
                }
            }
        }

        return queryUrl;
    }

    @Deprecated
    public ArcGISPopupInfo createPopupInfo(int layerId) {
        // With no configured popup, one is built from the layer's service description: one
        // PopupFieldInfo per field, keyed by field name and labelled with the alias, and the
        // LinkedHashMap keeps the service's field order. Errors are logged and the partly built
        // popup is still returned.
        ArcGISPopupInfo popupInfo = getPopupInfo(layerId);
        if(popupInfo == null) {
            popupInfo = new ArcGISPopupInfo(new PopupInfo());
            try {
                popupInfo.fetchLayerInfo(getUrl() + "/" + layerId, credentials);
                LinkedHashMap<String,PopupFieldInfo> fieldsMap = new LinkedHashMap<String, PopupFieldInfo>();
                for(com.esri.core.map.Field field : popupInfo.layerServiceInfo.getFields()){
                    PopupFieldInfo fieldInfo = new PopupFieldInfo();
                    fieldInfo.setFieldName(field.getName());
                    fieldInfo.setLabel(field.getAlias());
                    fieldsMap.put(field.getName(),fieldInfo);
                }
                popupInfo.setFieldInfos(fieldsMap);
            } catch (Exception e) {
                Log.e("ArcGIS","url ="+this.getUrl(),e);
            }
        }

        return popupInfo;
    }

    public java.util.concurrent.Future<ArcGISPopupInfo> createPopupInfo(final int layerId, final CallbackListener<ArcGISPopupInfo> callback) {
        return ThreadPools.ioPool.submit(
          new Callable<ArcGISPopupInfo>() {
              @Override
              public ArcGISPopupInfo call() throws Exception {
                  // Calls the parent's getPopupInfo directly, bypassing this class's override so
                  // that no synchronous fetch happens on the pool thread.
                  ArcGISPopupInfo popupInfo = ArcGISTiledMapServiceLayer.super.getPopupInfo(layerId);
                  try {
                      // An interrupt, such as from cancelling the Future, aborts before any
                      // network work and goes through the error path.
                      if (Thread.currentThread().isInterrupted()) {
                          throw new InterruptedException();
                      }
                      if(popupInfo == null) {
                          popupInfo = new ArcGISPopupInfo(new PopupInfo());
                          // Cached descriptions are reused before any fetch. A null fetch result
                          // is stored as null, which a later get treats as missing, so that layer
                          // is fetched again next time.
                          popupInfo.layerServiceInfo = layerServiceInfoCache.get(layerId);
                          if(popupInfo.layerServiceInfo == null) {
                              popupInfo.layerServiceInfo = new LayerServiceInfoTask(getUrl() + "/" + layerId, credentials).fetchLayerServiceInfo();
                              layerServiceInfoCache.put(layerId, popupInfo.layerServiceInfo);
                          }
                          // The fields are built from the cached info as well as from a fetched one.
                          if(popupInfo.layerServiceInfo != null) {
                              LinkedHashMap<String, PopupFieldInfo> fieldsMap = new LinkedHashMap<String, PopupFieldInfo>();
                              for (com.esri.core.map.Field field : popupInfo.layerServiceInfo.getFields()) {
                                  PopupFieldInfo fieldInfo = new PopupFieldInfo();
                                  fieldInfo.setFieldName(field.getName());
                                  fieldInfo.setLabel(field.getAlias());
                                  fieldsMap.put(field.getName(), fieldInfo);
                              }
                              popupInfo.setFieldInfos(fieldsMap);
                          }
                      }
                      else {
                          if (popupInfo.layerServiceInfo == null) {
                              popupInfo.layerServiceInfo = layerServiceInfoCache.get(layerId);
                              if (popupInfo.layerServiceInfo == null) {
                                  popupInfo.layerServiceInfo = new LayerServiceInfoTask(getUrl() + "/" + layerId, credentials).fetchLayerServiceInfo();
                                  layerServiceInfoCache.put(layerId, popupInfo.layerServiceInfo);
                              }
                          }
                      }
                  } catch (Exception e) {
                      // On failure the callback gets onError, then the finally block still calls
                      // onCallback with null, and the exception propagates to the Future.
                      popupInfo = null;
                      if(callback != null)
                          callback.onError(e);
                      throw e;
                  }
                  finally{
                      if(callback != null)
                          callback.onCallback(popupInfo);
                  }

                  return popupInfo;
              }
          }
        );
    }

    /**
     * Unlike createPopupInfo, never builds a popup: a layer with no configured popup yields null,
     * which is also what onCallback receives.
     */
    public java.util.concurrent.Future<ArcGISPopupInfo> fetchPopupInfo(final int layerId, final CallbackListener<ArcGISPopupInfo> callback) {
        return ThreadPools.ioPool.submit(
                new Callable<ArcGISPopupInfo>() {
                    @Override
                    public ArcGISPopupInfo call() throws Exception {
                        ArcGISPopupInfo popupInfo = ArcGISTiledMapServiceLayer.super.getPopupInfo(layerId);
                        try
                        {
                            if (Thread.currentThread().isInterrupted()) {
                                throw new InterruptedException();
                            }
                            if (popupInfo != null) {
                                if (popupInfo.layerServiceInfo == null) {
                                    popupInfo.layerServiceInfo = layerServiceInfoCache.get(layerId);
                                    if(popupInfo.layerServiceInfo == null) {
                                        popupInfo.layerServiceInfo = new LayerServiceInfoTask(getUrl() + "/" + layerId, credentials).fetchLayerServiceInfo();
                                        layerServiceInfoCache.put(layerId,popupInfo.layerServiceInfo);
                                    }
                                }
                            }
                            } catch(Exception e) {
                                popupInfo = null;
                                if (callback != null)
                                    callback.onError(e);
                                throw e;
                            } finally {
                                if (callback != null)
                                    callback.onCallback(popupInfo);
                            }
                            return popupInfo;
                        }
                    }
                );
    }

    /**
     * Keyed by layer id and shared by the three asynchronous fetch methods, which read and write
     * it from tasks on ThreadPools.ioPool.
     */
    private Map<Integer,LayerServiceInfo> layerServiceInfoCache = new HashMap<>();

    /**
     * Returns only cached entries and never fetches; use fetchLayerServiceInfo to populate the
     * cache.
     */
    public LayerServiceInfo getLayerServiceInfo(int layerid){
        return (layerServiceInfoCache == null ? null : layerServiceInfoCache.get(layerid));
    }

    public java.util.concurrent.Future<LayerServiceInfo> fetchLayerServiceInfo(final int layerId, final CallbackListener<LayerServiceInfo> callback){
        return ThreadPools.ioPool.submit(
                new Callable<LayerServiceInfo>() {
                    @Override
                    public LayerServiceInfo call() throws Exception {
                        // A cache hit returns without any network request; only a miss creates a
                        // LayerServiceInfoTask.
                        LayerServiceInfo layerServiceInfo = layerServiceInfoCache.get(layerId);

                        try {
                            if (Thread.currentThread().isInterrupted()) {
                                throw new InterruptedException();
                            }
                            if(layerServiceInfo == null){
                                layerServiceInfo = new LayerServiceInfoTask(getUrl() + "/" + layerId, credentials).fetchLayerServiceInfo();
                                layerServiceInfoCache.put(layerId,layerServiceInfo);
                            }

                        }
                        catch(Exception e){
                            layerServiceInfo = null;
                            if (callback != null)
                                callback.onError(e);
                            throw e;}
                        finally{
                            if (callback != null)
                                callback.onCallback(layerServiceInfo);
                        }
                        return layerServiceInfo;
                    }
                }
        );

    }

    /**
     * Intercepts tile responses whose etag matches the no-data tile's etag.
     */
    ResponseListener etagResponseListener = new ResponseListener() {
        @Override
        public boolean onResponseInterception(HttpResponse response) {
            // Returns true only when the first etag header equals the stored etag; while etag is
            // null the listener never matches.
            Header[] etagHeader = response.getHeaders("etag");
            if (etagHeader != null && etagHeader.length > 0 && etag != null && etag.equals(etagHeader[0].getValue())) {
                return true;
            }
            return false;
        }
    };

	@Override
	protected byte[] getTile(int level, int col, int row) throws Exception {
		// Each tile fetch uses a new TileTask keyed by level, column and row, with the etag
		// listener attached.
		TileTask tileTask = new TileTask(new TileKey(level, col, row), getUrl(), credentials);
		tileTask.setResponseListener(etagResponseListener);
		return tileTask.execute();
	}

    /**
     * Once true, retrieveLegendInfo makes no further requests; it stays false and is retried on
     * later calls when the helper returns false or legends are not shown.
     */
    private boolean legendRetrieved;

    /**
     * Retrieves legend information
     */
    public boolean retrieveLegendInfo() {
        if(!legendRetrieved && isShowLegend())
            legendRetrieved = ArcGISDynamicMapServiceLayer.retrieveLegend((MapServiceInfo) this.serviceInfo,this.allLayers, this.getCredentials());
        return legendRetrieved;
    }

    /**
     * Set by retrieveNoDataTileETag and read by etagResponseListener; null disables matching.
     */
    String etag = "";

    /**
     * Try to determine what the etag header is that indicates there was no data for this tiled map service.
     */
    protected void retrieveNoDataTileETag(){
        // Records the first etag header of the probe response and returns true for every response
        // it sees.
        ResponseListener etagListener = new ResponseListener() {
            @Override
            public boolean onResponseInterception(HttpResponse response) {
                Header[] etagHeaders = response.getHeaders("etag");

                if(etagHeaders != null && etagHeaders.length > 0){
                    etag = etagHeaders[0].getValue();
                }

                return true;
            }
        };

        // Requests the tile at key (-1, 0, 0) with the recording listener. Any failure clears
        // etag; service exceptions are logged at info level, anything else at error level.
        TileTask tileTask = new TileTask(new TileKey(-1, 0, 0), getUrl(), credentials);
        tileTask.setResponseListener(etagListener);

        try {
            tileTask.execute();
        }
        catch(EsriServiceException e){
            etag = null;
            Log.i("ArcGIS", "No data tile ETag couldn't be retrieved");
        }
        catch (Exception e) {
            etag = null;
            Log.e("ArcGIS", "No data tile ETag couldn't be retrieved",e);
        }

        // A second request without a listener downloads the same tile's bytes so its pixels can be
        // inspected.
        boolean emptyTile = false;

        // Drop the etag if the no-data tile is fully transparent
        try {
            tileTask.setResponseListener(null);
            byte[] tile = tileTask.execute();

            Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(tile));

            emptyTile = true;

            // Alpha is the top byte of an Android ARGB pixel, so the mask is nonzero for any pixel
            // that is not fully transparent. A hit ends the inner loop, but the outer loop keeps
            // scanning columns and the result stays false.
            for(int x = 0; x != bitmap.getWidth(); x++){
                for(int y = 0; y != bitmap.getHeight(); y++){
                    if((bitmap.getPixel(x,y) & 0xFF000000) != 0x00000000){
                        emptyTile = false;
                        break;
                    }
                }
            }

            bitmap.recycle();

            // A fully transparent reference tile clears etag, so etagResponseListener never
            // matches. If decoding or downloading fails, the error is only logged and etag keeps
            // the value from the probe.
            if(emptyTile)
                etag = null;
        }
        catch (Exception e) {
            Log.e("ArcGIS", "No data tile ETag couldn't be retrieved",e);
        }
    }

    /**
     * Copied from the service description during initLayer; false until then or when
     * initialization fails.
     */
    private boolean exportTilesAllowed = false;

    public boolean isExportTilesAllowed(){
        return exportTilesAllowed;
    }
}
