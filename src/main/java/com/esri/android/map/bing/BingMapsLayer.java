package com.esri.android.map.bing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.ResponseListener;
import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.io.handler.ServiceFetcher;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.bing.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.codehaus.jackson.JsonParser;

/**
 * BingMapsLayer is a tiled service layer with Bing Maps as the source.
 * <p>
 * A valid Bing Maps application ID is required to use this layer.
 */
public class BingMapsLayer extends TiledServiceLayer {
  /**
   * Bounds of the square Web Mercator world in meters. The full extent and the tile origin (XMIN,
   * YMAX) are built from these values.
   */
  public static final double	BING_MAPS_XMIN		 		= -20037508.342780;
  public static final double  BING_MAPS_XMAX		 		= 20037508.342780;
  public static final double  BING_MAPS_YMIN		 		= -20037508.342780;
  public static final double  BING_MAPS_YMAX				= 20037508.342787;
  
  /**
   * Static, so the logo bytes are shared by every instance. The last loadLogo call replaces them,
   * and getBingLogo consumes them only once.
   */
  private static ByteArrayInputStream logoStream = null;
  private static Bitmap bingLogo = null;

  /**
   * List of LOD resolutions and scales 
   */
  private final static double[] resolutions = { 78271.5169639999,
      39135.7584820001, 19567.8792409999, 9783.93962049996, 4891.96981024998,
      2445.98490512499, 1222.99245256249, 611.49622628138, 305.748113140558,
      152.874056570411, 76.4370282850732, 38.2185141425366, 19.1092570712683,
      9.55462853563415, 4.77731426794937, 2.38865713397468, 1.19432856685505,
      0.597164283559817, 0.298582141647617, 0.149291070823808,
      0.074645535411904, 0.037322767705952, 0.018661383985268 };
  /**
   * Parallel to resolutions: index i of both arrays describes the same level of detail, and the
   * tile info uses scales.length as the level count, so both arrays must keep the same length and
   * order. Each step halves the previous value, e.g. 295828763.795777 / 2 = 147914381.897889.
   */
  private final static double[] scales = { 295828763.795777,
      147914381.897889, 73957190.948944, 36978595.474472, 18489297.737236,
      9244648.868618, 4622324.434309, 2311162.217155, 1155581.108577,
      577790.554289, 288895.277144, 144447.638572, 72223.819286, 36111.909643,
      18055.954822, 9027.977411, 4513.988705, 2256.994353, 1128.497176,
      564.248588, 282.124294, 141.062147, 70.531074 };

  private static String apiVersion = "V1";
  private static String metadataUrl = "https://dev.virtualearth.net/REST/"
      + apiVersion + "/Imagery/Metadata/";

  private MapStyle mapStyle = MapStyle.ROAD;
  private String mapVersion = "v1";
  private String culture = "en-US";
  private String appId = null; // Bing Maps application ID
  private BingMapsResult imageInfo;
  private URL logoUrl;

  public URL getLogoUrl() {
    return logoUrl;
  }

  /**
   * Create a BingMapsLayer instance from a given application ID.
   * @param appId A valid Bing Maps application ID
   * @param mapStyle Bing Map style as defined in
   *                 {@link com.esri.android.map.bing.BingMapsLayer.MapStyle MapStyle}
   */
  public BingMapsLayer(String appId, MapStyle mapStyle) {
    this(appId,mapStyle,true);
  }

  /**
   * Create a BingMapsLayer instance from a given application ID, and specifying
   * whether or not to initialize the layer.
   * @param appId A valid Bing Maps application ID
   * @param mapStyle Bing Map style as defined in
   *                 {@link com.esri.android.map.bing.BingMapsLayer.MapStyle MapStyle}
   * @param initLayer boolean parameter to specify whether or not to initialize the layer.  This value is
   * defaulted to true.  You can use the method {@link
   * com.esri.android.map.TiledServiceLayer#initLayer() initLayer()} to perform the initialization at your
   * own convenience.
   */
  public BingMapsLayer(String appId, MapStyle mapStyle, boolean initLayer) {
    // The metadata URL is only a placeholder. createStatusHandler replaces it with the tile
    // template returned by the service.
    super(metadataUrl);
    this.appId = appId;
    this.mapStyle = mapStyle;
    // Bing expects a culture such as "en-US", while Java locales look like "en_US".
    this.culture = Locale.getDefault().toString().replace('_', '-');
    this.isBingMap = true;
    
    if (initLayer) {
      try{
          // Runs off the calling thread because initialization fetches metadata over the network.
          // If the executor refuses the task, the layer stays uninitialized and the only sign is a
          // log entry.
          getServiceExecutor().submit(new Runnable() {
            public void run() {
              initLayer();
            }
          });
      }catch ( RejectedExecutionException e) {
        Log.e("ArcGIS", "initialization of the layer failed.", e);
      }
    }
  }

  @Override
  protected void initLayer(){
      
    // If no nativeHandle, then attempt to create it now
    if (getID() == 0) {
      this.nativeHandle = create();
    }

    // if nativeHandle is still zero we cannot go further
    if (getID() == 0) {
      // A status of -1000 is reported when no native handle could be created.
      this.changeStatus(OnStatusChangedListener.STATUS.fromInt(-1000));
      Log.e("ArcGIS", "url =" + this.getUrl());
      return;
    } else {
       try {
         // fetch the Bing Maps imagery metadata
         createStatusHandler();

         // Bing Maps spatial reference is always WebMercator
         setDefaultSpatialReference(SpatialReference.create(102100));
         // Bing Maps full extent is always the Web Mercator's one.
         setFullExtent(new Envelope(BING_MAPS_XMIN, BING_MAPS_YMIN, BING_MAPS_XMAX, BING_MAPS_YMAX));
         //set tile info
         setTileInfo(new TileInfo(new Point(BING_MAPS_XMIN, BING_MAPS_YMAX), scales, resolutions, scales.length, 96, imageInfo.getImageWidth(), imageInfo.getImageHeight()));
         
         super.initLayer();
       } catch (Exception e) {
           this.changeStatus(OnStatusChangedListener.STATUS.fromInt(-1005));
           Log.e("ArcGIS", "Bing map url =" + getUrl(), e);
       }
    }
  }

  void createStatusHandler() throws Exception {
      // The style label ("Road", "Aerial", ...) is appended as the last path segment of the
      // metadata request.
      JsonParser parser = RestRequestHandler.fetchJsonAuth(metadataUrl + mapStyle.toString(), buildMetadataParams(), null);
      Response<BingMapsResult> response = new Response<BingMapsResult>(BingMapsResult.class);
      response.fromJson(parser);

      // Only the first result is used. An empty or missing result list fails initialization.
      if (response.getResults() == null || response.getResults().isEmpty()) {
          throw new Exception("No Bing Maps information retrieved, unable to create the layer.");
      }
      this.imageInfo = response.getResults().get(0);
      this.setUrl(this.imageInfo.getImageUrl());
      this.logoUrl = response.getBrandLogoUri();
      
      loadLogo();
  }

  private Map<String, String> buildMetadataParams() throws Exception {
      // A null or blank ID is rejected before any request is sent.
      if (this.appId == null || this.appId.trim().length() == 0) {
          throw new Exception("No Bing Maps application ID defined, unable to create the layer.");
      }

      // A LinkedHashMap keeps the query parameters in insertion order: mv first, then key.
      HashMap<String, String> params = new LinkedHashMap<String, String>();
      params.put("mv", mapVersion);
      params.put("key", this.appId);

      return params;
  }

  @Override
  protected byte[] getTile(int lev, int col, int row)
      throws Exception {
      
      // Each placeholder in the template is replaced once with replaceFirst, so a template that
      // repeats a placeholder keeps the later copies.
      String tileUrl = this.imageInfo.getImageUrl().replaceFirst("\\{culture\\}", culture);

      // Picks a subdomain by row to spread requests over the available servers
      if (this.imageInfo.getImageUrlSubdomains() == null || this.imageInfo.getImageUrlSubdomains().length == 0) {
          throw new Exception("No subdomains have been retrieved: the tile URL cannot be constituted!");
      }
      // Choosing the subdomain by row means tiles in the same row always hit the same host. For
      // example, with 4 subdomains, row 10 uses index 2.
      tileUrl = tileUrl.replaceFirst("\\{subdomain\\}", this.imageInfo.getImageUrlSubdomains()[row % this.imageInfo.getImageUrlSubdomains().length]);
      
      StringBuilder qk = new StringBuilder();
      int tY, tX;
      tX = col;
      tY = row;
      
      // Builds the tile's quadkey from the bits of its column and row
      for (int i = lev+1; i > 0; i--) {
          char digit = '0';
          int mask = 1 << (i - 1);
          if((tX & mask) != 0) {
            digit++;
          }
          if ((tY & mask) != 0) {
            digit++;
            digit++;
          }
          qk.append(digit);
      }

      tileUrl = tileUrl.replaceFirst("\\{quadkey\\}", qk.toString());		
      return ServiceFetcher.fetchBytes(tileUrl, null, null, noTileListener);
  }

  /**
   * Returns true when the service marks a response with the header X-VE-Tile-Info: no-tile. Only
   * the first such header is checked, and a response without it returns false.
   */
  ResponseListener noTileListener = new ResponseListener() {
      @Override
      public boolean onResponseInterception(HttpResponse response) {
          Header[] headers = response.getHeaders("X-VE-Tile-Info");
          return headers != null && headers.length > 0 ? 
            "no-tile".equalsIgnoreCase(headers[0].getValue()) : false;
      }
  };

  /**
   * Get the Bing Map style.
   * @return Current Bing Map style.
   */
  public MapStyle getMapStyle() {
    return mapStyle;
  }

  /**
   * Set Bing Map style.
   * @param mapStyle one of Bing Maps map style defined in
   *                 {@link com.esri.android.map.bing.BingMapsLayer.MapStyle  MapStyle}
   */
  public void setMapStyle(MapStyle mapStyle) {
    this.mapStyle = mapStyle;
  }

  /**
   * Get map version
   * @return  Map version string
   */
  public String getMapVersion() {
    return mapVersion;
  }

  /**
   * Set map version
   * @param mapVersion map version string
   */
  public void setMapVersion(String mapVersion) {
    this.mapVersion = mapVersion;
  }

  /**
   * Get Bing Map culture string (ex: "en-US").
   * @return the culture string
   */
  public String getCulture () {
    return culture;
  }

  /**
   * Set Bing Map culture string (ex: "en-US").
   * @param culture the culture string; ignored if null or shorter than two characters
   */
  public void setCulture (String culture) {
    // Strings that are null or shorter than two characters are ignored, and the previous culture
    // is kept.
    if (null != culture && culture.length() > 1) {
        this.culture = culture;
    }
  }

  /**
   * Get the application ID set to this Bing Map layer.
   * @return Bing Maps application ID.
   */
  public String getAppId() {
      return appId;
  }

  /**
   * Set the application ID for this Bing Map layer.
   * @param appId Bing Maps application ID.
   */
  public void setAppId(String appId) {
      this.appId = appId;
  }

  /**
   * refresh the tile images in this layer.
   */
  public void refresh() {
    try{
        // Does nothing unless the layer is already initialized. It re-fetches metadata, then
        // clears cached tiles so they are rebuilt from the new URL. Failures are only logged, and
        // a rejected task is dropped silently.
        getServiceExecutor().submit(new Runnable() {
          public void run() {
            if(isInitialized()){
              try {
                createStatusHandler();
                clearTiles();
              } catch (Exception e) {
                  Log.e("ArcGIS", "Re-initialization of the layer failed.", e);
              }
            }
          }
        });
    }catch ( RejectedExecutionException e) {
    }
  }
  
  /**
   * Decodes the loaded Bing logo into a Bitmap.
   * 
   * @param width width of the desired Bitmap
   * @param height height of the desired Bitmap
   * @return Bing logo as a Bitmap
   */
  public Bitmap getBingLogo(int width, int height) {
	  
      // Decodes at most once across all instances. After a successful pass the stream is closed
      // and released, so later calls return the cached bitmap and ignore width and height. Sizes
      // of 1 or less skip decoding entirely.
      if (bingLogo == null && logoStream != null 
    		  && width > 1 && height > 1) {
          BitmapFactory.Options opts = new BitmapFactory.Options();
          opts.outHeight = height;
          opts.outWidth = width;
          opts.inPurgeable = true;
          bingLogo = BitmapFactory.decodeStream(logoStream, null, opts);

          try {
            logoStream.close();            
          } catch (IOException e) {            
            Log.e("ArcGIS", "Error while trying to close.", e);
          }
          
          logoStream = null;
      }
      return bingLogo;
  }

  /**
   * Does nothing for this layer.
   */
	@Override
	public void reinitializeLayer(UserCredentials usercredentials) {
  }

  /**
   * Reinitialize the layer with a new app id. 
   * @param appID {@link String} new application id
   */
	public void reinitializeLayer(String appID) {
      this.appId = appID;
      // The new ID is stored first so that the re-initialization that follows uses it.
      super.reinitializeLayer(null);
  }

  /**
   * Buffers the whole logo into memory in 1 KB chunks so it can be decoded later without network
   * access. On an IOException, any previously stored logoStream is left unchanged.
   */
  private void loadLogo() {
      InputStream is = null;
      try {
          if (this.getLogoUrl() != null) {
              is = this.getLogoUrl().openStream();
              byte[] byteChunk = new byte[1024];
              ByteArrayOutputStream baos = new ByteArrayOutputStream();
              int n = -1;
              
              while ((n = is.read(byteChunk)) != -1) {
                  baos.write(byteChunk, 0, n);
              }
              
              byte[] raw = baos.toByteArray();
              logoStream = new ByteArrayInputStream(raw);
          }
      } catch (IOException e) {
    	Log.e("ArcGIS", "Error while trying to load the Bing logo.", e);
      } finally {
          try {
              if (is != null) {
                  is.close();
              }
          } catch (IOException e) {
        	Log.e("ArcGIS", "Error while trying to load the Bing logo.", e);
          }
      }
  }

  /**
   * Enumeration representing the Bing maps styles
   *
   */
  public enum MapStyle {

    /**
     * constant for Bing Maps Aerial style
     */
    AERIAL("Aerial"),
    /**
     * constant for Bing Maps Aerial style with labels
     */
    AERIAL_WITH_LABELS("AerialWithLabels"),
    /**
     * Constant for Bing Maps Road style
     */
    ROAD("Road");

    String label;

    /**
     * The label is the exact style name used in the metadata URL path.
     */
    private MapStyle(String lbl) {
      label = lbl;
    }

    @Override
    public String toString() {
      return label;
    }

    /**
     * Convert string to MapStyle type. e.g.:
     * <p>
     * <ul>
     * <li>MapStyle.AERIAL would be equivalent to "Aerial"</li>
     * <li>MapStyle.AERIAL_WITH_LABELS would be equivalent to "AerialWithLabels"</li>
     * <li>MapStyle.ROAD would be equivalent to "Road"</li>
     * 
     * @param v the style name
     * @return the matching MapStyle, or null if none matches
     */
    public static MapStyle fromString(String v) {
      // Matching is case-sensitive, and unknown names return null.
      MapStyle rVal = null;

      if ("Aerial".equals(v)) {
        rVal = MapStyle.AERIAL;
      } else if ("AerialWithLabels".equals(v)) {
        rVal = MapStyle.AERIAL_WITH_LABELS;
      } else if ("Road".equals(v)) {
        rVal = MapStyle.ROAD;
      }

      return rVal;
    }
  }
}
