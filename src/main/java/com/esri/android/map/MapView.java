package com.esri.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.esri.android.map.LocationDisplayManager.AutoPanMode;
import com.esri.android.map.MapOptions.MapType;
import com.esri.android.map.MapSurface.SizeChangedListener;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.bing.BingMapsLayer;
import com.esri.android.map.event.MapLoadAction;
import com.esri.android.map.event.OnBaseMapSwitchListener;
import com.esri.android.map.event.OnLongPressListener;
import com.esri.android.map.event.OnMapEventListener;
import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnPinchListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.android.map.event.OnWebMapLoadListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.android.map.ogc.KMLLayer;
import com.esri.android.map.osm.OpenStreetMapLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.RuntimeHelper;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.internal.util.ArrayUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.portal.BaseMap;
import com.esri.core.portal.Portal;
import com.esri.core.portal.WebMap;
import com.esri.core.portal.WebMapLayer;
import com.esri.core.symbol.Symbol;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * The MapView is a container that holds one or more {@link Layer layers} which
 * contains GIS data. Those layers are organized as the following type of a stack.
 * <p>
 * <b>Full extent</b><br>
 * MapView's extent is determined by the Layers it holds. MapView's full extent (also known as the 'initial extent')
 * covers the full extents of all its Layers.
 * <p>
 * <b>Map navigation operations</b><br>
 * One of the primary MapView's tasks is to help user navigate through the map.
 * The following primitives are implemented.
 * <ul>
 * <li>{@link #setExtent(Geometry) Set new extent}</li>
 * <li>{@link #setScale(double) Set new scale}</li>
 * <li>{@link #setResolution(double) Set new resolution}</li>
 * <li>{@link #panByScreen(float, float, boolean) Pan by along screen's X,Y directions}</li>
 * <li>{@link #centerAt(Point, boolean) Pan to a new center}</li>
 * <li>{@link #zoomin zoom in}</li>
 * <li>{@link #zoomout zoom out}</li>
 * <li>...</li>
 * </ul>
 * The following are a few quirks you might run into.
 * <ul>
 * <li>MapView's extent can be out the full extent at any time.</li>
 * <li>MapView's resolution and scale are invalid until one of its Layers gets
 * loaded.</li>
 * <li>MapView has no full resolution. Its max and min resolutions depend on the
 * shared underneath Layer's resolutions(e.g. those of {@link
 * ArcGISTiledMapServiceLayer}. If there is no tiled layer in the MapView, see {@link
 * #setMinResolution}.</li>
 * <li>MapView has no full scale. Its max and min scale are based on its
 * resolution.</li>
 * <li>Only tile layers are guaranteed to adhere to the MapView's resolution. Dynamic
 * layers will try to respect it but may not in certain situations.</li>
 * <li>MapView's width and height are used as its pixel sizes.</li>
 * <li>{@link #getRotationAngle Rotation}</li>
 * </ul>
 * 
 * <p>
 * <b>Further reading</b><br>
 * See
 * <ul>
 * <li>{@link LocationDisplayManager GPS support}</li>
 * </ul>
 * 
 */
public class MapView extends ViewGroup implements ViewGroup.OnHierarchyChangeListener {
  final MapSurface mapSurface;

  /** The logo view */
  private static class LogoView extends LinearLayout {

    /** Resource path of the Esri logo */
    static final String LOGO_PATH = "res/G39405_Esri1.png";
    /** Expected sum of the 3x3 pixels at the center of the Esri logo */
    static final double LOGO_PIXEL_SUM = 8.92264981E09;

    /** Bing logo view */
    ImageView bingLogoView = null;

    /** Esri logo view */
    ImageView esriLogoView = null;

    public LogoView(Context context) {
      super(context);
      setGravity(Gravity.BOTTOM);
      setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
      setPadding(5, 0, 0, 5);
    }

    /**
     * Set the Esri logo's visibility.
     * 
     * @param visible
     *          whether the view is visible
     */
    void setEsriLogoVisible2(boolean visible) {
      if (!visible) {
        if (esriLogoView != null) {
          this.removeView(esriLogoView);
          esriLogoView = null;
        }
        return;
      }

      if (esriLogoView == null) {
        Bitmap image = createEsriLogo();
        if (image != null) {
          esriLogoView = new ImageView(getContext());
          esriLogoView.setBackgroundDrawable(null);
          esriLogoView.setClickable(false);
          esriLogoView.setImageBitmap(image);

          LayoutParams logoParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
          logoParams.rightMargin = 8;
          logoParams.bottomMargin = 5;
          // The view was just created, so it has no parent yet; index 0 places the logo before any
          // Bing logo.
          if (esriLogoView.getParent() == null) {
            addView(esriLogoView, 0, logoParams);
          }
        } else {
          Log.e("ArcGIS", "fails to add ESRI logo for invalid image supplied");
        }
      }
    }

    /**
     * Set the Bing logo's visibility.
     * 
     * @param visible
     *          whether the view is visible
     */
    void setBingLogoVisible(boolean visible, final BingMapsLayer layer) {
      // Hiding only removes an existing view; asking to show without a layer, or when already
      // shown, does nothing.
      if (!visible && bingLogoView != null) {
        this.removeView(bingLogoView);
        bingLogoView = null;
      } else if (layer != null && bingLogoView == null) {
        Bitmap image = createBingLogo(layer);
        if (image != null) {
          bingLogoView = new ImageView(getContext());
          bingLogoView.setBackgroundDrawable(null);
          bingLogoView.setClickable(false);
          bingLogoView.setImageBitmap(image);
          addView(bingLogoView);
        } else {
          Log.e("ArcGIS", "fail to add the Bing Map Logo.");
        }
      }
    }

    /**
     * Create the Esri logo for the view.
     * 
     * @return the Esri logo
     */
    private Bitmap createEsriLogo() {
      return createLogoBitmap(false, null);
    }

    /**
     * Create the Bing logo for the view according to MapView's current size.
     * 
     * @return the Bing logo
     */
    private Bitmap createBingLogo(BingMapsLayer layer) {
      return createLogoBitmap(true, layer);
    }

    private Bitmap createLogoBitmap(boolean isBing, BingMapsLayer layer) {
      WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
      DisplayMetrics metrics = new DisplayMetrics();
      wm.getDefaultDisplay().getMetrics(metrics);

      // The geometric mean of the horizontal and vertical dpi gives one density for both axes.
      final float displayRatio = (float) Math.sqrt(metrics.xdpi * metrics.ydpi);

      // Assumes this view is already attached to a MapView; the cast fails otherwise.
      MapView mapView = (MapView) getParent();
      float inchLen = Math.min(mapView.getWidth(), mapView.getHeight()) / displayRatio;
      int scaledW;
      // The logo width depends on the short side of the view in inches: at 2.7 inches or less it
      // is 0.47 inch wide, above that 0.6 inch. For example at 320 dpi and a 720 px short side,
      // the short side is 2.25 inches, giving 150 px wide and 53 px high.
      if (inchLen <= 2.7) {
        scaledW = (int) (0.47 * displayRatio);
      } else if (inchLen > 2.7) {
        scaledW = (int) (0.6 * displayRatio);
      } else {
        scaledW = 90;
      }
      // Keeps the logo at a 2.8 to 1 width to height ratio.
      int scaledH = (int) (scaledW / 2.8);

      return isBing ? layer.getBingLogo(scaledW, scaledH) : decodeEsriLogo(scaledW, scaledH);
    }

    private Bitmap decodeEsriLogo(final int width, final int height) {
      InputStream is = getClass().getResourceAsStream(LOGO_PATH);
      BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
      // outWidth and outHeight are output fields of BitmapFactory.Options, so these values do not
      // scale the decode; the logo is decoded at its stored size.
      decodeOptions.outWidth = width;
      decodeOptions.outHeight = height;
      decodeOptions.inPurgeable = true;

      Bitmap logo = BitmapFactory.decodeStream(is, null, decodeOptions);
      // The decoded image is used only if the sum of the 3x3 block at its center equals the
      // expected value; any other image is rejected and the caller logs the failure.
      if (this.matchesLogoPixels(logo, logo.getWidth() / 2, logo.getHeight() / 2, LOGO_PIXEL_SUM)) {
        return logo;
      }

      return null;
    }

    /**
     * Pixels are signed ARGB ints, so the sum can be negative; it is compared exactly, so a single
     * different pixel fails the match.
     */
    private boolean matchesLogoPixels(Bitmap logo, int left, int top, double expected) {
      boolean matches = false;
      double pixelSum = 0;
      for (int i = 0; i < 3; i++) {
        for (int j = 0; j < 3; j++) {
          // Reads pixels left..left+2 and top..top+2, so the bitmap must be at least 3 pixels
          // larger than the offsets in each direction.
          final int pixel = logo.getPixel(left + i, top + j);
          pixelSum += pixel;
        }
      }
      if (expected == pixelSum) {
        matches = true;
      }

      return matches;
    }
  }

  /** States */
  private static final int STATE_OFF = 0;
  private static final int STATE_ON = 1;

  volatile private boolean calloutPendingShow = false;

  private static final String SWITCH_BASEMAP_MESSAGE =
      "The MapView has to be initialized before switching the basemap.";

  /** Logo */
  LogoView esriLogoView = null;

  /** The grid layer. */
  private Grid grid = null;

  /**
   * The center of the view in screen coordinates.
   */
  int centerX, centerY;

  int viewWidth, viewHeight;

  LocationDisplayManager locationDisplayManager;

  Drawable gpsSymbolDrawable;

  private static final String WEBMAP_NULL_MESSAGE =
      "WebMap argument cannot be null.";

  /**
   * The initial extent in the geographical space, taken from the loaded WebMap.
   */
  Envelope initExtent = null;

  boolean autoStartLocation = false;
  /**
   * Present callout, used to display a message box at a specific position in a MapView
   */
  Callout callout = null;
  private int calloutStyleResId = -1;

  MapOptions mapOptions;

  /** The constant NO_VALUE. */
  private static final int NO_VALUE = -1;
  String bingMapsAppId = null;

  private Future<Boolean> basemapSwitchTask;

  boolean magnifierInitialized = false;
  boolean showMagnifierOnLongPress = false;
  boolean allowMagnifierToPanMap = false;
  
  /** The constant numberFormat. */
  static NumberFormat numberFormat = NumberFormat.getInstance(Locale.ENGLISH);

  /**
   * If AllowRotationByPinch is true, two-finger pinch action will rotate the view.
   */
  private boolean allowRotationByPinch = false;

  /**
   * If AllowOneFingerZoom is true, you can double tap and swipe down to zoom
   * out the map or double tap and swipe up to zoom in the map.
   */
  private boolean allowOneFingerZoom = true;

  double rotationAngle = 0;

  /**
   * The keeper for status to be sent through Handler, where all status-relevant change/callbacks happens.
   */
  final transient Handler statusHandler = new Handler(new Handler.Callback() {
    // map surface init state: 0 = value not ever set, -1 = failed, 1 = success
    @Override
    public boolean handleMessage(Message msg) {
      boolean handled = false;
      // Messages can still arrive after recycle; they are dropped and reported as not handled.
      if (isRecycled()) {
        return handled;
      }

      int status = msg.getData().getInt("status");
      final int successType = 1;
      MapView map = MapView.this;
      
      // The status travels in the bundle, not in msg.what; the source object travels in msg.obj.
      switch (OnStatusChangedListener.STATUS.fromInt(status)) {
        case INITIALIZED:
          refreshInitialView();
          if (callout != null && callout.isShowing()) {
            callout.show();
          }
          if (autoStartLocation && locationDisplayManager != null) {
            locationDisplayManager.start();
          }
          // Notify initialized
          handled = notifyStatusChanged(status, map);
          break;
        case LAYER_LOADED:
          Object object = msg.obj;
          // Called for every loaded layer so a Bing layer gets its logo once it is ready, even if
          // it was added before loading.
          MapView.this.onBingLayerAdded((Layer) object);
          // A value of 1 here means success: the first layer loading marks the map initialized, so
          // the initial view is applied and INITIALIZED is reported on top of LAYER_LOADED.
          if (this.checkLayerReady((Layer) object, successType)) {
            refreshInitialView();
            if(statusChangedListener != null) {
              statusChangedListener.onStatusChanged(MapView.this, STATUS.INITIALIZED);
            }
          }
          
          // Apply the MapOptions center once a matching basemap layer is loaded
          if(mapOptions != null && object instanceof TiledServiceLayer) {
            TiledServiceLayer tiledLayer = (TiledServiceLayer)object;
            if(mapOptions.mapType == MapType.OSM) {
              applyMapOptionsCenter(tiledLayer);
            } else {
              for(String baseurl : mapOptions.mapType.getUrls()) {
                // With several URLs in the list, each matching layer re-applies the center, so the
                // last matching layer to load sets the final view.
                if(tiledLayer.getUrl().equals(baseurl)) {
                  applyMapOptionsCenter(tiledLayer);
                }
              }
            }
          }
          // Notify layer loaded
          handled = notifyStatusChanged(status, object);
          break;
        case INITIALIZATION_FAILED:
          // The map posts failures with itself as msg.obj; any other obj is taken to be a Layer
          // and cast.
          if (msg.obj == map) {
            // The map's own failure only marks the state failed if nothing was recorded yet, so an
            // earlier success is not overwritten.
            map.mapSurface.initState.compareAndSet(0, -1);
            // Notify initializing map failed
            handled = notifyStatusChanged(status, map);
          } else {
            // Otherwise, notify layer failed
            Object object1 = msg.obj;
            handled = this.notifyStatus(status, object1);
            this.handleLayerFailure((Layer) object1);
          }
          break;
        case LAYER_LOADING_FAILED:
          Object object2 = msg.obj;
          handled = this.notifyStatus(status, object2);
          this.handleLayerFailure((Layer) object2);
          break;
        default:
          handled = false;
          break;
      }

      return handled;
    }

    /** Notify on status. */
    boolean notifyStatus(int status, Object source) {
      boolean handled = false;
      if (MapView.this.statusChangedListener != null) {
        MapView.this.statusChangedListener.onStatusChanged(source, STATUS.fromInt(status));
        handled = true;
      }
      return handled;
    }

    /** Notify on status changed. */
    boolean notifyStatusChanged(int status, Object source) {
      boolean handled = false;
      if (MapView.this.statusChangedListener != null) {
        MapView.this.statusChangedListener.onStatusChanged(source, STATUS.fromInt(status));
        handled = true;
      }
      return handled;
    }

    /** Handle layer failure. */
    void handleLayerFailure(Layer layer) {
      if (this.checkLayerReady(layer, -1)) {
        // The extra INITIALIZATION_FAILED for the map is sent only when this layer's failure was
        // the one that moved the state to -1.
        if (MapView.this.statusChangedListener != null && MapView.this.mapSurface.initState.get() == -1) {
          MapView.this.statusChangedListener.onStatusChanged(MapView.this, STATUS.INITIALIZATION_FAILED);
        }
      }
    }

    /** Check layer ready. */
    private boolean checkLayerReady(Layer layer, int state) {
      boolean res = false;
      try {
        // Locking on the init state makes the read of the first layer and the state change one
        // step, so a success and a failure arriving together cannot both win.
        synchronized (MapView.this.mapSurface.initState) {
          res =
              MapView.this.mapSurface.layers.get(0).getID() == layer.getID() && MapView.this.mapSurface.initState.get() != 1;
          if (res) {
            if (state == 1) {
              MapView.this.mapSurface.initState.set(1);
            } else {
              // On failure the state moves from 0 to -1 only; if it is already 1 or -1 the call
              // reports false and no second failure is sent.
              res = MapView.this.mapSurface.initState.compareAndSet(0, -1);
            }
          }
        }
      } catch (IndexOutOfBoundsException e) {
        res = false;
      }

      return res;
    }
  });

  /** zoom listener. */
  OnZoomListener zoomListener = null;

  /** pan listener. */
  OnPanListener panListener = null;

  /** long press listener. */
  OnLongPressListener longPressListener = null;

  /** pinch listener. */
  OnPinchListener pinchListener = null;

  /** single tap listener. */
  OnSingleTapListener singleTapListener = null;

  /** status change listener. */
  OnStatusChangedListener statusChangedListener = null;

  private boolean pendingZoomAction = false;

  private float pendingZoomX;

  private float pendingZoomY;

  private double pendingZoomFactor;

  private float pinchCenterX;

  private float pinchCenterY;

  private MapAnimationListener animationListener = new MapAnimationListener() {
    @Override
    public void onAnimating(boolean animating) {
      if (animating) {
        hideCalloutIfShowing();
      }
    }

    @Override
    public void onAnimationFinished() {

      // The work is posted so it runs on the UI thread after the animation callback returns, since
      // the callout and popups are views.
      if (calloutPendingShow || CalloutPopupWindow.getInstanceCount() > 0 || pendingZoomAction) {
        MapView.this.post(new Runnable() {
          @Override
          public void run() {
            if (CalloutPopupWindow.getInstanceCount() > 0) {
              CalloutPopupWindow.refreshAll(MapView.this);
            }

            if (calloutPendingShow) {
              // Reshows the callout that hideCallout marked pending when the animation began.
              callout.reshow();
              calloutPendingShow = false;
            }

            if (pendingZoomAction) {
              pendingZoomAction = false;
              // The post action of a zoom is delayed until its animation ends, using the values
              // saved in zoomAt.
              zoomListener.postAction(pendingZoomX, pendingZoomY, pendingZoomFactor);
            }
          }
        });
      }
    }
  };

  /**
   * Instantiates a new map view.
   * 
   * @param context
   *          the context associated with the map view
   * @param attrs
   *          the attribute set associated with the map view from an application layout file
   */
  public MapView(Context context, AttributeSet attrs) {
    super(context, attrs);

    mapSurface = createMapSurface(context);
    grid = new Grid(mapSurface);

    setupView(context, attrs);
  }

  /**
   * Instantiates a new map view.
   * 
   * @param context
   *          the context associated with the map view
   * @param attrs
   *          the attribute set associated with the map view from an application layout file
   * @param defStyle
   *          the default style to apply to this MapView. If 0, no style will be applied.
   */
  public MapView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    mapSurface = createMapSurface(context);
    grid = new Grid(mapSurface);
    setupView(context, attrs);
  }

  /**
   * Instantiates a new map view.
   * 
   * @param context
   *          the context associated with the map view
   */
  public MapView(Context context) {
    super(context);

    mapSurface = createMapSurface(context);
    grid = new Grid(mapSurface);
    setupView(context, null);
  }

  /**
   * Instantiates a new map view with the minimum and maximum boundaries based on the spatial reference and extent parameters.
   * 
   * @param context
   *          the context associated with the map view
   * @param spatialReference
   *          the spatial reference to be used with the minimum and maximum extent
   * @param extent
   *          minimum and maximum extent for the map. The map zooms only within this extent.
   */
  public MapView(Context context, SpatialReference spatialReference, Envelope extent) {
    this(context);
    setSpatialExtent(spatialReference, extent);
  }

  /**
   * This constructor initializes the MapView asynchronously from a WebMap in Portal.
   * 
   * @param context
   *          Activity context.
   * @param webMap
   *          WebMap item from Portal.
   * @param baseMap
   *          BaseMap item from Portal, can be null
   * @param appId
   *          Used to access Bing Maps, can be null
   * @param listener
   *          for receiving the WebMapContext that includes the included layers info, can be null
   */
  @SuppressWarnings("deprecation")
  public MapView(Context context, WebMap webMap, BaseMap baseMap, String appId, OnMapEventListener listener) {
    this(context);

    this.bingMapsAppId = appId;
    this.validateWebMap(webMap);
    WebMapLayersTask.WebMapContent webMapContent = new WebMapLayersTask.WebMapContent(baseMap);
    this.loadWebMap(null, webMapContent, webMap, listener);
  }

  /**
   * This constructor initializes the MapView from a WebMap in Portal.
   * 
   * @param context
   *          Activity context.
   * @param webMap
   *          WebMap item from Portal.
   * @param appId
   *          Used to access Bing Maps, can be null
   * @param listener
   *          for receiving the WebMapContext that includes the included layers info, can be null
   */
  @SuppressWarnings("deprecation")
  public MapView(Context context, WebMap webMap, String appId, OnMapEventListener listener) {
    this(context);

    this.bingMapsAppId = appId;
    this.validateWebMap(webMap);

    this.loadWebMap(null, null, webMap, listener);
  }

  @SuppressWarnings("deprecation")
  public MapView(Context context, WebMap webMap, List<Layer> baseLayers,
      List<Layer> referenceLayers, String appId, OnMapEventListener listener) {
    this(context);

    this.bingMapsAppId = appId;
    this.validateWebMap(webMap);
    WebMapLayersTask.WebMapContent webMapContent =
        new WebMapLayersTask.WebMapContent(baseLayers, referenceLayers);
    this.loadWebMap(null, webMapContent, webMap, listener);
  }

  /**
   * Instantiates a new map view and loads a web map with the item's URL.
   * In cases where the web map requires login, the UserCredentials needs to be supplied.
   * 
   * @param context
   *          the context of your application
   * @param itemUrl
   *          URL to the item from Portal.
   * @param credentials
   *          if the item is secured, can be supplied for loading the item
   * @param appId
   *          Used to access Bing Maps, can be null
   * @param listener
   *          implementation to receive information about the map loading event
   */
  @SuppressWarnings("deprecation")
  public MapView(Context context, String itemUrl, UserCredentials credentials, String appId,
      OnMapEventListener listener) {
    // The constructors taking a URL repeat the plain constructor body instead of calling it.
    super(context);
    mapSurface = this.createMapSurface(context);
    grid = new Grid(mapSurface);
    this.setupView(context, null);

    this.bingMapsAppId = appId;
    this.loadWebMap(credentials, null, itemUrl, listener);
  }

  /**
   * Instantiates a new map view and loads a web map with the item's URL.
   * In cases where the web map requires login, the user name and password need to be supplied.
   * 
   * @param context
   *          the context of your application
   * @param itemUrl
   *          URL to the item from Portal.
   * @param uname
   *          String representing the user account's name, can be null
   * @param pwd
   *          String representing the user account's password, can be null
   * @param appId
   *          Used to access Bing Maps, can be null
   * @param listener
   *          implementation to receive information about the map loading event
   */
  public MapView(Context context, String itemUrl, String uname, String pwd, String appId,
      OnMapEventListener listener) {
    super(context);
    mapSurface = this.createMapSurface(context);
    grid = new Grid(mapSurface);
    this.setupView(context, null);

    this.bingMapsAppId = appId;
    this.loadWebMap(this.createCredentials(uname, pwd), null, itemUrl, listener);
  }

  private static final String buildTileCachePath(Context context, TiledServiceLayer tiledLayer,
      long viewId, int layerIndex) {
    if (context != null) {
      File cacheDir = RuntimeHelper.getCacheDir(context);
      // Example name: esritiles12345.7.2.db for URL hash 12345, surface 7 and two existing layers.
      return new File(cacheDir, "esritiles" + tiledLayer.getUrlHashCode() + "." + viewId + "." + layerIndex
          + ".db").getAbsolutePath();
    }
    // With no context there is no cache directory and the layer gets a null cache path.
    return null;
  }

  private MapSurface createMapSurface(Context context) {
    MapSurface ms = null;
    // Only setup views if the view not in "Edit" mode
    if (!this.isInEditMode()) {
      ms = new MapSurface(context, statusHandler);
      ms.setAnimationListener(this.animationListener);
      // The surface is the first child, so later children such as the callout and the logo draw
      // over it.
      this.addView(ms);

      // so it can get the resizing messages
      ms.sizeChangedListener = new SizeChangedListener() {

        @Override
        public void onMapSurfaceSizeChanged() {
          // A size change moves screen positions, so popups and the callout are placed again.
          CalloutPopupWindow.refreshAll(MapView.this);

          if (callout != null && callout.isShowing()) {
            callout.show();
          }
        }
      };
    }
    return ms;
  }

  @SuppressWarnings("deprecation")
  public MapView(Context context, String itemUrl, String uname, String pwd) {
    this(context, itemUrl, uname, pwd, null, null);
  }

  @SuppressWarnings("deprecation")
  public MapView(Context context, String itemUrl, String uname, String pwd, String appId) {
    this(context, itemUrl, uname, pwd, appId, null);
  }

  /**
   * Instantiates a new {@code MapView} based on the attributes that are defined in the {@link MapOptions}
   * parameter. The object also applies a specified center point, and a specified zoom level.
   * 
   * @param context
   *          the context associated with the Activity
   * @param options
   *          the class containing required parameters to instantiate a new instance of
   *          {@code MapView} with certain defaults, such as basemap type, center point latitude, center point longitude,
   *          and the zoom level. If null, a MapType.TOPO basemap is added.
   */
  public MapView(Context context, MapOptions options) {
    this(context);
    // With null options the map gets one default topographic tiled layer.
    if (options != null) {
      this.mapOptions = options;
      this.addOptionLayers();
    } else {
      // add default Map
      this.addLayer(new ArcGISTiledMapServiceLayer(MapType.TOPO.getUrls()[0]));
    }
  }

  /** Validate web map. */
  @SuppressWarnings("deprecation")
  private void validateWebMap(WebMap webMap) {
    if (webMap == null) {
      throw new IllegalArgumentException(MapView.WEBMAP_NULL_MESSAGE);
    }
  }

  /** Adds the layers presented in the MapOptions. */
  private void addOptionLayers() {
    if (mapOptions.mapType == MapType.OSM) {
      Layer osmLayer = new OpenStreetMapLayer();
      // Each option layer is inserted at the bottom and marked as a basemap, so later switches can
      // find and remove it.
      this.addLayer(osmLayer, 0);
      osmLayer.setWebMapBaselayer(true);
    } else {
      // Inserting each URL at position 0 leaves the last URL at the bottom of the stack.
      for (String urlOfOptionLayer : this.mapOptions.mapType.getUrls()) {
        Layer optionLayer = new ArcGISTiledMapServiceLayer(urlOfOptionLayer);
        this.addLayer(optionLayer, 0);
        optionLayer.setWebMapBaselayer(true);
      }
    }
  }
  
  /**
   * Setup the ESRI map View
   * 
   * @param context
   *          context of the application
   * @param attrs
   *          attributes specified either in the XML file or through a constructor
   *          One can specify the following attributes to a MapView:
   *          <ul>
   *          <li>initExtent : the initial extent of the map; should of format as "xmin ymin xmax ymax"</li>
   *          <li>gpsSymbol : Drawable resource ID of symbol to use for GPS pointer</li>
   *          <li>calloutStyle: style of callout window to display on this MapView</li>
   *          <li>url: url of a web map to load</li>
   *          <li>appId: application id used to access Bing Maps</li>
   *          <li>mapoptions.maptype, mapoptions.center, mapoptions.zoomlevel: the MapOptions to apply</li>
   *          </ul>
   */
  @SuppressWarnings("deprecation")
  private void setupView(Context context, AttributeSet attrs) {
    // Only setup views if the view not in "Edit" mode
    if (!this.isInEditMode()) {
      this.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_LOW);
      this.setAnimationCacheEnabled(false);

      MapOnTouchListener touchListener = new MapOnTouchListener(context, this);
      this.setOnTouchListener(touchListener);

      this.setOnHierarchyChangeListener(this);
      setBackgroundColor(Color.DKGRAY);

      this.readXmlAttributes(attrs);
      
      // Creating the callout here also adds its view as a child, so the style can be applied right
      // away.
      this.getCallout();
      if (this.calloutStyleResId != NO_VALUE) {
        this.callout.setStyle(calloutStyleResId);
      }
      // Created last so it starts above all other children.
      esriLogoView = new LogoView(this.getContext());
      addView(esriLogoView);
    }
  }
  
  /**
   * Read all the values in XML attributes
   * 
   * @param attrs
   *          the attributes to read
   */
  private void readXmlAttributes(AttributeSet attrs) {
    if (attrs != null) {
      String mapType = null;
      double centerLat = Double.NaN;
      double centerLon = Double.NaN;
      int zoomlevel = NO_VALUE;
      boolean loadWebMap = false;

      for (int i = 0; i < attrs.getAttributeCount(); i++) {
        // The extent is four numbers separated by single spaces; fewer values throw
        // ArrayIndexOutOfBoundsException, which is not caught here.
        if ("initExtent".compareToIgnoreCase(attrs.getAttributeName(i)) == 0) {
          String val = attrs.getAttributeValue(i);
          if (val != null) {
            val = val.trim();
            if (val.length() > 0) {
              String values[] = val.split(" ");
              try {
                // The English number format always reads a dot as the decimal separator, whatever
                // the device locale.
                double xmin = numberFormat.parse(values[0]).doubleValue();
                double ymin = numberFormat.parse(values[1]).doubleValue();
                double xmax = numberFormat.parse(values[2]).doubleValue();
                double ymax = numberFormat.parse(values[3]).doubleValue();

                Envelope env = new Envelope(xmin, ymin, xmax, ymax);
                // Normalize swaps the corners if min and max were given in reverse.
                env.normalize();
                this.setExtent(env, 0);
              } catch (ParseException e) {
                Log.e("ArcGIS", "Can not parse MapView.initExtent from xml", e);
              }
            }
          }
        }
        else if ("gpsSymbol".equalsIgnoreCase(attrs.getAttributeName(i))) {
          int symbolId = attrs.getAttributeResourceValue(i, NO_VALUE);
          if (symbolId != NO_VALUE) {
            gpsSymbolDrawable = this.getContext().getResources().getDrawable(symbolId);
          }
        }
        else if ("calloutStyle".equalsIgnoreCase(attrs.getAttributeName(i))) {
          calloutStyleResId = attrs.getAttributeResourceValue(i, NO_VALUE);
        }
        else if ("url".equalsIgnoreCase(attrs.getAttributeName(i))) {
          loadWebMap = true;
          // The web map starts loading as soon as the attribute is read, so an appId attribute
          // listed after url is not yet set for it.
          loadWebMap(null, null, attrs.getAttributeValue(i), null);
        }
        else if ("appId".equalsIgnoreCase(attrs.getAttributeName(i))) {
          bingMapsAppId = attrs.getAttributeValue(i);
        }
        else if ("mapoptions.maptype".equalsIgnoreCase(attrs.getAttributeName(i))) {
          mapType = attrs.getAttributeValue(i);
        } else if ("mapoptions.center".equalsIgnoreCase(attrs.getAttributeName(i))) {
          String val = attrs.getAttributeValue(i);
          if (val != null) {
            val = val.trim();
            if (val.length() > 0) {
              String values[] = val.split(" ");
              try {
                // The center attribute is "lat lon"; latitude comes first.
                centerLat = MapView.numberFormat.parse(values[0]).doubleValue();
                centerLon = MapView.numberFormat.parse(values[1]).doubleValue();
              } catch (ParseException e) {
                Log.e("ArcGIS", "Can not parse MapView.initExtent from xml", e);
              }
            }
          }
        } else if ("mapoptions.zoomlevel".equalsIgnoreCase(attrs.getAttributeName(i))) {
          zoomlevel = attrs.getAttributeIntValue(i, NO_VALUE);
        }
      }
      // A url attribute wins over map options; the options are used only when no web map is
      // loaded.
      if (!loadWebMap && !TextUtils.isEmpty(mapType)) {
        MapOptions options = new MapOptions(MapOptions.MapType.fromName(mapType));
        if (!Double.isNaN(centerLat) && !Double.isNaN(centerLon))
          options.setCenter(centerLat, centerLon);
        if (zoomlevel != NO_VALUE)
          options.setZoom(zoomlevel);
        this.mapOptions = options;
        this.addOptionLayers();
      }
    }
  }

  void panByPointer(float curPointerX, float curPointerY, float refPointerX, float refPointerY,
      boolean isAnimated) {
    float offsetX = curPointerX - refPointerX;
    float offsetY = curPointerY - refPointerY;

    if (this.isLoaded()) {
      if (this.panListener == null) {
        this.panByScreen(offsetX, offsetY, isAnimated);
      } else {
        this.panListener.prePointerMove(curPointerX, curPointerY, refPointerX, refPointerY);
        this.panByScreen(offsetX, offsetY, isAnimated);
        this.panListener.postPointerMove(curPointerX, curPointerY, refPointerX, refPointerY);
      }
    }
  }

  void panByScreen(float offsetToLeft, float offsetToUp, boolean isAnimated) {
    if (offsetToLeft != 0 || offsetToUp != 0) {
      // Any user pan turns off location auto pan so the map does not jump back to the location.
      this.disableAutoPan();

      // refresh all callout popups
      CalloutPopupWindow.refreshAll(MapView.this);
      // Screen offsets are negated because moving the finger right shows map to the left.
      mapSurface.panBy(-offsetToLeft, -offsetToUp, isAnimated);
      
      if (this.callout != null) {
        callout.view.updatePosition();
        callout.view.refresh();
      }
    }

    // Invalidates even when the offset is zero.
    this.postInvalidate();
  }

  /**
   * Zoom in the MapView at a center coordinate defined by x,y
   * 
   * @param x
   *          the x coordinate of screen for center
   * @param y
   *          the y coordinate of screen for center
   * @param isAnimated
   *          whether to animate the zoomin
   */
  void zoomInAt(float x, float y, boolean isAnimated) {
    if (this.isLoaded()) {
      // A factor of 2 zooms in, 0.5 zooms out; the factor multiplies the scale of the view.
      this.zoomAt(x, y, 2, isAnimated);
    }
  }

  /** Zoom in the MapView from the center */
  public void zoomin() {
    this.zoomin(true);
  }

  /**
   * Zoom in the MapView from the center with animation or not depending on
   * the given parameter.
   * 
   * @param isAnimated
   *          whether to animate the zoomin
   */
  public void zoomin(boolean isAnimated) {
    if (this.isLoaded()) {
      this.zoomInAt(centerX, centerY, isAnimated);
    }
  }

  /**
   * Zoom out the MapView at a center coordinate defined by x,y
   * 
   * @param x
   *          the x coordinate of screen for center
   * @param y
   *          the y coordinate of screen for center
   * @param isAnimated
   *          whether to animate the zoomout
   */
  void zoomOutAt(float x, float y, boolean isAnimated) {
    if (this.isLoaded()) {
      this.zoomAt(x, y, 0.5, isAnimated);
    }
  }

  /** Zoom out the MapView from the center */
  public void zoomout() {
    this.zoomout(true);
  }

  /**
   * Zoom out the MapView from the center with animation or not depending on
   * the given parameter.
   * 
   * @param isAnimated
   *          whether to animate the zoomout
   */
  public void zoomout(boolean isAnimated) {
    if (this.isLoaded()) {
      this.zoomOutAt(centerX, centerY, isAnimated);
    }
  }

  /**
   * Rescale the map by a zoomFactor and a center point(x,y) on the screen. Rescale
   * to a factor, 1/2 zooms out by a factor of 2.
   * 
   * @param x
   *          x coordinate of the center
   * @param y
   *          y coordinate of the center
   * @param zoomFactor
   *          zoomFactor to rescale the map
   * @param isAnimated
   *          whether to animate the zoomin/zoomout
   */
  private void zoomAt(float x, float y, double zoomFactor, boolean isAnimated) {
    // Disable autopan when user zooms
    this.disableAutoPan();
    // The callout is hidden only when the surface reports the zoom took effect.
    if (mapSurface.zoom(zoomFactor, x, y, isAnimated)) {
      this.hideCalloutIfShowing();
    }

    if (this.zoomListener != null) {
      // Only the latest zoom is kept; a new zoom before the animation ends replaces the pending
      // values, so the listener sees one postAction for the last one.
      this.pendingZoomAction = true;
      this.pendingZoomX = x;
      this.pendingZoomY = y;
      this.pendingZoomFactor = zoomFactor;
      this.zoomListener.preAction(x, y, zoomFactor);
    }
  }

  /** Hide the callout if showing. */
  private void hideCalloutIfShowing() {
    if (this.callout != null && this.callout.isShowing()) {
      // Views may only be touched on the main thread; from other threads the hide is posted
      // instead.
      if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
        this.hideCallout();
      } else {
        this.post(new Runnable() {
          @Override
          public void run() {
            hideCallout();
          }
        });
      }
    }
  }

  /** Hide the callout and set to pending it re-appearing. */
  private void hideCallout() {
    this.callout.hide();
    // Marks the callout to be reshown when the running animation finishes.
    this.calloutPendingShow = true;
  }

  /** {@inheritDoc} */
  @Override
  public LayoutParams generateLayoutParams(AttributeSet attrs) {
    return new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
  }

  /** {@inheritDoc} */
  @Override
  public void onChildViewAdded(View parent, View child) {
    // Every child added, including the map surface and the callout view, pushes the logo back on
    // top so it is never covered.
    this.bringChildToFront(this.esriLogoView);
  }

  /** {@inheritDoc} */
  @Override
  public void onChildViewRemoved(View parent, View child) {
    // nothing to do here
  }

  @SuppressWarnings("deprecation")
  <V> void loadWebMap(UserCredentials credential, WebMapLayersTask.WebMapContent wmContent,
      final V webmap, final OnMapEventListener listener) {
    // The task gets a web map listener only when the listener implements OnWebMapLoadListener.
    final WebMapLayersTask task = new WebMapLayersTask(this, wmContent, listener != null
        && listener instanceof OnWebMapLoadListener ? (OnWebMapLoadListener) listener : null);
    
    // The task is held weakly by the surface so the surface does not keep a finished task alive.
    if(this.mapSurface != null) {
      this.mapSurface.webMapTaskRef = new WeakReference<WebMapLayersTask>(task);
    }
    
    // A WebMap is loaded directly; any other value is taken to be a URL string and cast.
    if (webmap instanceof WebMap) {
      this.initExtent = ((WebMap) webmap).getInitExtent();
      task.execute((WebMap) webmap);
    } else {
      try {
        // need this to populate the init extent
        WebMap.newInstance(new URL((String) webmap), credential, new CallbackListener<WebMap>() {
          @Override
          public void onCallback(WebMap map) {
            initExtent = map.getInitExtent();
            task.execute(map);
          }

          @Override
          public void onError(Throwable e) {
            if (listener != null && listener instanceof OnWebMapLoadListener) {
              MapLoadAction<UserCredentials> action =
                  ((OnWebMapLoadListener) listener).onWebMapLoadError(MapView.this, null, null, null, e,
                      credential);
              // A null action or a null action type ends the load without any status.
              if (action != null && action.getAction() != null) {
                switch (action.getAction()) {
                  case CONTINUE_OPEN_WITH_THE_PARAMETER:
                    Log.i("ArcGIS", "WebMap Action: CONTINUE_OPEN_WITH_THE_PARAMETER");
                    // Retries the whole load with the credentials returned by the listener; the
                    // listener decides when to stop.
                    MapView.this.loadWebMap(action.getParameter(), wmContent, webmap, listener);
                    break;
                  default:
                    Log.i("ArcGIS", "WebMap Action: CANCEL_OPEN");
                    break;
                }
              }
            } else {
              // Other exceptions notify the onStatusChanged events
              MapView.this.onWebMapFailed(e);
            }
          }

        });
      } catch (MalformedURLException e) {
        this.onWebMapFailed(e);
      }
    }
  }

  @SuppressWarnings("deprecation")
  void onWebMapFailed(Throwable t) {
    // if the MapView has not been recycled
    // fail in loading WebMap
    if (!this.isRecycled()) {
      // Posts the web map failure code through the status handler with the map as source.
      this.postStatus(STATUS.fromInt(-3000));
      Log.e("ArcGIS", "Can not init the MapView from the given WebMap", t);
    }
  }

  /** {@inheritDoc} */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int count = getChildCount();
    int maxWidth = 0;
    int maxHeight = 0;
    for (int i = 0; i < count; i++) {
      View child = getChildAt(i);
      if (child.getVisibility() != GONE) {
        measureChild(child, widthMeasureSpec, heightMeasureSpec);
      }
    }

    // Report our final dimensions.
    maxHeight += getPaddingTop() + getPaddingBottom();
    maxWidth += getPaddingLeft() + getPaddingRight();

    setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), resolveSize(maxHeight, heightMeasureSpec));
  }

  /** {@inheritDoc} */
  @Override
  protected void onLayout(boolean changed, int leftx, int topx, int rightx, int bottomx) {
    final int count = super.getChildCount();
    View child;
    for (int i = 0; i < count; i++) {
      child = getChildAt(i);
      if (child.getVisibility() != GONE) {
        int l = getPaddingLeft();
        int t = getPaddingTop();
        // Every child is placed at the top left padding corner with its own measured size, so
        // children overlap.
        child.layout(l, t, l + child.getMeasuredWidth(), t + child.getMeasuredHeight());
      }
    }
  }

  /**
   * Gets the view's state as a string, which can later be passed to
   * {@link #restoreState(String)}. The string holds the current center, the
   * current resolution and the state of the location display.
   * 
   * @return the state string, or an empty string if the map is not loaded
   */
  public String retainState() {
    // Format is "x y resolution started autopan" separated by single spaces; NaN stands for an
    // unknown center or resolution, so the string always has five fields.
    String retainStateStr = "";
    if (this.isLoaded()) {
      StringBuilder buf = new StringBuilder();

      Point center = this.getCenter();
      if (center == null || center.isEmpty()) {
        buf.append(Double.NaN);
        buf.append(" ");
        buf.append(Double.NaN);
        buf.append(" ");
      } else {
        SpatialReference outSR = this.getSpatialReference();
        if (outSR != null) {
          // Always normalize the PCS. The correct central
          // meridian could be
          // way off if the map has been rotated.
          center = (Point) GeometryEngine.normalizeCentralMeridian(center, outSR);
        }
        buf.append(center.getX());
        buf.append(" ");
        buf.append(center.getY());
        buf.append(" ");
      }

      double resolution = this.getResolution();
      if (Double.isNaN(resolution) || resolution <= 0) {
        buf.append(Double.NaN);
        buf.append(" ");
      } else {
        buf.append(resolution);
        buf.append(" ");
      }

      if (this.locationDisplayManager != null && this.locationDisplayManager.isStarted()) {
        buf.append(MapView.STATE_ON);
        buf.append(" ");

        buf.append(this.locationDisplayManager.getAutoPanMode().getValue());
      } else {
        buf.append(MapView.STATE_OFF);
        buf.append(" ");

        // When location is off, the OFF value is written so the field count stays five.
        buf.append(AutoPanMode.OFF.getValue());
      }

      retainStateStr = buf.toString();
    }

    return retainStateStr;
  }

  /**
   * Restore the MapView to a defined state. The state string has the form:
   * (x y resolution isLocationDisplayStarted LocationDisplayAutoPanMode)
   * 
   * @param data
   *          the data
   * @see #retainState() where the data can be created
   */
  public void restoreState(String data) {
    if (data == null || data.trim().length() <= 0) {
      return;
    }

    String splits[] = data.split(" ");
    // Anything other than exactly five fields is ignored without changing the map.
    if (splits == null || splits.length != 5) {
      return;
    }

    boolean isChanged = false;

    int index = 0;
    // Double.parseDouble reads "NaN", so the NaN fields written by retainState restore to no
    // change.
    double x = Double.parseDouble(splits[index++]);
    double y = Double.parseDouble(splits[index++]);
    double res = Double.parseDouble(splits[index++]);

    // location display manager
    boolean isStarted = (Integer.parseInt(splits[index++]) == STATE_ON);
    if (isStarted) {
      // A new manager replaces any existing one without shutting the old one down.
      this.locationDisplayManager = new LocationDisplayManager(this);
      // The auto pan field is used as an index into AutoPanMode.values(), so it must match the
      // value written by getValue().
      this.locationDisplayManager.setAutoPanMode(LocationDisplayManager.AutoPanMode.values()[Integer
          .parseInt(splits[index++])]);
      this.locationDisplayManager.start();
    }

    if (!Double.isNaN(x) && !Double.isNaN(y)) {
      this.centerAt(new Point(x, y), false);
      isChanged = true;
    }

    if (mapSurface != null && !Double.isNaN(res)) {
      this.mapSurface.setResolution(res, false);
      isChanged = true;
    }

    // remove the MapOptions center once the map has been changed
    if (isChanged && mapOptions != null)
      mapOptions = new MapOptions(mapOptions.mapType);
  }

  /** {@inheritDoc} */
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // The view center in pixels, used by zoomin and zoomout; integer division drops half a pixel
    // on odd sizes.
    centerX = w / 2;
    centerY = h / 2;
    viewWidth = w;
    viewHeight = h;
  }

  void onFling(MotionEvent from, MotionEvent to, float velocityX, float velocityY, boolean isAnimated) {
    this.flingBy(from, to, velocityX, velocityY, isAnimated);
  }

  /**
   * Pans the map after a fling motion.
   * 
   * @param from
   *          the previous event of motion
   * @param to
   *          the current end event of motion
   * @param velocityX
   *          pixels per second along x of the screen
   * @param velocityY
   *          pixels per second along y of the screen
   * @param isAnimated
   *          whether to animate the panning
   */
  private void flingBy(MotionEvent from, MotionEvent to, float velocityX, float velocityY,
      boolean isAnimated) {
    // Disable autopan when user flings so we can view off-screen locations.
    this.disableAutoPan();

    // Offset is velocity in pixels per second times the gesture duration in milliseconds: 1200
    // px/s over 250 ms gives 300 px.
    long duration = to.getEventTime() - from.getEventTime();
    float offsetX = duration * (velocityX / 1000);
    float offsetY = duration * (velocityY / 1000);

    boolean panChanged = false;
    if (this.mapSurface != null && !this.isRecycled()) {
      if (this.panListener == null) {
        // Unlike panByScreen, the fling offset is passed to panBy unchanged, not negated.
        panChanged = mapSurface.panBy(offsetX, offsetY, isAnimated);
      } else {
        float x2 = from.getX() + offsetX;
        float y2 = from.getY() + offsetY;
        this.panListener.prePointerMove(from.getX(), from.getY(), x2, y2);
        panChanged = mapSurface.panBy(offsetX, offsetY, isAnimated);
        this.panListener.postPointerMove(from.getX(), from.getY(), x2, y2);
        // A fling completes the gesture, so both pointer move and pointer up callbacks are sent at
        // once.
        this.panListener.prePointerUp(from.getX(), from.getY(), x2, y2);
        this.panListener.postPointerUp(from.getX(), from.getY(), x2, y2);
      }
    }

    if (panChanged) {
      this.hideCalloutIfShowing();
    }
  }

  /**
   * Saves the center point between the two pointers as the pivot point. The pivot point is
   * then fixed for pinching or rotating till reset.
   * 
   * @param p0X
   *          x ordinate of pointer 0 in screen coordinates
   * @param p0Y
   *          y ordinate of pointer 0 in screen coordinates
   * @param p1X
   *          x ordinate of pointer 1 in screen coordinates
   * @param p1Y
   *          y ordinate of pointer 1 in screen coordinates
   */
  void onPinchDown(float p0X, float p0Y, float p1X, float p1Y) {
    // The pivot is stored before the loaded check so a later move or up has a center even when the
    // map was not loaded at pinch down.
    this.pinchCenterX = (p0X + p1X) / 2;
    this.pinchCenterY = (p0Y + p1Y) / 2;

    if (!this.isLoaded()) {
      return;
    }

    if (pinchListener == null) {
      this.onPinchDownCenter(this.pinchCenterX, this.pinchCenterY);
    } else {
      pinchListener.prePointersDown(p0X, p0Y, p1X, p1Y, 1);
      this.onPinchDownCenter(this.pinchCenterX, this.pinchCenterY);
      pinchListener.postPointersDown(p0X, p0Y, p1X, p1Y, 1);
    }

    if (zoomListener != null) {
      // A pinch down reports a zoom factor of 1 to the zoom listener; the real factor arrives with
      // onPinchUp.
      zoomListener.preAction(this.pinchCenterX, this.pinchCenterY, 1);
    }
  }

  private void onPinchDownCenter(float screenX, float screenY) {
  }

  public boolean isAllowOneFingerZoom() {
    return allowOneFingerZoom;
  }

  public void setAllowOneFingerZoom(boolean allowOneFingerZoom) {
    this.allowOneFingerZoom = allowOneFingerZoom;
  }

  public boolean isAllowRotationByPinch() {
    return allowRotationByPinch;
  }

  public void setAllowRotationByPinch(boolean allowRotationByPinch) {
    this.allowRotationByPinch = allowRotationByPinch;
  }

  /**
   * Pinches the map by rescaling the map by an input zoomFactor while keeping
   * the pivot point fixed. If the pinch listener is set, it is called before and after the
   * pinching.
   * 
   * @param p0X
   *          x ordinate of pointer 0 in screen coordinates
   * @param p0Y
   *          y ordinate of pointer 0 in screen coordinates
   * @param p1X
   *          x ordinate of pointer 1 in screen coordinates
   * @param p1Y
   *          y ordinate of pointer 1 in screen coordinates
   * @param zoomFactor
   *          the factor to rescale the map by
   * @param rotationAngle
   *          angle to rotate the map around the pivot point
   * @param isAnimated
   *          whether rotation is applied as well
   */
  void onPinchMove(float p0X, float p0Y, float p1X, float p1Y, float zoomFactor, double rotationAngle,
      boolean isAnimated) {
    if (mapSurface != null) {
      this.pinchCenterX = (p0X + p1X) / 2;
      this.pinchCenterY = (p0Y + p1Y) / 2;
    }

    if (!this.isLoaded()) {
      return;
    }

    if (pinchListener == null) {
      this.pinchRotateZoom(this.pinchCenterX, this.pinchCenterY, zoomFactor, rotationAngle, isAnimated);
    } else {
      this.pinchListener.prePointersMove(p0X, p0Y, p1X, p1Y, zoomFactor);
      this.pinchRotateZoom(this.pinchCenterX, this.pinchCenterY, zoomFactor, rotationAngle, isAnimated);
      this.pinchListener.postPointersMove(p0X, p0Y, p1X, p1Y, zoomFactor);
    }
  }
  
  
  private void pinchRotateZoom(float x, float y, float zoomFactor, double rotationAngle, boolean isAnimated) {
    this.disableAutoPan();
    
    // Rotation is applied only when both the caller passes isAnimated and rotation by pinch is
    // allowed; otherwise the angle is ignored.
    if(isAnimated && this.allowRotationByPinch) {
      // Pinch then rotate
      this.mapSurface.scaleAt(zoomFactor, this.pinchCenterX, this.pinchCenterY, false);
      
      // The angle is added to the current one, so rotationAngle here is a change, not an absolute
      // angle.
      double deltaAngle = this.mapSurface.getRotationAngle() + rotationAngle;
      this.mapSurface.rotateAt(deltaAngle, this.pinchCenterX, this.pinchCenterY, false);
    } else {
      // Pinch only
      this.mapSurface.scaleAt(zoomFactor, this.pinchCenterX, this.pinchCenterY, false);
    }
  }

  void zoomAroundCenter(float scaleFactor) {
    this.disableAutoPan();

    Point center = this.toScreenPoint(this.getCenter());

    if (this.isLoaded() && center != null) {
      // The map is scaled by the factor at the screen center.
      if (this.mapSurface.scaleAt(scaleFactor, (float)center.getX(), (float)center.getY(), false)) {
        this.hideCalloutIfShowing();
      }
    }
  }

  /**
   * Completes a pinch move by calling any available pinch and zoom listeners as
   * well as setting the pinch center to value 0.
   * 
   * @param p0X
   *          x ordinate of pointer 0 in screen coordinates
   * @param p0Y
   *          y ordinate of pointer 0 in screen coordinates
   * @param p1X
   *          x ordinate of pointer 1 in screen coordinates
   * @param p1Y
   *          y ordinate of pointer 1 in screen coordinates
   * @param zoomFactor
   *          the factor to rescale the map by
   */
  void onPinchUp(float p0X, float p0Y, float p1X, float p1Y, float zoomFactor) {
    if (this.isLoaded()) {
      if (this.pinchListener == null) {
        this.pinchEndHook(this.pinchCenterX, this.pinchCenterY, zoomFactor);
      } else {
        pinchListener.prePointersUp(p0X, p0Y, p1X, p1Y, zoomFactor);
        this.pinchEndHook(this.pinchCenterX, this.pinchCenterY, zoomFactor);
        pinchListener.postPointersUp(p0X, p0Y, p1X, p1Y, zoomFactor);
      }

      if (this.zoomListener != null) {
        this.zoomListener.postAction(this.pinchCenterX, this.pinchCenterY, zoomFactor);
      }
    }

    // The pivot is reset to zero after every pinch, even when the map was not loaded.
    this.pinchCenterX = 0;
    this.pinchCenterY = 0;
  }

  private void pinchEndHook(float x, float y, float zoomFactor) {
  }

  /**
   * Gets the geographic coordinates of the center of the current visible
   * extent.
   * 
   * @return a point representing the geographic coordinates of the center of the map
   */
  public Point getCenter() {
    if (this.isLoaded()) {
      return this.mapSurface.getCenter();
    }
    return null;
  }

  /**
   * Gets the current resolution of the map at its center in map units. A map unit is the
   * unit of length used by the map's spatial reference system.
   * 
   * @return the resolution of the map as a double value.
   */
  public double getResolution() {
    return this.isLoaded() ? this.mapSurface.getResolution() : Double.NaN;
  }

  /**
   * Imposes the resolution of the map.
   * This is an asynchronous operation.
   * 
   * @param resolution
   *          set the resolution of the map
   */
  public void setResolution(double resolution) {
    // NaN resolutions are ignored; other values go to the surface as given.
    if (!Double.isNaN(resolution) && mapSurface != null) {
      // Disable autopan when user sets resolution
      this.disableAutoPan();
      if (this.mapSurface.setResolution(resolution, true)) {
        this.hideCalloutIfShowing();
      }
    }
  }

  /**
   * This method returns the spatial reference for the map.
   * 
   * @return the Spatial Reference.
   */
  public SpatialReference getSpatialReference() {
    return this.isLoaded() ? mapSurface.getSpatialReference() : null;
  }

  /**
   * Removes the specified Layer from the map.
   * 
   * @param layer
   *          Layer to be removed.
   */
  public void removeLayer(Layer layer) {
    if (mapSurface != null) {
      int index = mapSurface.layers.indexOf(layer);
      // After removing a layer the Bing logo is hidden only when no Bing layer is left.
      if (index >= 0) {
        this.mapSurface.removeLayer(index);
        this.updateEsriLogoVisibility();
      } else {
        // Removing a layer that is not in the map throws rather than doing nothing.
        throw new RuntimeException(
            "The layer is not a sub-layer of the current map.");
      }
    }
  }

  /**
   * Adds a layer to the map. By default , the layer is added to the top of the layer list.
   * <p>
   * Example Layers:
   * <ul>
   * <li>{@link ArcGISTiledMapServiceLayer}
   * <li>ArcGISFeatureLayer
   * </ul>
   * 
   * @param layer
   *          the layer to add. If the layer is defined, the layer gets added to the map.
   * @return an id (position in the layer stack indexed by 0) that identifies the layer in the map.
   */
  public int addLayer(Layer layer) {
    return this.addLayer(layer, -1);
  }
  
  /**
   * Adds a collection of Layers to the MapView
   * 
   * @param layers
   *          a list of layers to be added to the current MapView.
   */
  public void addLayers(Layer[] layers) {
    if (null != layers) {
      for (Layer layer : layers) {
        this.addLayer(layer);
      }
    }
  }

  /**
   * Add a layer to a specific position in the map.
   * 
   * @param layer
   *          The layer to add to the map
   * @param position
   *          the position in the layer stack (indexed by 0) that
   *          identifies a layer in the map.
   * @return an id (position in the layer stack) that identifies the layer in the map.
   */
  public int addLayer(Layer layer, int position) {
    int ret = -1;
    if (mapSurface != null && layer != null) {
      if (layer instanceof TiledServiceLayer) {
        TiledServiceLayer tiledLayer = ((TiledServiceLayer) layer);
        // Each tiled layer gets its own cache file named from its URL hash, the surface ID and the
        // layer count at the time of adding, so the same URL in two views or two positions does
        // not share a file.
        final String cachePath =
            buildTileCachePath(this.getContext(), tiledLayer, mapSurface.surfaceId,
                this.mapSurface.getLayers().length);
        
        tiledLayer.setCachePath(cachePath);
      }
      
      ret = this.mapSurface.addLayer(layer, position);
      // Shows the Bing logo when a Bing layer is added, before it loads.
      this.onBingLayerAdded(layer);
    }

    return ret;
  }
  
  /**
   * Removes a specified layer by its position in the map.
   * 
   * @param position
   *          Position of the layer to be removed.
   */
  public void removeLayer(int position) {
    if (mapSurface != null) {
      mapSurface.removeLayer(position);
      this.updateEsriLogoVisibility();
    }
  }

  /**
   * Remove all the layers in the map.
   */
  public void removeAll() {
    if (mapSurface != null) {
      mapSurface.removeAllLayers();
      if (esriLogoView != null) {
        esriLogoView.setBingLogoVisible(false, null);
      }
    }
  }

  private void updateEsriLogoVisibility() {
    Layer[] layers = this.getLayers();
    // With no layers left the logo state is not changed here; removeAll hides it itself.
    if (layers == null || layers.length <= 0) {
      return;
    }

    boolean setVisible = true;
    for (Layer vl : layers) {
      if (vl instanceof BingMapsLayer) {
        setVisible = false;
        break;
      }
    }
    if (setVisible) {
      if (esriLogoView != null) {
        esriLogoView.setBingLogoVisible(false, null);
      }
    }
  }

  /**
   * Gets a layer based on its URL (dynamic layers) resource location.
   * 
   * @param layerURL
   *          the specified layer URL to find
   * @return the layer at the specified URL.
   */
  public Layer getLayerByURL(String layerURL) {
    if (this.mapSurface != null) {
      for (Layer l : this.mapSurface.layers) {
        String url = l.getUrl();
        if (url != null && url.equals(layerURL)) {
          return l;
        }
      }
    }

    return null;
  }

  /**
   * Finds a layer based on the ID of the layer. The method searches the current layer and its sub layers.
   * 
   * @param id
   *          the layer ID to find
   * @return a Layer with the specified ID or null. A layer will be null if the current layer has no sub layer
   *         with the given ID.
   */
  public Layer getLayerByID(long id) {
    Layer ret = null;
    // An ID of zero never matches; layers with ID zero are skipped, including their sub layers.
    if (mapSurface != null && id != 0) {
      Layer[] layers = this.getLayers();

      for (Layer layer : layers) {
        long layerId = layer.getID();
        if (layerId != 0) {
          if (layerId == id) {
            return layer;
          } else if (layer instanceof GroupLayer) {
            GroupLayer gLayer = (GroupLayer) layer;
            ret = gLayer.getLayerByID(id);
            if (ret != null) {
              break;
            }
          }
        }
      }
    }
    return ret;
  }

  /**
   * Gets the array of Layer instances(layers) managed by MapView.
   * 
   * @return the Layers
   */
  public Layer[] getLayers() {
    return mapSurface == null ? null : mapSurface.getLayers();
  }

  /**
   * Gets the Layer collection managed by MapView in the defined position.
   * 
   * @param position
   *          the index of Layer to be retrieved
   * @return Layer instance of the specified position.
   */
  public Layer getLayer(int position) {
    // Throws IndexOutOfBoundsException for a position outside the layer list.
    return this.mapSurface == null ? null : this.mapSurface.layers.get(position);
  }

  /**
   * Sets the MapView's background look, typically the area where no layer maps
   * have drawn.
   * 
   * @param bkColor
   *          background color of the map
   * @param gridLineColor
   *          grid line color of the map
   * @param gridPointSize
   *          grid point size of the map
   * @param gridLineSize
   *          grid line size of the map
   */
  public void setMapBackground(int bkColor, int gridLineColor, float gridPointSize, float gridLineSize) {
    if (mapSurface != null) {
      this.mapSurface.setMapBackground(bkColor, gridLineColor, gridPointSize, gridLineSize);
    }
  }

  /**
   * Sets the spatial reference and extent of the view.
   * 
   * @param spatialReference
   *          the spatial reference to be used with the minimum and maximum extent.
   * @param extent
   *          minimum and maximum extent for the map.
   * @return false if any input is null or the map surface has not been created,
   *         otherwise the result of applying them.
   */
  private boolean setSpatialExtent(SpatialReference spatialReference, Envelope extent) {
    return ((this.mapSurface == null || spatialReference == null || extent == null) ? false : this.mapSurface
        .initSpatialExtent(spatialReference, extent));
  }

  /**
   * Gets the map's extent in map units.
   * 
   * @return Current map's extent.
   */
  public Polygon getExtent() {
    return this.mapSurface != null ? this.mapSurface.getExtent() : null;
  }

  /**
   * Gets the maximum extent of the map in map units. The extent of the map
   * represents the largest possible area that the map can display.
   * 
   * @return Extent for the full map.
   */
  public Envelope getMaxExtent() {
    return this.mapSurface != null ? this.mapSurface.getMaxExtent() : null;
  }

  /**
   * Gets the maximum extent of the map in map units. The extent of the map
   * represents the largest possible area that the map can display.
   * <p>
   * It is deprecated, use {@link #getMaxExtent() getMaxExtent()}
   * </p>
   * 
   * @return Extent for the full map.
   */
  @Deprecated
  public Envelope getMapBoundaryExtent() {
    return this.mapSurface != null ? this.mapSurface.getMaxExtent() : null;
  }

  /**
   * Defines the maximum extent of the map.
   * 
   * @param extent
   *          the new maximum extent
   */
  public void setMaxExtent(Envelope extent) {
    if (this.mapSurface != null) {
      this.mapSurface.setMaxExtent(extent);
    }
  }

  /**
   * Sets the new map extent. The geometry is transformed into
   * the MapView's spatial reference, and therefore can be of various spatial
   * reference.
   * 
   * @param geometry
   *          the geometry to zoom to
   */
  public void setExtent(Geometry geometry) {
    this.setExtent(geometry, 0);
  }

  /**
   * Sets the new map extent. The geometry is transformed into
   * the MapView's spatial reference, and therefore can be of various spatial
   * reference.
   * 
   * @param geometry
   *          the geometry to zoom to
   * @param padding
   *          sets the expansion margin around the geometry
   */
  public void setExtent(Geometry geometry, int padding) {
    this.setExtent(geometry, padding, true);
  }
  
  /**
   * Sets the new map extent. The geometry is transformed into
   * the MapView's spatial reference, and therefore can be of various spatial
   * reference.
   * 
   * @param geometry
   *          the geometry to zoom to
   * @param padding
   *          sets the expansion margin around the geometry
   * @param isAnimated
   *          whether to animate the change
   */
  public void setExtent(Geometry geometry, int padding, boolean isAnimated) {
    if (this.mapSurface != null) {
      // Disable autopan when user sets extent
      this.disableAutoPan();
      final Geometry citeGeom = geometry;
      if (mapSurface.setExtent(citeGeom, padding, isAnimated)) {
        this.hideCalloutIfShowing();
      }
    }
  }

  /**
   * Centers the map at the given point and divides the resolution by the factor.
   * 
   * @param point
   *          the center point
   * @param factor
   *          the factor to change resolution by
   */
  public void zoomTo(final Point point, final float factor) {
    // Disable autopan when user zooms or pinches
    this.disableAutoPan();

    if (this.isLoaded()) {
      double res = this.getResolution();
      // Dividing the resolution by the factor zooms in for factors above 1: resolution 10 and
      // factor 4 gives 2.
      if (!Double.isNaN(res) && res > 0 && mapSurface.centerAtResolution(point, res / factor, true)) {
        this.hideCalloutIfShowing();
      }
    } else {
      // Before loading there is no resolution, so only the center is set.
      this.centerAt(point, false);
    }
  }

  /**
   * Sets the center point at the location defined by the input Geometry.
   * 
   * @param pt
   *          the point location of the center point
   * @param animate
   *          whether animate the centering
   */
  public void centerAt(Point pt, boolean animate) {
    if (mapSurface != null) {
      // Disable autopan when user centers
      this.disableAutoPan();

      if (this.mapSurface.centerAt(pt, animate)) {
        this.hideCalloutIfShowing();
      }
    }
  }

  /**
   * Sets the center point at the location defined by the latitude and longitude parameters.
   * 
   * @param latitude
   *          Use this value as the latitude coordinate for the center point.
   * @param longitude
   *          Use this value as the longitude coordinate for the center point.
   * @param animate
   *          whether animate the centering
   */
  public void centerAt(double latitude, double longitude, boolean animate) {
    SpatialReference spatialReference = this.getSpatialReference();
    if (spatialReference != null) {
      Point pt = null;
      // Latitude and longitude are taken as WGS84 and projected unless the map already uses WGS84.
      if (!spatialReference.isWGS84()) {
        pt = GeometryEngine.project(longitude, latitude, this.getSpatialReference());
      }
      else {
        pt = new Point(longitude, latitude);
      }
      this.centerAt(pt, animate);
    }
  }

  /**
   * Sets the center point at the location defined by the latitude and longitude parameters.
   * 
   * @param latitude
   *          Use this value as the latitude coordinate for the center point.
   * @param longitude
   *          Use this value as the longitude coordinate for the center point.
   * @param level
   *          Use this value as the level in a tiled basemap, or as a resolution factor
   *          if there is no tiled basemap.
   */
  public void centerAndZoom(double latitude, double longitude, float level) {
    double res = this.getResolution();
    // A level of zero or less, or no valid resolution yet, leaves the map unchanged.
    if (level <= 0 || Double.isNaN(res) || res <= 0) {
      return;
    }
    
    Layer[] mapLayers = this.getLayers();
    for(Layer layer : mapLayers) {
      // The first tiled web map basemap layer found decides the levels; other layers are not
      // checked.
      if (layer.isWebMapBaselayer() && layer instanceof TiledServiceLayer) {
        int layerMaxLevels =
            ((TiledServiceLayer) layer).getTileInfo().getLevels();

        // The level is truncated and capped at the deepest level of the basemap: level 25.7 on a
        // 20 level basemap becomes 19.
        int levelToResolve = (int) level > layerMaxLevels - 1 ? layerMaxLevels - 1 : (int) level;
        
        this.centerAndZoomLayer((TiledServiceLayer)layer, latitude, longitude, levelToResolve);
        return;
      }
    }
    
    // If no basemap is found in current MapView, use default method to do it.
    this.centerAt(latitude, longitude, true);
    // Without a tiled basemap the level acts as a resolution multiplier: 2 doubles the resolution,
    // which zooms out.
    this.setResolution(this.getResolution() * level);
  }
  
  /**
   * Gets the screen coordinates that correspond to the input geographic
   * coordinates(points). The mapping of the geographic coordinate to the
   * screen coordinate is based on the view's current extent, resolution and
   * rotation. If the points are outside the current view, the points still
   * get converted.
   * 
   * @param mapPoint
   *          the MapPoint to be converted
   * @return the Screen Point defined.
   * @see #toMapPoint(Point)
   * @see #toMapPoint(float, float)
   */
  public Point toScreenPoint(Point mapPoint) {
    if (this.mapSurface != null && mapPoint != null) {
      return this.mapSurface.toScreenPoint(mapPoint);
    }
    return null;
  }

  /**
   * Gets the geographic coordinates(points) based on the input screen
   * coordinate(point). The mapping of the screen coordinate to the
   * geographic coordinates is based on the view's current extent, resolution
   * and rotation.
   * 
   * @param screenPoint
   *          the ScreenPoint to be converted
   * @return the MapPoint defined.
   * @see #toMapPoint(float, float)
   * @see #toScreenPoint(Point)
   */
  public Point toMapPoint(Point screenPoint) {
    if (this.mapSurface != null && screenPoint != null) {
      return this.mapSurface.toMapPoint(screenPoint);
    }
    return null;
  }

  /**
   * Converts a screen point into a map point.
   * 
   * @param screenX
   *          the x coordinate of the screen point
   * @param screenY
   *          the y coordinate of the screen point
   * @return the map point
   */
  public Point toMapPoint(float screenX, float screenY) {
    return this.mapSurface == null ? null : this.mapSurface.screenToMapPoint(screenX, screenY);
  }

  /**
   * Gets the current map scale(zoom ratio).
   * 
   * @return the current map scale, or zero if there is no map surface.
   */
  public double getScale() {
    return this.mapSurface == null ? 0.0D : this.mapSurface.getScale();
  }

  /**
   * Sets zoom value or scale.
   * 
   * @param scale
   *          value to zoom to.
   */
  public void setScale(double scale) {
    this.setScale(scale, true);
  }

  /**
   * Sets the scale of the map, if the scale is a valid number.
   * This is an asynchronous operation.
   * 
   * @param scale
   *          the new scale of the map
   * @param animated
   *          indicates the zooming should be animated
   */
  public void setScale(double scale, boolean animated) {
    if (!Double.isNaN(scale) && mapSurface != null) {
      // Disable autopan when user sets scale
      this.disableAutoPan();

      if (this.mapSurface.setScale(scale, animated)) {
        this.hideCalloutIfShowing();
      }
    }
  }

  /** Gets the on zoom listener. */
  public OnZoomListener getOnZoomListener() {
    return zoomListener;
  }

  /**
   * Sets the zoom listener, which is called before and after a zoom action
   * like {@link #zoomin()}, {@link #zoomout()} or a pinch.
   * 
   * @param onZoomListener
   *          zoom listener
   */
  public void setOnZoomListener(OnZoomListener onZoomListener) {
    this.zoomListener = onZoomListener;
  }

  /** Gets the on pan listener. */
  public OnPanListener getOnPanListener() {
    return panListener;
  }

  /**
   * Sets the pan listener whose methods(pre and post pointer moves) get
   * called before and after a new pan happens.
   * 
   * @param onPanListener
   *          pan listener called before and after a pointer is moved and up.
   */
  public void setOnPanListener(OnPanListener onPanListener) {
    this.panListener = onPanListener;
  }

  /** Gets the on long press listener. */
  public OnLongPressListener getOnLongPressListener() {
    return longPressListener;
  }

  /**
   * Sets the long press listener that reacts to a long pressed event.
   * 
   * @param onLongPressListener
   *          a long press listener.
   */
  public void setOnLongPressListener(OnLongPressListener onLongPressListener) {
    this.longPressListener = onLongPressListener;
  }

  /** Gets the on pinch listener. */
  public OnPinchListener getOnPinchListener() {
    return pinchListener;
  }

  /**
   * Sets the pinch gesture listener. A pinch is a gesture where two fingers contact
   * the same surface and then either close or open the original contact positions.
   * 
   * @param onPinchListener
   *          pinch event listener.
   */
  public void setOnPinchListener(OnPinchListener onPinchListener) {
    this.pinchListener = onPinchListener;
  }

  /** Gets the on single tap listener. */
  public OnSingleTapListener getOnSingleTapListener() {
    return singleTapListener;
  }

  /**
   * Sets the single tap listener that notifies the user of a finger tap.
   * 
   * @param onSingleTapListener
   *          a single tap listener.
   */
  public void setOnSingleTapListener(OnSingleTapListener onSingleTapListener) {
    singleTapListener = onSingleTapListener;
  }

  /**
   * Gets the OnStatusChangedListener instance that this view uses for its
   * handler.
   * 
   * @return a status changed listener instance.
   */
  public OnStatusChangedListener getOnStatusChangedListener() {
    return statusChangedListener;
  }

  /**
   * Sets the status changed listener that get notified on the map initialized
   * event, map or layer init based on the listener interface.
   * 
   * @param onStatusChangedListener
   *          a status changed listener instance.
   */
  public void setOnStatusChangedListener(OnStatusChangedListener onStatusChangedListener) {
    this.statusChangedListener = onStatusChangedListener;
  }

  /** Post this status event. */
  void postStatus(OnStatusChangedListener.STATUS status) {
    Message msg = this.statusHandler.obtainMessage();
    Bundle bundle = new Bundle();
    bundle.putInt("status", status.getValue());
    msg.setData(bundle);
    msg.obj = this;
    this.statusHandler.sendMessage(msg);
  }

  /**
   * Indicates whether this MapView is loaded, so that methods like
   * {@link #getScale()}, {@link #getResolution()} and {@link #getCenter()} are functional.
   * 
   * @return true if the MapView is loaded, false if it is not or it has no map surface.
   * @see OnStatusChangedListener
   */
  public boolean isLoaded() {
    return this.mapSurface == null ? false : this.mapSurface.isLoaded();
  }

  /**
   * If the map surface is pending, marks the callout pending and returns false.
   * Otherwise, returns true.
   */
  boolean markPendingIfNotReady() {
    // While a draw is pending the callout is marked to be shown after the next animation instead
    // of now.
    boolean isPending = this.mapSurface != null && this.mapSurface.isDrawPending();

    if (isPending) {
      this.calloutPendingShow = true;
    }

    return !isPending;
  }

  /**
   * Gets the view's location display manager, creating it on first use.
   * 
   * @return the manager that controls the display of your current location
   *         on the map.
   */
  public LocationDisplayManager getLocationDisplayManager() {
    if (this.locationDisplayManager == null) {
      this.locationDisplayManager = new LocationDisplayManager(this);
    }
    return this.locationDisplayManager;
  }

  /**
   * Gets the callout associated with the view. The callout can be used to
   * pop up a message view at a specific location in the map. The properties
   * of the callout can be changed by getting and using the API of the
   * returned instance.
   * 
   * @return the callout associated with this view.
   */
  public Callout getCallout() {
    if (this.callout == null) {
      this.callout = new Callout(this);
      addView(this.callout.view, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }
    return this.callout;
  }

  /**
   * Shuts down this MapView and its location display manager.
   * <p/>
   * The MapView should no longer be used after calling this. The recommended place to call
   * it is in the onDestroy() method of the Activity.
   */
  public void recycle() {
    // Recycle does not remove views; it stops location and releases the surface, after which
    // isRecycled is true.
    if (locationDisplayManager != null) {
      locationDisplayManager.shutdown();
    }
    
    if(mapSurface != null) {
      mapSurface.finalize();
    }
  }

  /**
   * Sets a new rotation angle of the map with animation.
   * This is an asynchronous operation.
   * 
   * @param angle
   *          the rotation angle in degrees
   */
  public void setRotationAngle(double angle) {
    this.setRotationAngle(angle, true);
  }

  /**
   * Sets a new rotation angle of the map.
   * 
   * @param angle
   *          the angle used for rotation
   * @param animate
   *          whether to animate the rotation
   */
  public void setRotationAngle(double angle, boolean animate) {
    // The angle is stored even when no surface exists, so it is applied at initialization.
    this.rotationAngle = angle;
    if (mapSurface != null && !this.isRecycled()) {
      if (this.mapSurface.rotateTo(angle, animate)) {
        this.hideCalloutIfShowing();
      }
    }
  }
  
  /**
   * Centers the map at the given point and sets the rotation angle.
   * 
   * @param angle
   *          the angle used for rotation
   * @param screenCenter
   *          the new center point of the map
   * @param animate
   *          whether to animate the centering and rotation
   */
  public void setRotationAngle(double angle, Point screenCenter, boolean animate) {
    this.rotationAngle = angle;
    if (mapSurface != null) {
      double previousAngel = this.getRotationAngle();
      // Before loading, or without animation, the center and angle are applied at once.
      if (!this.isLoaded() || !animate) {
        this.centerAt(screenCenter, false);
        this.setRotationAngle(angle, false);
        
        return;
      }
      // A change of 0.01 degrees or less only recenters.
      if (!(Math.abs(previousAngel - angle) > 0.01)) {
        this.centerAt(screenCenter, true);
        return;
      }
      Point centerPoint = this.getCenter();
      if (centerPoint == null || centerPoint.isEmpty() || mapSurface == null || this.isRecycled()) {
        return;
      }

      // center first, then rotate
      centerAt(screenCenter, true);
      setRotationAngle(angle);
    }

  }

  /**
   * Sets the rotation angle around the pivot point with animation.
   * 
   * @param angle
   *          the angle about which to rotate the MapView in degrees
   * @param pivotX
   *          x of the pivot point
   * @param pivotY
   *          y of the pivot point
   */
  public void setRotationAngle(double angle, float pivotX, float pivotY) {
    this.rotationAngle = angle;
    if (mapSurface != null && this.mapSurface.rotateAt(angle, pivotX, pivotY, true)) {
      this.hideCalloutIfShowing();
    }
  }

  /**
   * Gets the current rotation angle of the view
   * 
   * @return the current rotation angle, or 0 if there is no map surface.
   */
  public double getRotationAngle() {
    return this.mapSurface == null ? 0.0D : this.mapSurface.getRotationAngle();
  }
  
  /**
   * Pauses this MapView. It is particularly used in the onPause() method
   * of your Activity.
   */
  public void pause() {
    if (this.locationDisplayManager != null && this.locationDisplayManager.isStarted()) {
      this.locationDisplayManager.pause();
    }
    if (this.mapSurface != null && this.mapSurface.isLoaded()) {
      this.mapSurface.pause(false);
    }
  }

  /**
   * Unpauses this MapView. It is associated with {@link #pause()}. It is particularly used in the onResume()
   * method of your Activity.
   */
  public void unpause() {
    if (this.locationDisplayManager != null && this.locationDisplayManager.isStarted()) {
      this.locationDisplayManager.resume();
    }
    if (this.mapSurface != null && this.mapSurface.isLoaded()) {
      this.mapSurface.resume();
    }
  }

  /**
   * Sets the zoom scale centered at the specified point. The zoom scale of a
   * map is the ratio between the distance on the screen and the distance on
   * the map.
   * 
   * @param point
   *          the point to zoom to
   * @param scale
   *          the scale ratio between the map and the device screen
   */
  public void zoomToScale(Point point, double scale) {
    if (!Double.isNaN(scale) && mapSurface != null) {
      // Disable autopan when user zooms to scale
      this.disableAutoPan();

      if (this.mapSurface.zoomToScale(scale, point)) {
        this.hideCalloutIfShowing();
      }
    }
  }

  /**
   * Sets the resolution centered at the specified point. The resolution of a
   * map is the distance on the earth per pixel.
   * 
   * @param point
   *          the point to zoom to
   * @param resolution
   *          value is the distance on the earth per pixel.
   * 
   * @see #setResolution(double)
   */
  public void zoomToResolution(Point point, double resolution) {
    this.centerAt(point, true);
    this.setResolution(resolution);
  }

  /**
   * Centers and zooms to the MapOptions center and level using the given basemap layer.
   * 
   * @param basemapLayer
   *          the tiled basemap layer whose levels are used
   */
  private void applyMapOptionsCenter(final TiledServiceLayer basemapLayer) {

    if (this.mapOptions == null || this.mapOptions.ignoreCenter)
      return;

    int layerMaxLevels = basemapLayer.getTileInfo().getLevels();
    // Caps the option zoom level to the last level of the basemap, as centerAndZoom does.
    int levelToResolve = this.mapOptions.zoomLevel > layerMaxLevels - 1 ? layerMaxLevels - 1 : this.mapOptions.zoomLevel;
    this.centerAndZoomLayer(basemapLayer, mapOptions.centerLat, mapOptions.centerLon, levelToResolve);
  }
  
  private void centerAndZoomLayer(TiledServiceLayer basemapLayer, double latitude, double longitude, int levelToResolve) {
    // Points take x as longitude and y as latitude.
    Point geoPoint = new Point(longitude, latitude);
    SpatialReference sr = SpatialReference.create(SpatialReference.WKID_WGS84);
    // Convert the POI to map coordinates
    Point mapPoint = (Point) GeometryEngine.project(geoPoint, sr, this.getSpatialReference());
    // Center on the Map
    this.centerAt(mapPoint, false);
    // Set the resolution of this level
    this.setResolution(basemapLayer.getTileInfo().getResolutions()[levelToResolve]);
  }
  
  /** {@inheritDoc} */
  @Override
  protected void finalize() throws Throwable {
    try {
      super.finalize();
    } finally {
      // Recycle runs during finalization as well, even if the superclass finalizer throws.
      this.recycle();
    }
  }

  void refreshInitialView() {
    applyInitialExtent();
  }

  /** Applies the rotation and the initial extent. */
  private void applyInitialExtent() {
    if (mapSurface == null) {
      return;
    }

    // Only the integer part is checked, so an angle below one degree is not applied at
    // initialization.
    if ((int) rotationAngle != 0) {
      this.mapSurface.rotateTo(rotationAngle, false);
    }

    if (this.initExtent == null || this.initExtent.isEmpty()) {
      return;
    }

    Envelope ext = this.initExtent;
    SpatialReference sr = mapSurface.getSpatialReference();
    // The initial extent is taken as WGS84 and projected when the map uses another reference.
    if (sr != null && sr.getID() != SpatialReference.WKID_WGS84) {
      ext =
          (Envelope) GeometryEngine
              .project(ext, SpatialReference.create(SpatialReference.WKID_WGS84), sr);
    }
    
    if (ext != null && !ext.isEmpty()) {
      Point centerPt = ext.getCenter();
      // Resolution that makes the extent's width fill the view: 3600 map units over 720 px gives 5
      // units per pixel. The view width must be known, or the value is infinite.
      double res = ext.getWidth() / viewWidth;
      mapSurface.centerAtResolution(centerPt, res, false);
    }
  }

  /**
   * Stops the location display and clears feature and KML layers when the view is detached.
   */
  @Override
  protected void onDetachedFromWindow() {
    if (this.locationDisplayManager != null && this.locationDisplayManager.isStarted()) {
      this.locationDisplayManager.stop();
    }

    super.onDetachedFromWindow();
    if (this.mapSurface.isLoaded()) {
      // Layers are cleared under the list lock so they are not changed while being walked.
      synchronized (this.mapSurface.layers) {
        for (Layer l : this.mapSurface.layers) {
          if (l instanceof ArcGISFeatureLayer) {
            ArcGISFeatureLayer fl = (ArcGISFeatureLayer) l;
            fl.clear();
          }
          if (l instanceof KMLLayer) {
            this.hideKmlLayer((KMLLayer) l);
          }
        }
      }
    }
  }

  /**
   * Hides the KML layer and all nested KML layers below it.
   */
  private void hideKmlLayer(KMLLayer kmlLayer) {
    kmlLayer.setVisible(false);
    if (kmlLayer.getLayers() != null && kmlLayer.getLayers().length > 0) {
      Layer[] subLayers = kmlLayer.getLayers();
      for (Layer l : subLayers) {
        if (l instanceof KMLLayer) {
          this.hideKmlLayer((KMLLayer) l);
        }
      }
    }
  }

  /**
   * Gets the minimum resolution of the map in map units.
   * 
   * @return the min resolution.
   */
  @Deprecated
  public double getMinResolution() {
    return this.mapSurface.getMinResolution();
  }

  /**
   * Sets the minimum resolution of the map in map units.
   * 
   * @param resolution The minimum map resolution.
   */
  @Deprecated
  public void setMinResolution(double resolution) {
    this.mapSurface.setMinResolution(resolution);
  }

  /**
   * Gets the maximum resolution of the map in map units.
   * 
   * @return the max resolution.
   */
  @Deprecated
  public double getMaxResolution() {
    return this.mapSurface.getMaxResolution();
  }
  /**
   * Sets the max resolution of the map in map units.
   * 
   * @param maxResolution The maximum map resolution.
   */
  @Deprecated
  public void setMaxResolution(double maxResolution) {
    this.mapSurface.setMaxResolution(maxResolution);
  }

  /**
   * The grid shown in the map view.
   * 
   * @return the grid of this map view
   */
  public Grid getGrid() {
    return this.grid;
  }

  void onBingLayerAdded(final Layer layer) {
    // if Bing map layer added, then show the Bing logo view
    if (layer != null && layer instanceof BingMapsLayer && statusHandler != null) {
      statusHandler.post(new Runnable() {
        @Override
        public void run() {
          // Runs on the status handler's thread; needs the logo view, which exists only outside
          // edit mode.
          esriLogoView.setBingLogoVisible(true, (BingMapsLayer) layer);
        }
      });
    }
  }

  /**
   * Sets whether to show Esri logo.
   * 
   * @param visible
   *          whether to show Esri logo on the MapView
   */
  public void setEsriLogoVisible(final boolean visible) {
    if (statusHandler != null) {
      statusHandler.post(new Runnable() {
        @Override
        public void run() {
          esriLogoView.setEsriLogoVisible2(visible);
        }
      });
    }
  }

  /**
   * Gets an image which is a part of the map's drawing. The
   * image is located at the offset with specified dimensions.
   * 
   * @param offsetX
   *          the offset along x of the view
   * @param offsetY
   *          the offset along y of the view
   * @param imageWidth
   *          the image width
   * @param imageHeight
   *          the image height
   * @return an image(of Bitmap) or null if the drawing cache could not be
   *         created. It is necessary to check if the returned Bitmap
   *         instance is null.
   * @see #getDrawingCache(boolean)
   */
  public Bitmap getDrawingMapCache(float offsetX, float offsetY, int imageWidth, int imageHeight) {
    if (offsetX < 0 || offsetY < 0 || imageWidth <= 0 || imageHeight <= 0) {
      return null;
    }

    // The whole view is drawn first, then cut to the requested area.
    Bitmap cache = this.mapSurface.getMapBitmap(0, 0, this.getWidth(), this.getHeight());

    // if there is no cache after drawing, do nothing
    if (cache == null) {
      return null;
    }

    // The width is cut so the image stays inside the view: a 300 px request at offset 500 in an
    // 720 px view gives 220 px.
    int actualWidth = imageWidth <= this.getWidth() - offsetX ? imageWidth : (int) (this.getWidth() - offsetX);
    int actualHeight =
        imageHeight <= this.getHeight() - offsetY ? imageHeight : (int) (this.getHeight() - offsetY);

    // if the actual offsets are not enough to return any image
    if (actualWidth <= 0 || actualHeight <= 0) {
      return null;
    }

    Bitmap returnBitmap =
        Bitmap.createBitmap(cache, (int) offsetX, (int) offsetY, actualWidth, actualHeight);

    return returnBitmap;
  }

  /**
   * Enables/disables if a magnifier should be shown when MapView receives an
   * OnLongPress event.
   * 
   * @param show if shows the magnifier
   */
  public void setShowMagnifierOnLongPress(boolean show) {
    // The magnifier images are loaded once, the first time either magnifier option is turned on.
    if (!this.magnifierInitialized && show) {
      this.magnifierInitialized = true;
      loadMagnifierImages();
    }
    this.showMagnifierOnLongPress = show;
  }

  /**
   * Returns if the magnifier will show when MapView receives an OnLongPress event
   * or not.
   * 
   * @return true if set,false if not set
   */
  public boolean isShowMagnifierOnLongPress() {
    return this.showMagnifierOnLongPress;
  }
  
  /**
   * Set magnifier to pan the map. When set to true, panning the magnifier will
   * pan the map. If not, The magnifier will show the map area as is.
   * 
   * @param allow whether the magnifier can pan the map
   */
  public void setAllowMagnifierToPanMap (boolean allow) {
    if (!this.magnifierInitialized && allow) {
      this.magnifierInitialized = true;
      loadMagnifierImages();
    }
    this.allowMagnifierToPanMap = allow;
  }

  /**
   * Whether this MapView has been recycled or has no map surface.
   *  
   * @return true if the mapview is recycled
   */
  public boolean isRecycled() {
    try {
      // Any exception while reading the flag counts as recycled.
      return this.mapSurface == null || this.mapSurface.recycled.get();
    } catch (Exception e) {
      return true;
    }
  }

  /**
   * Enables or disables wrapping the map around the 180th meridian.
   * 
   * @param enable
   *          whether to wrap around the extent
   */
  public void enableWrapAround(boolean enable) {
    if(this.mapSurface != null) {
      mapSurface.setWrapAround(enable);
    }
  }
  
  
  /**
   * Creates a picture of the given symbol. If a geometry is provided, it is used
   * as the context for the symbol, and is scaled to fill in the
   * area of width and height provided.
   * 
   * @param symbol the Symbol instance on this MapView
   * @param geom the context in which the symbol is displayed
   * @param width width of the image area
   * @param height height of the image area
   * @param color background color of the image area
   * @return Bitmap of the image rendered from the symbol
   */
  @Deprecated
  public Bitmap createSymbolImage(Symbol symbol, Geometry geom, int width, int height, int color) {
    if(this.mapSurface != null) {
      return this.mapSurface.createSymbolImage(symbol, geom, width, height, color);
    }
    throw new UnsupportedOperationException("The method is only supported on layers added to MapView.");
  }
  
  /**
   * Creates a picture of the given symbols. If geometries are provided, they are used
   * as the context for the symbols, and are scaled to fill in the
   * area of width and height provided.
   * 
   * @param symbols the Symbol instances on this MapView
   * @param geoms the context in which the symbols are to be displayed
   * @param width width of the image area
   * @param height height of the image area
   * @param color background color of the image area
   * @return Bitmap array of the image rendered from the symbols
   */
  @Deprecated
  public Bitmap[] createSymbolImages(Symbol[] symbols, Geometry[] geoms, int width, int height, int color) {
    if(this.mapSurface != null) {
      return this.mapSurface.createSymbolImages(symbols, geoms, width, height, color);
    }
    throw new UnsupportedOperationException("The method is only supported on layers added to MapView.");
  }
  
  private void loadMagnifierImages() {
    try {
      BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
      decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
      Bitmap magnifierMask = null;
      Bitmap magnifierFrame = null;
      String prefixPath = "/com/esri/android/map/";
      String maskPath = "res/MagnifierMask.png";
      String framePath = "res/Magnifier.png";

      WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
      DisplayMetrics metrics = new DisplayMetrics();
      wm.getDefaultDisplay().getMetrics(metrics);
      // Extra high density screens and above use the double size images.
      if (metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
        maskPath = "res/MagnifierMask@2x.png";
        framePath = "res/Magnifier@2x.png";
      }

      magnifierMask = BitmapFactory.decodeStream(this.getClass().getResourceAsStream(prefixPath + maskPath), null, decodeOptions);
      magnifierFrame = BitmapFactory.decodeStream(this.getClass().getResourceAsStream(prefixPath + framePath), null, decodeOptions);

      if (mapSurface != null && magnifierMask != null && magnifierFrame != null){
        mapSurface.setMagnifierImages(magnifierMask, magnifierFrame);
      }
      else {
        Log.e("ArcGIS", "fail to initialize Map magnifier.");
      }
    } catch (Exception e) {
      Log.e("ArcGIS", "fail to initialize Map magnifier.");
    }
  }
  
  void panSurface(float offsetX, float offsetY) {
    if (mapSurface != null){
      mapSurface.pan(offsetX, offsetY);
    }
  }

  void resetSurfaceState() {
    if (mapSurface != null){
      mapSurface.resetState(false);
    }
  }
  
  void setMapSurfaceFlag(boolean value) {
    if (mapSurface != null) {
      mapSurface.setFlag(value);
    }
  }
  
  /**
   * This method enables you to change basemap and center MapView to any center/zoom level you
   * want. It only applies when the map is loaded in the Web Mercator auxiliary sphere spatial reference.
   * 
   * @param mapOptions
   *    the class containing required parameters to change the basemap.
   * @return true if the basemap was changed
   */
  public boolean setMapOptions(MapOptions mapOptions) {
    boolean updated = false;
    // Changes the basemap only when loaded and in the Web Mercator auxiliary sphere reference;
    // otherwise it returns false and nothing changes.
    if (this.isLoaded() && mapOptions != null && mapOptions.mapType != null
        && this.getSpatialReference().getID() == SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE) {
      this.mapOptions = mapOptions;

      // remove previous basemaps
      for (Layer l : this.getLayers()) {
        // Only layers marked as web map basemaps are removed; operational layers stay.
        if (l.isWebMapBaselayer()) {
          this.removeLayer(l);
        }
      }
      // add new map option layers
      this.addOptionLayers();
      updated = true;
    }

    return updated;
  }
  
  /**
   * Set the maximum scale for the base map. The viewing scale cannot be bigger than it.
   * 
   * @param maxScale the maxScale to set, ignored if not positive
   */
  public void setMaxScale(double maxScale) {
    if(this.mapSurface != null && maxScale > 0) {
      this.mapSurface.setMaxScale(maxScale);
    }
  }

  /**
   * Return the maximum scale.
   * 
   * @return the maxScale, or 0 if there is no map surface
   */
  public double getMaxScale() {
    return this.mapSurface == null ? 0.0D : this.mapSurface.getMaxScale();
  }
  
  /**
   * Set the minimum scale for the base map. The viewing scale cannot be smaller than it.
   * 
   * @param minScale the minScale to set, ignored if not positive
   */
  public void setMinScale(double minScale) {
    if(this.mapSurface != null && minScale > 0D) {
      this.mapSurface.setMinScale(minScale);
    }
  }

  /**
   * Return the minimum scale.
   * 
   * @return the minScale, or 0 if there is no map surface
   */
  public double getMinScale() {
    return this.mapSurface == null ? 0.0D : this.mapSurface.getMinScale();
  }

  /** Creates credentials from the user name and password, or null if the user name is blank. */
  private UserCredentials createCredentials(String uname, String pwd) {
    // A blank user name means no credentials, and the password is then ignored.
    if (!ArrayUtils.isBlank(uname)) {
      UserCredentials credentials = new UserCredentials();
      credentials.setUserAccount(uname, pwd);
      return credentials;
    }
    return null;
  }

  /** Disable the AutoPan when user zooms,pans or pinches the map. */
  private void disableAutoPan() {
    // Only a started manager with auto pan on is changed, so calling this is cheap when location
    // is off.
    if (this.locationDisplayManager != null && this.locationDisplayManager.isStarted()
        && this.locationDisplayManager.getAutoPanMode() != AutoPanMode.OFF) {
      this.locationDisplayManager.setAutoPanMode(LocationDisplayManager.AutoPanMode.OFF);
    }
  }
  
  /**
   * Switches the basemap of the MapView asynchronously. If the new basemap
   * has a different spatial reference, the switch fails and the listener is notified.
   * 
   * @param basemap
   *      contains the layers of the new basemap.
   * @param portal
   *      the portal used to load the basemap layers.
   * @param listener
   *      notified when the switch completes or fails, can be null
   * @return a Future holding true if the basemap layers were loaded and are being added.
   */
  public Future<Boolean> switchBaseMap(final BaseMap basemap, final Portal portal, final OnBaseMapSwitchListener listener) {
    if (!this.isLoaded()) {
      throw new IllegalStateException(SWITCH_BASEMAP_MESSAGE);
    }
    
    // A running switch is cancelled first so only the newest request adds layers.
    if (this.basemapSwitchTask != null) {
      this.basemapSwitchTask.cancel(true);
    }
    
    this.basemapSwitchTask = ThreadPools.ioPool.submit(new Callable<Boolean>() {

      @Override
      public Boolean call() throws Exception {
        try {
          // Check if the task has been interrupted before the default task starts.
          if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
          }
          
          // An empty basemap returns false without notifying the listener.
          if (basemap == null || basemap.getBaseMapLayers() == null || basemap.getBaseMapLayers().isEmpty()) {
            return false;
          }

          BasemapLayerLoader layerLoader = new BasemapLayerLoader(null, MapView.this, portal, false, listener);
          // To add base map layers then reference layers, if they are the same spatial reference.
          // Or report a bad spatial reference OnStatusChangedListener.STATUS.LAYER_LOADING_FAILED instead.
          final List<WebMapLayer> baseMapLayers = new ArrayList<WebMapLayer>();
          final List<WebMapLayer> referenceLayers = new ArrayList<WebMapLayer>();
          for (WebMapLayer l : basemap.getBaseMapLayers()) {
            if (l.isReference()) {
              referenceLayers.add(l);
            } else {
              baseMapLayers.add(l);
            }
          }
          // First load the basemap layers and check the spatial reference.
          final List<Layer> baseMapLayerList = layerLoader.createLayers(baseMapLayers);
          if (!baseMapLayerList.isEmpty()) {
            // Blocks this pool thread until the first basemap layer is initialized, so its spatial
            // reference can be compared.
            baseMapLayerList.get(0).waitForInitialized();
            SpatialReference basemapSR = baseMapLayerList.get(0).getDefaultSpatialReference();
            SpatialReference currentSR = getSpatialReference();
            // A basemap whose first layer has a different or unknown spatial reference is
            // rejected, its layer reports a loading failure and the current basemap stays.
            if (basemapSR == null || !basemapSR.equals(currentSR)) {
              Layer l = baseMapLayerList.get(0);
              l.callbackHandler = statusHandler;
              OnStatusChangedListener.EsriStatusException exception =
                  new OnStatusChangedListener.EsriStatusException(-4010);
              l.changeStatus(STATUS.fromInt(STATUS.LAYER_LOADING_FAILED.getValue(), exception));
              if (listener != null) {
                listener.onBaseMapSwitchCompleted(basemap, exception);
              }
              return false;
            }
          }
          final List<Layer> refLayerList = layerLoader.createLayers(referenceLayers);
          if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
          }
          // The layer change runs on the status handler's thread, since views and the layer list
          // are changed.
          statusHandler.post(new Runnable() {
            @Override
            public void run() {
              // Remove old base map layers
              Layer[] mapViewLayers = getLayers();
              if (mapViewLayers != null) {
                for (Layer l : mapViewLayers) {
                  if (l.isWebMapBaselayer()) {
                    removeLayer(l);
                  }
                }
              }
              // Inserting from the last layer to the first at position 0 keeps the basemap's own
              // order at the bottom of the stack.
              for (int i = baseMapLayerList.size() - 1; i >= 0; i--) {
                Layer baseMapLayer = baseMapLayerList.get(i);
                addLayer(baseMapLayer, 0);
                baseMapLayer.setWebMapBaselayer(true);
              }
              for (Layer l : refLayerList) {
                // Reference layers go on top of every other layer.
                addLayer(l);
                l.setWebMapBaselayer(true);
              }
              if (listener != null) {
                listener.onBaseMapSwitchCompleted(basemap, null);
              }
            }
          });
          return true;
        } catch (Exception e) {
          if (listener != null) {
            listener.onBaseMapSwitchCompleted(basemap, e);
          }
          // The listener hears the error, then the exception is rethrown so the Future also holds
          // it.
          throw e;
        }
      }
    });
    
    return this.basemapSwitchTask;
  }
}
