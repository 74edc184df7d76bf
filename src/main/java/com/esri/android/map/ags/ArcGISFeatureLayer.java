package com.esri.android.map.ags;

import android.graphics.Color;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.popup.PopupLayer;
import com.esri.core.ags.LayerServiceCapabilities;
import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.RequestContext;
import com.esri.core.internal.io.handler.ServiceFetcher;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ags.AddAttachmentTask;
import com.esri.core.internal.tasks.ags.ApplyEditsParams;
import com.esri.core.internal.tasks.ags.ApplyEditsTask;
import com.esri.core.internal.tasks.ags.AttachmentParams;
import com.esri.core.internal.tasks.ags.DeleteAttachmentsTask;
import com.esri.core.internal.tasks.ags.DynamicLayerParams;
import com.esri.core.internal.tasks.ags.GetAttachmentsTask;
import com.esri.core.internal.tasks.ags.LayerServiceInfoTask;
import com.esri.core.internal.tasks.ags.query.QueryParams;
import com.esri.core.internal.tasks.ags.query.QueryTask;
import com.esri.core.internal.util.ArrayUtils;
import com.esri.core.internal.util.DateUtils;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.DrawingInfo;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.EditInfo;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.FeatureUtil;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.map.GraphicsUtil;
import com.esri.core.map.OwnershipBasedAccessControlForFeatures;
import com.esri.core.map.TimeAwareLayer;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeInfo;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.renderer.ClassBreaksRenderer;
import com.esri.core.renderer.Renderer;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.renderer.UniqueValueRenderer;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.ags.query.Query;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A GraphicsLayer that displays the features of a feature service layer or of
 * a feature collection.
 */
public class ArcGISFeatureLayer extends GraphicsLayer implements PopupLayer, TimeAwareLayer {

  /**
   * Mode of feature download from server.
   * 
   */
  public static enum MODE {
    /**
     * Requests all features for a layer and saves them locally in their entirety.
     * If new features or expanded extent is needed the entire layer is
     * re-downloaded.
     */
    SNAPSHOT,
    /**
     * Load features on-demand. Requests only features needed for current extent.
     */
    ONDEMAND,
    /**
     * Only use on-demand features when graphics are in the selection collection.
     */
    SELECTION;
  }

  /**
   * Method of selection for features.
   * 
   */
  public static enum SELECTION_METHOD {
    /**
     * Add features to selection.
     */
    ADD,
    /**
     * Set features as new selection.
     */
    NEW,
    /**
     * Subtract features from selection.
     */
    SUBTRACT;
  }
  
  private static final String VERSION_10 = "10.0";

  static MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

  Timer expirationTimer;
  private TimeExtent timeInterval;

  volatile FeatureSet featureCollection = null;
  final transient ConcurrentLinkedQueue<WeakReference<Future<FeatureSet>>> pendingQueries = new ConcurrentLinkedQueue<WeakReference<Future<FeatureSet>>>();
  
  /*
   * Layer definition from server.
   */
  LayerServiceInfo layerServiceInfo = null;
  Envelope cachedEnvelope = null;
  Envelope lastEnvelope = null;

  boolean lastQueryExceededLimit = false;
  boolean requeryIfExceededLimit = false;

  /*
   * Minimum ratio of threshold zoom ratio allowed before refreshing data.
   */
  double constraintFactor = 0.1;

  final Options options = new Options();

  String definitionExpression = null;
  String defaultDefinitionExpression = null;
  volatile boolean autoRefreshOnExpiration = false;
  boolean table = false;
  boolean editable = false;
  boolean allowGeometryUpdates = true;
  int expirationInterval = 0;

  volatile String objectIdField = "";

  ArrayList<Integer> selectedObjectIds = new ArrayList<Integer>();
  ArrayList<Integer> persistedObjectIds = new ArrayList<Integer>();
  ArrayList<Integer> hiddenObjectIds = new ArrayList<Integer>();

  EditFieldsInfo editFieldsInfo = null;
  OwnershipBasedAccessControlForFeatures ownershipAccessControl = null;

  private boolean useAdvancedSymbols = false;

  // -1 = failed, 0 = not started; advanced to 1 and then 2 by checkInitialized()
  final AtomicInteger initState2 = new AtomicInteger(0);

  SnapshotUpdater updater = null;

  double bufferFactor = 3;

  private LayerServiceInfo layerDefinition = null;

  final boolean isFeatureCollection;
  
  /**
   * Constructor with online WebService of ArcGIS Server
   * 
   * @param url
   * @param mode
   * @param credentials
   */
  public ArcGISFeatureLayer(String url, MODE mode, UserCredentials credentials) {
    super(false);
    isFeatureCollection = false;
    setUrl(url);
    options.mode = mode;
    renderingMode = RenderingMode.STATIC;
    setCredentials(credentials);
    initNativeLayer(true);
  }
  
  /**
   * Constructor with online WebService of ArcGIS Server
   * 
   * @param url   The url of the layer.
   */
  public ArcGISFeatureLayer(String url, Options layerOption) {
    super(false);
    isFeatureCollection = false;
    setUrl(url);
    renderingMode = RenderingMode.STATIC;
    if (layerOption != null) {
      options.maxAllowableOffset = layerOption.maxAllowableOffset;
      options.mode = layerOption.mode;
      setOutFieldNames(layerOption.outFields);
    }
    initNativeLayer(true);
  }

  /**
   * Constructor with online WebService of ArcGIS Server
   * 
   * @param url
   * @param layerOption
   * @param credentials
   * @param useAdvancedSymbols
   * @param rmode
   */
  public ArcGISFeatureLayer(String url, Options layerOption, UserCredentials credentials,
      boolean useAdvancedSymbols, RenderingMode rmode) {
    super(false);
    this.useAdvancedSymbols = useAdvancedSymbols;
    isFeatureCollection = false;
    this.renderingMode = rmode;
    setUrl(url);
    if (layerOption != null) {
      options.maxAllowableOffset = layerOption.maxAllowableOffset;
      options.mode = layerOption.mode;
      setOutFieldNames(layerOption.outFields);
    }
    setCredentials(credentials);
    initNativeLayer(true);
  }

  /**
   * Constructor with online WebService of ArcGIS Server
   * 
   * @param url
   * @param layerDefinition
   * @param mode
   * @param initLayer
   * @param credentials
   * @param useAdvancedSymbols
   * @param rmode
   */
  public ArcGISFeatureLayer(String url, String layerDefinition, MODE mode, boolean initLayer,
      UserCredentials credentials, boolean useAdvancedSymbols, RenderingMode rmode) {
    super(false);
    isFeatureCollection = false;
    this.useAdvancedSymbols = useAdvancedSymbols;
    setUrl(url);
    options.mode = mode;
    renderingMode = rmode;
    this.credentials = credentials;
    try {
      if (layerDefinition != null) {
        this.layerDefinition = LayerServiceInfo.fromJson(EsriJsonUtils.createParser(layerDefinition));
      }
      initNativeLayer(initLayer);
    } catch (Exception e) {
      initState2.set(-1);
      Log.e("ArcGIS", "Failed to initialize the ArcGISFeatureLayer.", e);
      if (e instanceof EsriSecurityException) {
        changeStatus(OnStatusChangedListener.STATUS.fromInt(((EsriSecurityException) e).getCode()));
      } else {
        changeStatus(OnStatusChangedListener.STATUS.fromInt(-1004));
      }
    }
  }
  
  /**
   * Constructor for Feature Collection use only.
   * 
   * @param layerDef   The layer definition as a json string.
   * @param layerDefinitionOverride   A json layer definition applied over layerDef.
   * @param featureCollection   The features of the collection.
   * @param layerOption   Layer initialization options.
   * @param initLayer   Whether to initialize the layer right away.
   */
  public ArcGISFeatureLayer(String layerDef, String layerDefinitionOverride, FeatureSet featureCollection, Options layerOption,
      boolean initLayer) {
    super(false);
    isFeatureCollection = true;
    this.renderingMode = RenderingMode.STATIC;
    this.featureCollection = featureCollection;
    if (layerOption != null) {
      options.maxAllowableOffset = layerOption.maxAllowableOffset;
      options.mode = layerOption.mode;
      setOutFieldNames(layerOption.outFields);
    }
    try {
      if (layerDef != null) {
        this.layerServiceInfo = LayerServiceInfo.fromJson(EsriJsonUtils.createParser(layerDef));
      }
      
      if (layerDefinitionOverride != null) {
        this.layerServiceInfo = LayerServiceInfo.fromJson(EsriJsonUtils.createParser(layerDefinitionOverride), layerServiceInfo);
      }
      
      initNativeLayer(initLayer);
    } catch (Exception e) {
      initState2.set(-1);
      Log.e("ArcGIS",
          "Failed to initialize the ArcGISFeatureLayer.", e);
      if (e instanceof EsriSecurityException) {
        changeStatus(OnStatusChangedListener.STATUS.fromInt(((EsriSecurityException) e).getCode()));
      } else {
        changeStatus(OnStatusChangedListener.STATUS.fromInt(-1004));
      }
    }
  }

  /**
   * Constructor with online WebService of ArcGIS Server
   * 
   * @param url
   * @param layerOption
   * @param credentials
   */
  public ArcGISFeatureLayer(String url, Options layerOption, UserCredentials credentials) {
    this(url, layerOption, credentials, false);
  }

  /**
   * Constructor with online WebService of ArcGIS Server
   * 
   * @param url
   * @param layerOption
   * @param credentials
   * @param useAdvancedSymbols
   */
  public ArcGISFeatureLayer(String url, Options layerOption, UserCredentials credentials,
      boolean useAdvancedSymbols) {
    this(url, layerOption, credentials, useAdvancedSymbols, RenderingMode.STATIC);
  }
  
  /**
   * Constructor with online WebService of ArcGIS Server
   * 
   * @param url
   * @param mode
   */
  public ArcGISFeatureLayer(String url, MODE mode) {
    this(url, null, mode, true);
  }

  /**
   * Constructor with online WebService of ArcGIS Server
   * 
   * @param url
   * @param layerDefinition
   * @param mode
   */
  public ArcGISFeatureLayer(String url, String layerDefinition, MODE mode) {
    this(url, layerDefinition, mode, true);
  }

  /**
   * Constructor with online WebService of ArcGIS Server
   * 
   * @param url
   * @param layerDefinition
   * @param mode
   * @param initLayer
   */
  public ArcGISFeatureLayer(String url, String layerDefinition, MODE mode, boolean initLayer) {
    this(url, layerDefinition, mode, initLayer, null, false);
  }

  /**
   * Constructor with online WebService of ArcGIS Server
   * 
   * @param url
   * @param layerDefinition
   * @param mode
   * @param initLayer
   * @param credentials
   */
  public ArcGISFeatureLayer(String url, String layerDefinition, MODE mode, boolean initLayer,
      UserCredentials credentials) {
    this(url, layerDefinition, mode, initLayer, credentials, false);
  }

  /**
   * Constructor with online WebService of ArcGIS Server
   * 
   * @param url
   * @param layerDefinition
   * @param mode
   * @param initLayer
   * @param credentials
   * @param useAdvancedSymbols
   */
  public ArcGISFeatureLayer(String url, String layerDefinition, MODE mode, boolean initLayer,
      UserCredentials credentials, boolean useAdvancedSymbols) {
    this(url, layerDefinition, mode, initLayer, credentials, useAdvancedSymbols,
        RenderingMode.STATIC);
  }

  /**
   * Constructor for Feature Collection use only.
   * 
   * @param layerDefinition   The layer definition as a json string.
   * @param featureCollection   The features of the collection.
   * @param layerOption   Layer initialization options.
   */
  public ArcGISFeatureLayer(String layerDefinition, FeatureSet featureCollection, Options layerOption) {
    this(layerDefinition, null, featureCollection, layerOption, true);
  }

  private void initNativeLayer(final boolean initLayer) {
    if (nativeHandle == 0) {
      nativeHandle = create();
    }

    if (nativeHandle != 0) {
      if (initLayer) {
        try {
          getServiceExecutor().submit(new Runnable() {
            public void run() {
              initLayer();
            }
          });
        } catch (java.util.concurrent.RejectedExecutionException e) {
        }
      }

    } else {
      changeStatus(OnStatusChangedListener.STATUS.fromInt(-1004));
    }
  }

  @Override
  protected void initLayer() {
    // A failed earlier attempt (-1) is reset, so initLayer can be retried from the start.
    initState2.compareAndSet(-1, 0);

    // part 1: get layer definition, do not proceed unless this completes
    // ok
    fetchPictureDrawables();
    
    try {
      if (useAdvancedSymbols) {
        // get the advanced symbols
        DynamicLayerParams params = new DynamicLayerParams();
        params.setReturnAdvancedSymbols(true);
        layerServiceInfo = isFeatureCollection ? layerServiceInfo : loadServiceInfo(new LayerServiceInfoTask(params, getUrl(), 
            credentials));
      } else {
        layerServiceInfo = isFeatureCollection ? layerServiceInfo : loadServiceInfo(new LayerServiceInfoTask(getUrl(), credentials));
      }

      if (layerServiceInfo == null) {
        throw new Exception("Failed to retrieve layer info.");
      }

      // Values from a supplied layer definition override the service's values, and the definition
      // is used only once.
      if (layerDefinition != null) {
        if (layerDefinition.getDefinitionExpression() != null) {
          setDefinitionExpression(layerDefinition.getDefinitionExpression());
        }
        if (layerDefinition.getDrawingInfo() != null) {
          if (layerServiceInfo.getDrawingInfo() == null) {
            layerServiceInfo.setDrawingInfo(layerDefinition.getDrawingInfo());
          } else {
            layerServiceInfo.getDrawingInfo().setRenderer(
                layerDefinition.getDrawingInfo().getRenderer());
          }
        }
        if (layerDefinition.getMinScale() > 0) {
          layerServiceInfo.setMinScale(layerDefinition.getMinScale());
        }
        if (layerDefinition.getMaxScale() > 0) {
          layerServiceInfo.setMaxScale(layerDefinition.getMaxScale());
        }
        layerDefinition = null;
      }
      
      if (layerServiceInfo.getDrawingInfo() != null) {
        // Renderer field names are matched to the service fields ignoring case, so attribute
        // lookups use the exact field names.
        syncRendererFields(layerServiceInfo.getDrawingInfo().getRenderer(), layerServiceInfo.getFields());
      }

      if (getName() == null || getName().length() < 1)
        setName(layerServiceInfo.getName());
      initializeMinMaxScale(layerServiceInfo.getMinScale(), layerServiceInfo.getMaxScale());
      objectIdField = layerServiceInfo == null ? "" : layerServiceInfo.getObjectIdField();

      if (options.outFields != null && objectIdField != null && objectIdField.length() > 0) {
        setOutFieldNames(options.outFields);
      }

      MapGeometry extent = layerServiceInfo.getExtent();
      // Feature collections without an extent get an empty envelope in the spatial reference of
      // the first graphic, so a default spatial reference is still set.
      if (layerServiceInfo.getExtent() == null && featureCollection != null) {
        Graphic[] gs = featureCollection.getGraphics();
        if (gs != null && gs.length > 0) {
          SpatialReference sr = GraphicsUtil.getSpatialReference(gs[0]);
          if (sr != null) {
            extent = new MapGeometry(new Envelope(), sr);
            layerServiceInfo.setExtent(extent);
          }
        }
      }

      if (extent != null) {
        setFullExtent((Envelope) extent.getGeometry());
        setDefaultSpatialReference(extent.getSpatialReference());
      }
      defaultDefinitionExpression = layerServiceInfo.getDefinitionExpression();

      DrawingInfo drawingInfo = layerServiceInfo.getDrawingInfo();
      if (drawingInfo != null && getRenderer() == null) {
        setRenderer(drawingInfo.getRenderer());
      } 
      
      // pre process template
      generateTemplates();

      Geometry.Type geometryType = layerServiceInfo.getGeometryType();
      allowGeometryUpdates = layerServiceInfo.isAllowGeometryUpdates();

      // see if we have a standalone table
      if (layerServiceInfo.getType() != null) {
        table = "table".equalsIgnoreCase(layerServiceInfo.getType());
      }

      editFieldsInfo = layerServiceInfo.getEditFieldsInfo();
      ownershipAccessControl = layerServiceInfo.getOwnershipBasedAccessControlForFeatures();
      
      if (serviceInfo != null && serviceInfo instanceof String) {
        // set capabilities
            layerServiceInfo.setCapabilities((String) serviceInfo);
      }
        
      if (layerServiceInfo.getCapabilities() != null) {
        editable = layerServiceInfo.getCapabilities().isEditingSupported();
        if (editable && isFeatureCollection) {
          editable = false; // unsupported
        }
      }
      if (getRenderer() == null) {
        if (Geometry.Type.POLYGON == geometryType) {
          SimpleFillSymbol sfs = new SimpleFillSymbol(0x64000000);
          sfs.setOutline(new SimpleLineSymbol(Color.BLACK, 2));
          setRenderer(new SimpleRenderer(sfs));
        } else if (Geometry.Type.POLYLINE == geometryType) {
          setRenderer(new SimpleRenderer(new SimpleLineSymbol(Color.RED, 1)));
        } else if (Geometry.Type.POINT == geometryType) {
          setRenderer(new SimpleRenderer(new SimpleMarkerSymbol(Color.BLUE, 5,
              SimpleMarkerSymbol.STYLE.SQUARE)));
        }
      }

      // filling the featureset into the layer
      if (isFeatureCollection && featureCollection != null) {
        // This throws when the collection's spatial reference differs from the layer's, since the
        // collection would then need a projection.
        if (featureCollection.getSpatialReference() != null
            && getSpatialReference() != null
            && !EsriJsonUtils.spatialReferencesEqual(featureCollection.getSpatialReference(),
                getSpatialReference())) {
          throw new UnsupportedOperationException("The Feature collection need to be projected.");
        }
        applyFeatureSet(featureCollection);
        updateGraphicsVisibility();
        // clean up reference
        featureCollection = null;
      }

      // only initiate the updated when it's ready
      switch (options.mode) {
        case SNAPSHOT:
          updater = new SnapshotUpdater();
          break;
        case ONDEMAND:
          updater = new OnDemandUpdater();
          break;
        case SELECTION:
          updater = new SelectionUpdater();
          break;
      }

      // The updater must exist before checkInitialized, because the first update uses it.
      super.initLayer();
      checkInitialized();

    } catch (InterruptedException ie) {
      Log.i("ArcGIS","The operation is cancelled.");
    } catch (Exception e) {
      initState2.set(-1);
      Log.e("ArcGIS", 
          "Failed to initialize the ArcGISFeatureLayer.", e);
     if (e instanceof EsriSecurityException) {
        changeStatus(OnStatusChangedListener.STATUS.fromInt(((EsriSecurityException) e).getCode()));
      } else {
        changeStatus(OnStatusChangedListener.STATUS.fromInt(-1004));
      }
    }
  }
  
  private void fetchPictureDrawables() {
    // fetch drawables for pms
    if (featureCollection != null) {
      Graphic[] gs = featureCollection.getGraphics();
      if (gs != null) {
        for (Graphic g : gs) {
          Symbol symbol = g.getSymbol();
          if (symbol instanceof PictureMarkerSymbol) {
            PictureMarkerSymbol pms = (PictureMarkerSymbol) symbol;
            if (pms.getDrawable() == null && pms.getUrl() != null) {
              try {
                pms.fetchDrawable();
              } catch (IOException eio) {
                // suppress
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Returns the service info of the Layer.
   * 
   * @return the service info.
   */
  public LayerServiceInfo getLayerServiceInfo() {
    return this.layerServiceInfo;
  }
  
  /*
   * (non-Javadoc)
   * @see com.esri.android.map.popup.PopupLayer#isPopupEditable(com.esri.core.map.Feature)
   */
  @Override
  public boolean isPopupEditable(Feature feature) {
    if (getPopupInfo() == null || getCapabilities() == null || isFeatureCollection) {
      return false;
    }
    LayerServiceCapabilities capabilities = getCapabilities();

    if (!capabilities.isEditingSupported()) {
      return false;
    }
    // Update is allowed when the service supports update, or when editing is on but none of
    // create, update or delete is listed.
    if (capabilities.isUpdateSupported() || (!capabilities.isCreateSupported() && !capabilities.isDeleteSupported())) {
      if (feature != null && layerServiceInfo.getOwnershipBasedAccessControlForFeatures() != null) {
        // return true if others are allowed to update
        String userName = credentials == null ? null : credentials.getUserName();
        if (!layerServiceInfo.getOwnershipBasedAccessControlForFeatures().isAllowOthersToUpdate()) {
          EditFieldsInfo finfo = layerServiceInfo.getEditFieldsInfo();
          String value = finfo == null ? null : (String) feature
              .getAttributeValue(finfo.getCreatorField());
          return isOwnerMatch(userName, value);
        }
      }
      return true;
    }
    return false;
  }

  private boolean isOwnerMatch(String userName, String creatorField) {
    // An empty creator string counts as unowned and matches any user, including no user. A null
    // creator never matches.
    boolean emptyOwningFeature = (creatorField != null && creatorField.length() == 0);
    if (creatorField == null || (!emptyOwningFeature && creatorField != null && !creatorField.equals(userName))) {
      // not the owner
      return false;
    }
    return true;
  }

  /*
   * (non-Javadoc)
   * @see com.esri.android.map.popup.PopupLayer#isPopupDeletable(com.esri.core.map.Feature)
   */
  @Override
  public boolean isPopupDeletable(Feature feature) {
    if (getPopupInfo() == null || getCapabilities() == null || isFeatureCollection) {
      return false;
    }

    LayerServiceCapabilities capabilities = layerServiceInfo.getCapabilities();
    if (!capabilities.isEditingSupported()) {
      return false;
    }
    // Mirrors isPopupEditable, but with delete as the deciding operation.
    if (capabilities.isDeleteSupported() || (!capabilities.isCreateSupported() && !capabilities.isUpdateSupported())) {
      if (feature != null && layerServiceInfo.getOwnershipBasedAccessControlForFeatures() != null) {
        // return true if others are allowed to delete
        String userName = credentials == null ? null : credentials.getUserName();
        if (!layerServiceInfo.getOwnershipBasedAccessControlForFeatures().isAllowOthersToDelete()) {
          EditFieldsInfo fieldsInfo = layerServiceInfo.getEditFieldsInfo();
          String owner = fieldsInfo == null ? null : (String) feature
              .getAttributeValue(fieldsInfo.getCreatorField());
          return isOwnerMatch(userName, owner);
        }
      }
      return true;
    }
    return false;
  }

  /*
   * (non-Javadoc)
   * @see com.esri.android.map.popup.PopupLayer#isPopupAllowGeometryUpdate(com.esri.core.map.Feature) 
   */
  @Override
  public boolean isPopupAllowGeometryUpdate(Feature feature) {
    return isAllowGeometryUpdates();
  };

  private void generateTemplates() {
    Renderer renderer = getRenderer();
    if (layerServiceInfo == null || renderer == null) {
      return;
    }
    List<FeatureTemplate> list = layerServiceInfo.getTemplates();
    if ((list == null || list.isEmpty()) && (layerServiceInfo.getSubTypes() == null || layerServiceInfo.getSubTypes().length <= 0)) {
      if (renderer instanceof SimpleRenderer) {
        SimpleRenderer gdr = (SimpleRenderer) renderer;
        FeatureTemplate template = new FeatureTemplate(
            gdr.getLabel() == null ? "" : gdr.getLabel(), 
                gdr.getDescription() == null ? "" : gdr.getDescription(), 
                    new HashMap<String, Object>(), 
                    EsriJsonUtils.getDrawingTool(layerServiceInfo.getGeometryType()));
        layerServiceInfo.setTemplates(Arrays.asList(new FeatureTemplate[] { template }));
      } else if (renderer instanceof UniqueValueRenderer) {
        UniqueValueRenderer uvr = (UniqueValueRenderer) renderer;
        FeatureType[] types = uvr.toTypes(layerServiceInfo.getFields(), layerServiceInfo.getGeometryType());
        if (types != null) {
          layerServiceInfo.setSubTypes(types);
        }
      } else if (renderer instanceof ClassBreaksRenderer) {
        ClassBreaksRenderer cbr = (ClassBreaksRenderer) renderer;
        List<FeatureTemplate> myList = cbr.toTemplates(layerServiceInfo.getGeometryType());
        if (myList != null) {
          layerServiceInfo.setTemplates(myList);
        }
      }
    }
  }

  /**
   * Returns the definition expression of this layer. The definition expression
   * limits the dataset retrieved from the map service.
   * 
   * @return the definition expression string.
   */
  public String getDefinitionExpression() {
    return this.definitionExpression;
  }

  /**
   * Sets the definition expression that limits the dataset retrieved from the
   * mapservice. Only the features that satisfy the criteria will be fetched
   * from the server and added to local graphics layer.
   * 
   * @param expr the definition expression string.
   */
  public void setDefinitionExpression(String expr) {
    if (this.definitionExpression != expr) {
      String oldDef = this.definitionExpression;
      this.definitionExpression = expr;
      if (isInitialized()
          && !updater.dirty
          && ((expr != null && !expr.equals(oldDef)) || (expr == null && oldDef != null))) {
        updater.dirty = true;
        updateIfNeeded();
      }
    }
  }

  /**
   * Gets default definition expression defined from the server-side.
   * 
   * @return Default definition expression
   */
  public String getDefaultDefinitionExpression() {
    return this.defaultDefinitionExpression;
  }

  /**
   * Gets selection symbol
   * 
   * @return Selected symbol
   */
  public Symbol getSelectionSymbol() {
    if (nativeHandle != 0) {
      // ESRI JSON
      String res = nativeGetSelectionSymbol(nativeHandle);
      if (res != null) {
        try {
          return EsriJsonUtils.readSymbol(EsriJsonUtils.createParser(res));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    }
    return null;
  }

  /**
   * Sets selection symbol
   * 
   * @param symbol Symbol
   */
  public void setSelectionSymbol(Symbol symbol) {
    try {
      if (nativeHandle != 0) {
        nativeSetSelectionSymbol(nativeHandle, symbol == null ? null : symbol.toJson());
      }
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Returns the buffer factor for download data.
   * 
   * @return The buffer factor.
   */
  public double getBufferFactor() {
    return this.bufferFactor;
  }

  /**
   * Sets the buffer factor for feature download from service.
   * 
   * @param bufferFactor the buffer factor.
   */
  public void setBufferFactor(double bufferFactor) {
    this.bufferFactor = bufferFactor;
  }

  /**
   * The download mode that was used for this layer.
   * 
   * @return The mode that was used for this layer.
   */
  public MODE getMode() {
    return options.mode;
  }

  /**
   * Returns an array of field definitions for this feature layer.
   * 
   * @return the fields of the feature layer.
   */
  public Field[] getFields() {
    return layerServiceInfo != null ? layerServiceInfo.getFields() : null;
  }

  /**
   * Gets the field information of the field with the specified name.
   * 
   * @param name the name of the field
   * @return the field information or null if the field does not exist.
   */
  public Field getField(String name) {
    return layerServiceInfo != null ? layerServiceInfo.getField(name) : null;
  }

  /**
   * Returns whether feature data is automatically refreshed on interval set in
   * getExpirationInterval().
   * 
   * @return Whether the data is automatically expired.
   */
  public boolean isAutoRefreshOnExpiration() {
    return autoRefreshOnExpiration;
  }

  /**
   * Sets whether the feature layer data should be automatically refreshed on
   * time interval set in getExpirationInterval().
   * 
   * @param autoRefresh (boolean) Whether to refresh map service data by timer.
   */
  public void setAutoRefreshOnExpiration(boolean autoRefresh) {
    if (isFeatureCollection) {
      throw new UnsupportedOperationException("The operation is not supported for feature collection.");
    }
    this.autoRefreshOnExpiration = autoRefresh;
  }

  /**
   * Gets the interval (in seconds) at which feature data will be refreshed or
   * expired. Default is 0, the data will not expire.
   * 
   * @return The interval as an integer.
   */
  public int getExpirationInterval() {
    return expirationInterval;
  }

  /**
   * Sets the interval (in integral number of seconds) at which feature data
   * should be refreshed or expired. Default is 0, so the data never expire.
   * 
   * @param interval The interval in number of seconds.
   */
  public void setExpirationInterval(int interval) {
    if (isFeatureCollection) {
      throw new UnsupportedOperationException("The operation is not supported for feature collection.");
    }
    this.expirationInterval = interval;
    if (expirationTimer != null) {
      expirationTimer.cancel();
    }
    if (interval > 0) {
      expirationTimer = new Timer(true);
      // Expiration marks the data dirty every interval. With auto refresh off, refresh2 still
      // runs, because updaters ignore the flag.
      expirationTimer.scheduleAtFixedRate(createExpirationTask(
          new WeakReference<ArcGISFeatureLayer>(this)), interval * 1000, interval * 1000);
    }
  }

  private static TimerTask createExpirationTask(final WeakReference<ArcGISFeatureLayer> layerRef) {
    return new TimerTask() {
      public void run() {
        ArcGISFeatureLayer layer = layerRef.get();
        if (layer == null) {
          cancel();
          return;
        }
        Log.i("ArcGIS", "Features expired.");
        layer.setInitialized(layer.isAutoRefreshOnExpiration());
      }
    };
  }

  void applyFeatureSet(FeatureSet set) {
    // compare graph and graphics
    Map<Integer, Integer> oidMap = getObjectIdToGraphicId();
    if (set == null || set.getGraphics() == null || set.getGraphics().length <= 0) {
      List<Integer> graphicsIds = new ArrayList<Integer>();
      for (Integer oid : oidMap.keySet()) {
        if (oid < 0 || selectedObjectIds.contains(oid) || persistedObjectIds.contains(oid)) {
          continue;
        }
        graphicsIds.add(oidMap.get(oid));
      }
      if (!graphicsIds.isEmpty()) {
        // Features never removed here: ids below zero, selected ids and persisted ids survive an
        // empty result, so an empty query never clears a selection or a persisted feature.
        removeGraphics(ArrayUtils.toIntArray(graphicsIds));
      }
      return;
    }

    String ooid = set.getObjectIdFieldName() == null ? objectIdField : set.getObjectIdFieldName();
    Map<Integer, Graphic> gidMap = FeatureUtil.getGraphicMap(set, ooid);
    List<Integer> graphicsIdsUpdated = new ArrayList<Integer>();
    List<Graphic> graphicsUpdated = new ArrayList<Graphic>();
    List<Integer> graphicsIdsRemove = new ArrayList<Integer>();

    // Reconciles the layer with the result by object id. An id in both is updated in place, an id
    // only on the layer is removed unless it is negative, selected or persisted, and ids left in
    // gidMap are new and added below.
    for (Integer oid : oidMap.keySet()) {
      if(gidMap.containsKey(oid)) {
        graphicsIdsUpdated.add(oidMap.get(oid));
        // Removing the matched id from gidMap here is what leaves only the new features in gidMap
        // for the add step.
        graphicsUpdated.add(gidMap.remove(oid));
        continue;
      } else if (oid < 0 || selectedObjectIds.contains(oid) || persistedObjectIds.contains(oid)) {
        continue;
      }
      graphicsIdsRemove.add(oidMap.get(oid));
    }

    if (!graphicsIdsUpdated.isEmpty()) {
      updateGraphics(ArrayUtils.toIntArray(graphicsIdsUpdated), 
          graphicsUpdated.toArray(graphicsUpdated.size() == 0 ? new Graphic[0] : 
                  new Graphic[graphicsUpdated.size()]));
    }
    if (!graphicsIdsRemove.isEmpty()) {
      removeGraphics(ArrayUtils.toIntArray(graphicsIdsRemove));
    }
    if (!gidMap.isEmpty()) {
      addGraphics(gidMap.values().toArray(gidMap.size() == 0 ? new Graphic[0] 
          : new Graphic[gidMap.size()]));
    }
    // Hidden state is kept by object id, so it is applied again after the update. Features that
    // were just added were not in oidMap and keep their default visibility.
    for (Integer oid : hiddenObjectIds) {
      Integer gid = oidMap.get(oid);
      if (gid != null) {
        setGraphicVisible(gid, false);
      }
    }
  }

  void addLocalGraphics(Graphic[] addResults) {
    if (addResults == null || addResults.length == 0) {
      return;
    }
    int[] selected = getSelectionIDs();

    // The dedupe pass runs only when the layer is empty, so gidMap is empty and the removeGraphic
    // branch cannot fire. On a non-empty layer addResults is added unchanged.
    if (getNumberOfGraphics() < 1 && getObjectIdField() != null) {
      Map<Integer, Integer> gidMap = getObjectIdToGraphicId();
      List<Graphic> graphics = new ArrayList<Graphic>();
      for (Graphic g : addResults) {
        int gid;
        Integer oid = (Integer) g.getAttributeValue(objectIdField);
        if (oid == null) {
          continue;
        }
        // check should not be selected graphics
        if (selected != null && Arrays.binarySearch(selected, oid) >= 0) {
          continue;
        }
        Integer result = gidMap.get(oid);
        if (result != null) {
          gid = result;
          removeGraphic(gid);
        }
        graphics.add(g);
      }
      addResults = graphics.toArray(new Graphic[0]);
    }

    addGraphics(addResults);
  }

  void updateLocalGraphics(Graphic[] updates) {
    if (updates == null || updates.length == 0) {
      return;
    }
    int[] selected = getSelectionIDs();
    // Updates are applied only when the layer already holds graphics. An update whose object id
    // has no graphic here is dropped, not added.
    if (getNumberOfGraphics() > 0 && getObjectIdField() != null) {
      Map<Integer, Integer> gidMap = getObjectIdToGraphicId();
      List<Graphic> graphics = new ArrayList<Graphic>();
      for (Graphic g : updates) {
        int gid;
        Integer oid = (Integer) g.getAttributeValue(objectIdField);
        if (oid == null) {
          continue;
        }
        // check should not be selected graphics
        if (selected != null && Arrays.binarySearch(selected, oid) >= 0) {
          continue;
        }
        Integer result = gidMap.get(oid);
        if (result != null) {
          gid = result;
          // An update is a remove followed by an add, so the feature gets a new graphic id. Any
          // graphic id held from before the edit is stale after this.
          removeGraphic(gid);
          graphics.add(g);
        }
      }
      addGraphics(graphics.toArray(new Graphic[0]));
    }

  }

  void applySelection(FeatureSet set, SELECTION_METHOD selectionMethod) {
    // A null method clears the selection as NEW does, but the switch below then throws
    // NullPointerException on a null method once a result has graphics.
    if (selectionMethod == null || selectionMethod == SELECTION_METHOD.NEW) {
      clearSelection();
    }
    Graphic[] graphics = set == null ? null : set.getGraphics();
    if (graphics != null) {
      Map<Integer, Integer> gidMap = getObjectIdToGraphicId();
      for (Graphic g : graphics) {
        Map<String, Object> attributes = g.getAttributes();
        Integer oid = attributes == null ? null : (Integer) attributes.get(objectIdField);
        Integer gid = gidMap.get(oid);
        switch (selectionMethod) {
          case ADD:
          case NEW:
            if (gid != null) {
              removeGraphic(gid);
            }
            // ADD and NEW always replace the existing graphic with the returned one, so the
            // selected graphic carries the freshest attributes and geometry.
            int newGid = addGraphic(g);
            setSelectedGraphics(new int[] { newGid }, true);
            break;
          case SUBTRACT:
            // In SELECTION mode only selected features are kept, so subtracting removes the
            // graphic itself. Other modes keep the graphic and only unselect it.
            if (options.mode == MODE.SELECTION) {
              if (gid != null) {
                removeGraphic(gid);
              }
            } else {
              if (gid != null) {
                setSelectedGraphics(new int[] { gid }, false);
              }
            }
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Cancel all the pending requests
   * 
   */
  void createStatusHandler() {
    // ConcurrentLinkedQueue allows removal while it is being iterated. Cancelling with true
    // interrupts running queries, and handleResult skips applying a result once its thread is
    // interrupted.
    for (WeakReference<Future<FeatureSet>> nwr : pendingQueries) {
      if (nwr != null) {
        pendingQueries.remove(nwr);
        Future<FeatureSet> task = nwr.get();
        if (task != null) {
          task.cancel(true);
        }
      }
    }
  }

  Envelope getProjectedFullExtent() {
    if (cachedEnvelope == null) {
      Envelope fullExtent = getFullExtent();
      if (fullExtent == null || fullExtent.isEmpty()) {
        return null;
      }
      SpatialReference sr1 = getDefaultSpatialReference();
      SpatialReference sr2 = getSpatialReference();
      if (sr2 != null && sr1 != null && !EsriJsonUtils.spatialReferencesEqual(sr1, sr2)) {
        cachedEnvelope = new Envelope();
        // The Envelope made on the line above is replaced at once. The projected full extent is
        // computed once and cached, so a later change of spatial reference will not reset it here.
        cachedEnvelope = (Envelope) GeometryEngine.project(fullExtent, sr1, sr2);
      } else {
        cachedEnvelope = fullExtent;
      }
    }
    return cachedEnvelope;
  }
  
  void updateIfNeeded() {
    if (isVisible() && initState2.get() == 2 && updater != null) {
      // needsRefresh() starts the query itself when one is due
      if (updater.needsRefresh()) {
      }
    }
  }
  
  /**
   * Refreshes the feature layer.
   */
  public void refresh() {
    updateIfNeeded();
  }

  /**
   * The refresh argument only reaches refresh2. SnapshotUpdater and OnDemandUpdater ignore its
   * value, and SelectionUpdater does nothing.
   */
  void setInitialized(boolean refresh) {
    // the updater exists only once the layer is initialized
    if (isInitialized()) {
      updater.dirty = true;
      updater.refresh2(refresh);
      Log.i("ArcGIS", "Refresh Features:" + refresh);
    }
  }

  void queryRemote(Query query, final CallbackListener<FeatureSet> callback, boolean loadFeature) {
    if (isFeatureCollection) {
      throw new UnsupportedOperationException("The operation is not supported for feature collection.");
    }

    String url = getUrl();
    final QueryParams params = buildRequest(query);
    QueryTask task = new QueryTask(params, url, credentials, new TaskListener() {
      public void onCompletion(short id, Object result) {
        onResult(id, (FeatureSet) result);
      }

      public void onError(Throwable e) {
        callback.onError(e);
        Log.w("ArcGIS", e);
      }

      public void onResult(short id, FeatureSet set) {
        // Only a result with task id 1 is forwarded. Results with any other id are dropped without
        // a callback.
        if (id == 1) {
          ensureFields(set);
          callback.onCallback(set);
        }
      }
    });
    // Loader queries go to the pool executor and are tracked weakly, so createStatusHandler can
    // cancel them. User queries go to the service executor and cannot be cancelled.
    if (loadFeature) {
      pendingQueries.add(new WeakReference<Future<FeatureSet>>(getPoolExecutor().submit(task)));
    } else {
      try {
        getServiceExecutor().submit(task);
      } catch (java.util.concurrent.RejectedExecutionException e) {
      }
    }
  }

  void queryRemoteIds(Query query, final CallbackListener<int[]> callback) {
    if (isFeatureCollection) {
      throw new UnsupportedOperationException("The operation is not supported for feature collection.");
    }
    query.setReturnIdsOnly(true);
    String url = getUrl();

    final QueryParams params = buildRequest(query);
    QueryTask task = new QueryTask(params, url, credentials, new TaskListener() {
      public void onCompletion(short id, Object result) {
        onResult(id, (FeatureSet) result);
      }

      public void onError(Throwable e) {
        callback.onError(e);
        Log.w("ArcGIS", e);
      }

      public void onResult(short id, FeatureSet set) {
        if (id == 1) {
          ensureFields(set);
          dispatchObjectIds(callback, set);
        }
      }
    });
    try {
      getServiceExecutor().submit(task);
    } catch (java.util.concurrent.RejectedExecutionException e) {
    }
  }

  void ensureFields(FeatureSet set) {
    if (set != null && set.getFields() == null && layerServiceInfo != null && layerServiceInfo.getFields() != null) {
      set.setFields(Arrays.asList(layerServiceInfo.getFields()));
    }
  }

  void dispatchObjectIds(CallbackListener<int[]> callback, FeatureSet set) {
    int[] result = null;
    if (set != null) {
      Integer[] ids = set.getObjectIds();
      if (ids != null && ids.length > 0) {
        result = new int[ids.length];
        int i = 0;
        for (Integer n : ids) {
          result[i++] = n;
        }
      }
    }
    callback.onCallback(result);
  }
  
    void queryCachedFeatures(final Query query,
    final CallbackListener<FeatureSet> callback) {
      // The native handle is captured when the query is submitted, so the background query uses
      // the handle as it stood at that moment.
      final long handle = nativeHandle;
        try {
      getServiceExecutor().submit(new Runnable() {

      public void run() {
        FeatureSet result = null;
        try {
          if (isInitialized()) {
            ArrayList<String> outFields = new ArrayList<String>();
            boolean hasAllFields = false;
            if (options.outFields != null) {
              for (String field : options.outFields) {
                // A "*" ends the loop, so outFields holds only the names listed before it. The
                // list is built but not passed to the native query.
                if (field != null && field.equals("*")) {
                  hasAllFields = true;
                  break;
                }
                outFields.add(field);
              }
            }
          
            int[] results = nativeQueryFeaturesGID(handle, 
                query.getObjectIds(),
                query.getGeometry() == null ? null : 
                  GeometryEngine.geometryToEsriShape(query.getGeometry()),
                getObjectIdField());

            if (results != null && results.length > 0) {
              List<Graphic> graphics = new ArrayList<Graphic>();
              for (int graphicId : results) {
                Graphic g = getGraphic(graphicId);
                if (g != null) {
                  graphics.add(g);
                }
              }
              if (!graphics.isEmpty()) {
                result = new FeatureSet();
                result.setSpatialReference(getSpatialReference());
                result.setGraphics(graphics.toArray(new Graphic[0]));
              }
            }
            callback.onCallback(result);
          } else {
            callback.onError(new UnsupportedOperationException("Layer is not initialized."));
          }
        } catch (Exception e) {
          Log.e("ArcGIS", "query Cached Features Failed.", e);
          callback.onError(e);
        }
      }
      });
    } catch (java.util.concurrent.RejectedExecutionException e) {
    }
  }

  void queryCachedObjectIds(final Query query,
      final CallbackListener<int[]> callback) {
    query.isReturnIdsOnly();
    final long handle = nativeHandle;
    try {
    getServiceExecutor().submit(new Runnable() {
      
      public void run() {
        int[] result = null;
        try {
          if (isInitialized()) {
            ArrayList<String> outFields = new ArrayList<String>();
            if (objectIdField != null && objectIdField.length() > 0) {
              outFields.add(objectIdField);
            }
            
            result = nativeQueryOIDs(handle,
                query.getObjectIds(),
                query.getGeometry() == null ? null : GeometryEngine
                    .geometryToEsriShape(query.getGeometry()),
                getObjectIdField());

            callback.onCallback(result);
          } else {
            callback.onError(new UnsupportedOperationException("Layer is not initialized."));
          }
        } catch (Exception e) {
          Log.e("ArcGIS", "query Cached FeaturesID Failed.", e);
          callback.onError(e);
        }
      }
    });
    } catch (java.util.concurrent.RejectedExecutionException e) {
    }
  }

  Query buildQuery(Query query) {
    StringBuilder where = new StringBuilder();
    int conds = 0;
    // The layer's definition expression is ANDed with the query's own where clause, each in
    // parentheses. For example, "A=1" and "B=2 OR C=3" give "(A=1) AND (B=2 OR C=3)".
    if (definitionExpression != null && definitionExpression.trim().length() > 0) {
      where.append(definitionExpression);
      conds++;
    }
    String adopted = query.getWhere();

    if (adopted != null && adopted.trim().length() > 0) {
      if (conds > 0) {
        where.insert(0, '(').append(") AND (").append(adopted).append(')');
      } else {
        where.append(adopted);
      }
      conds++;
    }

    if (conds > 0) {
      query.setWhere(where.toString());
    }

    // Layer out fields always override what the caller asked for. Without either, every field is
    // requested.
    if (options.outFields != null && options.outFields.length > 0) {
      query.setOutFields(options.outFields);
    } else if (query.getOutFields() == null) {
      query.setOutFields(new String[] { "*" });
    }

    if (this.getSpatialReference() != null) {
      query.setOutSpatialReference(this.getSpatialReference());
    }

    // set the time extent if time aware
    if (isTimeAware() && this.timeInterval != null) {
      query.setTimeExtent(timeInterval);
    }

    // Generalization is skipped on editable layers, so edits never start from a simplified
    // geometry.
    if (!editable && options.maxAllowableOffset > 0) {
      query.setMaxAllowableOffset(options.maxAllowableOffset);
    }

    return query;
  }

  /**
   * Set and apply a selection of graphics from this feature layer.
   * 
   * @param query Query determining the features that will be selected.
   * @param selectionMethod One of the SELECTION_METHOD constants that defines
   *          the method of creating the selection. NEW creates a new selection
   *          replacing any previous selection. ADD adds the features returned
   *          by the query to the currently selected features in this layer.
   *          SUBTRACT removes features returned by the query from the currently
   *          selected features.
   * @param callback Selection result.
   */
  public void selectFeatures(Query query,
      SELECTION_METHOD selectionMethod,
      final CallbackListener<FeatureSet> callback) {
    Query adapted = buildQuery(query);

    if (canQueryLocally(adapted)) {
      queryCachedFeatures(adapted, new FeatureSetCallback(callback, selectionMethod, null, true,
          false));
    } else {
      queryRemote(adapted, new FeatureSetCallback(callback, selectionMethod, null, true, false),
          false);
    }
  }

  /**
   * Return an array of the selected features in the current features.
   * 
   * @return The selected features in the current layer.
   */
  public Graphic[] getSelectedFeatures() {
    if (getNumberOfGraphics() < 1) {
      return null;
    }
    Graphic[] graphics = null;
    List<Graphic> list = new ArrayList<Graphic>();
    int[] ids = getSelectionIDs();
    if (ids != null) {
      for (int id : ids) {
        Graphic g = getGraphic(id);
        if (g != null) {
          list.add(g);
        }
      }
    }
    graphics = list.toArray(new Graphic[0]);
    return graphics;
  }

  Map<Integer, Graphic> getOidToGraphic() {
    Map<Integer, Graphic> map = new HashMap<Integer, Graphic>();
    if (getNumberOfGraphics() <= 0 || getObjectIdField() == null) {
      return map;
    }
    int[] ids = getSelectionIDs();
    if (ids != null) {
      for (int id : ids) {
        Graphic g = getGraphic(id);
        if (g != null) {
          Integer oid = (Integer) g.getAttributeValue(objectIdField);
          if (oid != null) {
            map.put(oid, g);
          }
        }
      }
    }
    return map;
  }

  Map<Integer, Integer> getObjectIdToGraphicId() {
    Map<Integer, Integer> map = new HashMap<Integer, Integer>();

    int[] oids;
    int[] gids = getGraphicIDs();
    if (gids == null || gids.length <= 0 || objectIdField == null || objectIdField.length() <= 0) {
      return map;
    }
    oids = getGraphicOIDs(objectIdField);
    // Relies on getGraphicOIDs returning one entry per graphic id, in the same order as
    // getGraphicIDs. If two graphics share an object id, the later graphic id wins.
    for (int i = 0; i < gids.length; i++) {
      map.put(new Integer(oids[i]), new Integer(gids[i]));
    }
    return map;
  }

  /**
   * This convenient utility method is to find the associated graphic id with
   * the given object id
   * 
   * @param oid The ID of an object.
   * @return The ID of the corresponding graphic. Or -1 if no graphic found for
   *         the oid.
   */
  public int getGraphicIDWithOID(int oid) {
    int ret = -1;
    int[] gids, oids;
    gids = getGraphicIDs();
    if (gids == null || gids.length <= 0 || objectIdField == null || objectIdField.length() <= 0) {
      return ret;
    }
    oids = getGraphicOIDs(objectIdField);
    if (oids == null || oids.length <= 0) {
      return ret;
    }
    for (int i = 0; i < oids.length; i++) {
      if (oids[i] == oid) {
        return gids[i];
      }
    }
    return ret;
  }

  /**
   * This convenient utility method is to find the associated graphic ids with
   * the given object ids.
   * 
   * @param oids The IDs of objects.
   * @return A map of object IDs mapped to corresponding graphic IDs. Or -1 for
   *         graphic IDs if no graphic found for the oid.
   */
  public Map<Integer, Integer> getGraphicIDsWithOIDs(int[] oids) {
    Map<Integer, Integer> map = new HashMap<Integer, Integer>();
    if (oids == null || oids.length <= 0) {
      return map;
    }

    // initialize
    for (int oid : oids) {
      map.put(oid, -1);
    }
    int[] gids1, oids1;
    gids1 = getGraphicIDs();
    if (gids1 == null || gids1.length <= 0 || objectIdField == null || objectIdField.length() <= 0) {
      return map;
    }
    oids1 = getGraphicOIDs(objectIdField);
    if (oids1 == null || oids1.length <= 0) {
      return map;
    }

    for (int oid : oids) {
      for (int i = 0; i < oids1.length; i++) {
        if (oids1[i] == oid) {
          map.put(oid, gids1[i]);
          break;
        }
      }
    }
    return map;
  }

  /**
   * Adds a local attachment with automatically detected mime type.
   * 
   * @param objectId Object ID of feature.
   * @param file File with attachment.
   * @param callback Callback with edit status for remote feature and local
   *          feature.
   */
  public void addAttachment(int objectId, File file,
      final CallbackListener<FeatureEditResult> callback) {
    String mimeType = null;
    String fileName = file.getName();
    if (fileName != null && fileName.length() > 2) {
      // The +1 turns a missing dot (-1) into 0. For example, with "photo.jpg" pos is 6, and the
      // substring "jpg" is looked up. A name ending in a one-letter extension, such as "a.b.c",
      // fails the pos < len - 1 test and gets no type.
      int pos = fileName.lastIndexOf('.') + 1;
      int len = fileName.length();

      if (pos > 0 && pos < len - 1) {
        String ext = fileName.substring(pos, len);
        mimeType = mimeTypeMap.getMimeTypeFromExtension(ext);
      }
    }
    addAttachment(objectId, file, mimeType, callback);
  }

  /**
   * Adds a local attachment with mime type.
   * 
   * @param objectId Object ID of feature.
   * @param file File with attachment.
   * @param mime Attachment mime type.
   * @param callback Callback with edit status for remote feature and local
   *          feature.
   */
  public void addAttachment(int objectId, File file, String mime,
      final CallbackListener<FeatureEditResult> callback) {
    if (isFeatureCollection) {
      throw new UnsupportedOperationException("The operation is not supported for feature collection.");
    }
    AttachmentParams params = new AttachmentParams();
    params.setAttachmentId(objectId);
    params.setFile(file, null);
    if (mime != null && mime.length() > 0) {
      // The detected mime type is passed through setName.
      params.setName(mime);
    }
    String url = getUrl();
    AddAttachmentTask task = new AddAttachmentTask(params, url, credentials, new TaskListener() {
      public void onCompletion(short id, Object result) {
        onResult(id, (FeatureEditResult) result);
      }

      public void onError(Throwable e) {
        callback.onError(e);
        Log.w("ArcGIS", e);
      }

      public void onResult(short id, FeatureEditResult result) {
        if (id == 1) {
          callback.onCallback(result);
        }
      }
    });
    try {
      getServiceExecutor().submit(task);
    } catch (java.util.concurrent.RejectedExecutionException e) {
    }
  }

  /**
   * Deletes attachments.
   * 
   * @param objectId Object ID of feature to delete the attachment from.
   * @param attachmentIds List of attachment IDs.
   * @param callback Callback with edit status for remote feature and local
   *          feature.
   */
  public void deleteAttachments(int objectId, int[] attachmentIds,
      final CallbackListener<FeatureEditResult[]> callback) {
    if (isFeatureCollection) {
      throw new UnsupportedOperationException("The operation is not supported for feature collection.");
    }
    AttachmentParams params = new AttachmentParams();
    params.setAttachmentId(objectId);
    params.setAttachmentIds(toLongArray(attachmentIds));

    String url = getUrl();

    DeleteAttachmentsTask task = new DeleteAttachmentsTask(params, url, credentials,
        new TaskListener() {
          public void onCompletion(short id, Object result) {
            onResult(id, (FeatureEditResult[]) result);
          }

          public void onError(Throwable e) {
            callback.onError(e);
            Log.w("ArcGIS", e);
          }

          public void onResult(short id, FeatureEditResult[] results) {
            if (id == 1) {
              callback.onCallback(results);
            }
          }
        });
    try {
      getServiceExecutor().submit(task);
    } catch (java.util.concurrent.RejectedExecutionException e) {
    }

  }

  private long[] toLongArray(int[] attachmentIds) {
    if (attachmentIds != null && attachmentIds.length > 0) {
      long[] lids = new long[attachmentIds.length];
      for (int i = 0; i < attachmentIds.length; i++) {
        lids[i] = attachmentIds[i];
      }
      return lids;
    }
    return null;
  }

  /**
   * Queries attachment information asynchronously transmitted to callback.
   * 
   * @param objectId Object ID of feature.
   * @param callback Attachment information.
   */
  public void queryAttachmentInfos(int objectId, final CallbackListener<AttachmentInfo[]> callback) {
    if (isFeatureCollection) {
      throw new UnsupportedOperationException("The operation is not supported for feature collection.");
    }
    AttachmentParams params = new AttachmentParams();
    params.setAttachmentId(objectId);
    String url = getUrl();

    GetAttachmentsTask task = new GetAttachmentsTask(params, url, credentials,
        new TaskListener() {
          public void onCompletion(short id, Object result) {
            onResult(id, (AttachmentInfo[]) result);
          }

          public void onError(Throwable e) {
            callback.onError(e);
            Log.w("ArcGIS", e);
          }

          public void onResult(short id, AttachmentInfo[] result) {
            if (id == 1) {
              callback.onCallback(result);
            }
          }
        });
    try {
      getServiceExecutor().submit(task);
    } catch (java.util.concurrent.RejectedExecutionException e) {
    }
  }

  /**
   * Applies add, delete and update edits to the features of the service. Not
   * supported for feature collections.
   * <p>
   * The update and delete operations work based on the ObjectId of the
   * features. So, each feature to be updated or deleted must contain a valid
   * ObjectId value.
   * </p>
   * 
   * @param adds The features to be added
   * @param deletes The features to be deleted
   * @param updates The features to be updated
   * @param callback The status of each edited feature after the apply edits
   *          operation
   */
  public void applyEdits(Graphic[] adds, Graphic[] deletes, Graphic[] updates,
      final CallbackListener<FeatureEditResult[][]> callback) {
    if (isFeatureCollection) {
      throw new UnsupportedOperationException("The operation is not supported for feature collection.");
    }
    ApplyEditsParams params = new ApplyEditsParams();
    params.adds = adds;
    params.deletes = toObjectIdArray(deletes);
    params.updates = updates;
    params.updateGeometry = this.allowGeometryUpdates;

    params.setSpatialReference(getSpatialReference());

    String url = getUrl();

    ApplyEditsTask task = new ApplyEditsTask(params, url, credentials,
        new TaskListener() {
          public void onCompletion(short id, Object result) {
            onResult(id, (FeatureEditResult[][]) result);
          }

          public void onError(Throwable e) {
            callback.onError(e);
            Log.w("ArcGIS", e);
          }

          public void onResult(short id, FeatureEditResult[][] results) {
            if (id == 1) {

              // Local graphics are reconciled before the caller is told, so the callback sees a
              // layer that already reflects the edits.
              applyEditResults(adds, deletes, updates, results, callback);
              callback.onCallback(results);
            }
          }
        });
    try {
      getServiceExecutor().submit(task);
    } catch (java.util.concurrent.RejectedExecutionException e) {
    }
  }

  void applyEditResults(
      Graphic[] adds,
      Graphic[] deletes,
      Graphic[] updates,
      FeatureEditResult[][] applyResult,
      CallbackListener<FeatureEditResult[][]> applyListener) {
    try {
      // The results must come as three arrays, in the order adds, deletes, updates. Any other
      // shape leaves the local graphics untouched.
      if (applyResult == null || applyResult.length != 3) {
        return;
      }

      // Adds need to be added as graphics
      String currentUser = getCredentials() == null ? null : getCredentials().getUserName();
      Long currentTime = new Long(System.currentTimeMillis());
      if (adds != null && adds.length > 0) {
        List<Graphic> graphics = new ArrayList<Graphic>();

        for (int k = 0; k < applyResult[0].length; k++) {
          if (applyResult[0][k].isSuccess()) {
            // This assumes applyResult[0] is parallel to adds by index. A shorter adds array
            // throws, and the error is reported through applyListener.
            Graphic basicGraphic = adds[k];
            Map<String, Object> attributes = basicGraphic.getAttributes();
            // added to remote, update attributes
            if (objectIdField != null && !objectIdField.equals("")) {
              // The server-assigned object id and global id are written into the caller's
              // attribute map, which is then shared with the new local graphic.
              attributes.put(objectIdField, (int) applyResult[0][k].getObjectId());
            }
            if (layerServiceInfo.getGlobalIdField() != null && ! layerServiceInfo.getGlobalIdField().equals("")) {
              attributes.put(layerServiceInfo.getGlobalIdField(), applyResult[0][k].getGlobalId());
            }

            // assign editor, creator info
            if (editFieldsInfo != null) {
              if (editFieldsInfo.getCreatorField() != null) {
                attributes.put(editFieldsInfo.getCreatorField(), currentUser);
              }
              if (editFieldsInfo.getCreationDateField() != null) {
                attributes.put(editFieldsInfo.getCreationDateField(), currentTime);
              }
            }
            // The symbol is dropped, so the renderer draws the added feature.
            basicGraphic = new Graphic(basicGraphic.getGeometry(), null, attributes);
            graphics.add(basicGraphic);
          }
        }
        addLocalGraphics(graphics.toArray(new Graphic[0]));
      }

      // Deletes need to be deleted
      if (deletes != null && deletes.length > 0) {
        List<Integer> oids = new ArrayList<Integer>();
        for (int k = 0; k < applyResult[1].length; k++) {
          if (applyResult[1][k].isSuccess()) {
            oids.add(new Integer((int) applyResult[1][k].getObjectId()));
          }
        }
        removeGraphicsByOids(oids);
      }

      if (updates != null && updates.length > 0) {
        List<Graphic> graphics = new ArrayList<Graphic>();
        for (int i = 0; i < applyResult[2].length; i++) {
          if (applyResult[2][i].isSuccess()) {
            if (updates[i] == null) {
              continue;
            }
            Map<String, Object> attributes = updates[i].getAttributes();
            if (editFieldsInfo != null) {
              if (editFieldsInfo.getEditorField() != null) {
                attributes.put(editFieldsInfo.getEditorField(), currentUser);
              }
              if (editFieldsInfo.getEditDateField() != null) {
                attributes.put(editFieldsInfo.getEditDateField(), currentTime);
              }
            }
            Graphic g = new Graphic(updates[i].getGeometry(), null, attributes);
            graphics.add(g);
          }
        }
        updateLocalGraphics(graphics.toArray(new Graphic[0]));
      }
    } catch (Exception e) {
      Log.e("ArcGIS", 
          "Failed when updating local features.",
          new IllegalArgumentException("The applyEdits failed.\n" + e));
      applyListener.onError(e);
    }
  }

  void removeGraphicsByOids(List<Integer> oids) {
    if (!oids.isEmpty()) {
      Map<Integer, Integer> idMap = getObjectIdToGraphicId();
      for (Integer oid : oids) {
        Integer result = idMap.get(oid);
        if (result instanceof Integer) {
          removeGraphic(result.intValue());
        }
      }
    }
  }

  final long[] toObjectIdArray(Graphic[] graphics) {
    if (graphics != null && graphics.length > 0) {
      long[] ids = new long[graphics.length];
      for (int i = 0; i < graphics.length; i++) {
        ids[i] = getObjectIdValue(graphics[i], objectIdField);
      }
      return ids;
    }
    return null;
  }

  private long getObjectIdValue(Graphic g, String objectIdField) {
    Object value = g.getAttributeValue(objectIdField);
    // A missing or non-integral object id becomes -1 in the delete request.
    return value instanceof Integer ? ((Integer) value).longValue()
        : value instanceof Long ? ((Long) value).longValue() : -1;
  }

  /**
   * Indicates whether modifications (including add, delete and update
   * operations) on features are supported by this layer.
   * 
   * @return (boolean) Whether edit information is contained in this layer
   *         service.
   */
  public boolean isEditable() {
    return isFeatureCollection ? false : editable;
  }

  public EditInfo getEditInfo(Graphic g, EditInfo.ACTION_TYPE type) {
    if (editFieldsInfo == null) {
      return null;
    }
    String editor = null;
    long date = Long.MIN_VALUE;
    switch (type) {
      case EDIT:
        if (editFieldsInfo.getEditorField() != null) {
          editor = (String) g.getAttributeValue(editFieldsInfo.getEditorField());
        }

        if (editFieldsInfo.getEditDateField() != null) {
          date = DateUtils.toMillis(g.getAttributeValue(editFieldsInfo.getEditDateField()));
        }
        break;
      default:
        if (editFieldsInfo.getCreatorField() != null) {
          editor = (String) g.getAttributeValue(editFieldsInfo.getCreatorField());
        }

        if (editFieldsInfo.getCreationDateField() != null) {
          date = DateUtils.toMillis(g.getAttributeValue(editFieldsInfo.getCreationDateField()));
        }
        break;
    }

    // This returns null only when neither an editor name nor a date was found. Long.MIN_VALUE
    // marks that no date is set.
    return (editor == null || editor.length() == 0) && date == Long.MIN_VALUE ? null : new EditInfo(
        editor, date, type);
  }

  /**
   * Gets the edit capabilities, which include true or false for create, update
   * and delete operations.
   * 
   * @param feature / The feature to check edit capabilities for.
   * @return Returns an EditCapabilities object.
   */
  public EditCapabilities getEditCapabilities(Graphic feature) {

    EditCapabilities ret = new EditCapabilities();
    if (!editable) {
      ret.allowCreate = false;
      ret.allowUpdate = false;
      ret.allowDelete = false;
      return ret;
    }
    // capabilities from remote
    LayerServiceCapabilities capabilities = getCapabilities();
    // Only when the service reports at least one operation are the unsupported ones turned off. If
    // none is reported, all three stay allowed while editable is true.
    if (capabilities.isCreateSupported() || capabilities.isUpdateSupported()
        || capabilities.isDeleteSupported()) {
      if (!capabilities.isCreateSupported()) {
        ret.allowCreate = false;
      }
      if (!capabilities.isUpdateSupported()) {
        ret.allowUpdate = false;
      }
      if (!capabilities.isDeleteSupported()) {
        ret.allowDelete = false;
      }
    }

    // Ownership rules can only narrow the allowances. A creator value of null denies, an empty
    // creator allows anyone, and any other value must equal the user name.
    if (feature != null && ownershipAccessControl != null) {
      String userName = getCredentials() == null ? null : getCredentials().getUserName();
      String value = editFieldsInfo == null ? null : (String) feature.getAttributeValue(editFieldsInfo
              .getCreatorField());

      if (!ownershipAccessControl.isAllowOthersToUpdate()) {
        ret.allowUpdate = isOwnerMatch(userName, value);
      }

      if (!ownershipAccessControl.isAllowOthersToDelete()) {
        ret.allowDelete = isOwnerMatch(userName, value);
      }
    }
    return ret;
  }

  /**
   * Indicates whether geometry updates are allowed
   * 
   * @return (boolean) Whether geometry updates are allowed in this service.
   */
  public boolean isAllowGeometryUpdates() {
    return this.allowGeometryUpdates;
  }

  /**
   * Queries features from layer asynchronously.
   * 
   * @param query The query parameters.
   * @param callback The FeatureSet results.
   */
  public void queryFeatures(final Query query,
      final CallbackListener<FeatureSet> callback) {
    Query adapted = buildQuery(query);

    if (canQueryLocally(adapted)) {
      queryCachedFeatures(adapted, 
          new FeatureSetCallback(callback, null, true, null, true, true));
    } else {
      queryRemote(adapted, new FeatureSetCallback(callback, null, true, null, true, false),
          false);
    }
  }

  /**
   * Queries feature object IDs from layer asynchronously
   * 
   * @param query The query parameters.
   * @param callback The IDs as an int array.
   */
  public void queryIds(Query query,
      CallbackListener<int[]> callback) {
    Query adapted = buildQuery(query);

    if (canQueryLocally(adapted)) {
      queryCachedObjectIds(adapted, callback);
    } else {
      queryRemoteIds(adapted, callback);
    }
  }

  private boolean canQueryLocally(Query adapted) {
    if (nativeHandle == 0) {
      return false;
    }
    
    if (isFeatureCollection) {
      return true;
    }

    // not available for time-filtered queries
    if (adapted == null || adapted.getTimeExtent() != null) {
      return false;
    }
    String where = adapted.getWhere();
    boolean hasWhereClause = where != null && where.length() > 0;
    boolean hasAllColumns = options.outFields == null 
        || (options.outFields.length == 1 && "*".equals(options.outFields[0]));
    
    boolean spatialReferenceChanged = adapted.getOutSpatialReference() != 
        null && adapted.getInSpatialReference() != null
        && !adapted.getOutSpatialReference().equals(adapted.getInSpatialReference());
    
    boolean hasValidSpatialReference = adapted.getInSpatialReference() == null
        || EsriJsonUtils.spatialReferencesEqual(
            adapted.getInSpatialReference(), getSpatialReference());

    boolean spatialReferenceMismatch = spatialReferenceChanged || !hasValidSpatialReference;

    // Local answers are used only when nothing would change server-side: all columns, no where
    // clause, and the same spatial reference.
    if (spatialReferenceMismatch || !hasAllColumns || hasWhereClause) {
      return false;
    }
    switch (options.mode) {
      case SNAPSHOT:
        // In SNAPSHOT mode, refreshing is set true only once a full download has been applied, so
        // a query made before that goes to the server.
        return isInitialized() && updater.refreshing.get();
      case ONDEMAND:
        if (!isInitialized() || !updater.refreshing.get()) {
          return false;
        }
        // Local answers are given only when the query envelope lies entirely inside the extent of
        // the features already loaded.
        if (hasWhereClause
            || SpatialRelationship.INTERSECTS != adapted.getSpatialRelationship()
            || adapted.getGeometry() == null
            || !(adapted.getGeometry() instanceof Envelope)) {
          return false;
        }
        Envelope inQueryEnv = (Envelope) adapted.getGeometry();
        Envelope localEnvelope = getDataEnvelope();
        // The envelope is tested with inclusive bounds, so a query envelope equal to the loaded
        // extent is answered locally.
        return localEnvelope != null
            && !localEnvelope.isEmpty()
            && localEnvelope.getXMax() >= inQueryEnv.getXMax()
            && localEnvelope.getYMax() >= inQueryEnv.getYMax()
            && localEnvelope.getXMin() <= inQueryEnv.getXMin()
            && localEnvelope.getYMin() <= inQueryEnv.getYMin();
      case SELECTION:
      default:
        return false;
    }
  }

  /**
   * Creates a ArcGISPopupInfo object representing this feature layer.
   * 
   * @return an ArcGISPopupInfo object that represents this feature layer.
   */
  public ArcGISPopupInfo createPopupInfo() {
    PopupInfo popupInfo = new PopupInfo();
    popupInfo.setMaxScale(this.getMaxScale());
    popupInfo.setMinScale(this.getMinScale());

    LinkedHashMap<String, PopupFieldInfo> map = new LinkedHashMap<String, PopupFieldInfo>();
    Field[] fields = this.getFields();
    if (fields != null) {
      for (Field field : fields) {
        PopupFieldInfo fieldInfo = new PopupFieldInfo();
        fieldInfo.setFieldName(field.getName());
        fieldInfo.setLabel(field.getAlias());
        // disable the objectId or globalId field
        if ((getGlobalIdField() != null && getGlobalIdField().equals(field.getName()))
            || (getObjectIdField() != null && getObjectIdField().equals(field.getName()))) {
          fieldInfo.setEditable(false);
          fieldInfo.setVisible(false);
        }
        map.put(field.getName(), fieldInfo);
      }
    }
    popupInfo.setFieldInfos(map);
    ArcGISPopupInfo arcGISPopupInfo = new ArcGISPopupInfo(popupInfo);
    arcGISPopupInfo.layerServiceInfo = this.layerServiceInfo;
    arcGISPopupInfo.setWebMapFeatureCollection(isFeatureCollection);
    return arcGISPopupInfo;
  }

  /**
   * Creates a new Feature for this Layer based on the supplied Template.
   * 
   * @param template Feature Template
   * @return Feature
   */
  public Graphic createFeatureWithTemplate(FeatureTemplate template, Geometry geometry) {
    Map<String, Object> attrMap = new LinkedHashMap<String, Object>();
    if (template != null) {
      attrMap = template.getPrototype();
    } else if (objectIdField != null && objectIdField.length() > 0) {
      attrMap.put(objectIdField, null);
    }

    return new Graphic(geometry, null, attrMap);
  }

  /**
   * Creates a new Feature for this Layer based on the supplied FeatureType.
   * 
   * @param type FeatureType
   * @return Feature
   */
  public Graphic createFeatureWithType(FeatureType type, Geometry geometry) {
    FeatureTemplate[] templates = type.getTemplates();
    if (templates != null && templates.length > 0) {
      return createFeatureWithTemplate(templates[0], geometry);
    }
    return null;
  }

  /**
   * Indicates whether or not this layer is a standalone table.
   * 
   * @return Returns true if this is a standalone table, false if it is a feature
   *         layer.
   */
  public boolean isTable() {
    return this.table;
  }

  /**
   * Gets all feature types or subtypes, supported by this feature service.
   * 
   * @return the types or subtypes
   */

  public FeatureType[] getTypes() {
    return (layerServiceInfo == null ? null : layerServiceInfo.getSubTypes());
  }

  /**
   * Gets the feature type or subtype with the specified type id.
   * 
   * @param typeId the type or subtype id
   * @return the feature type or subtype or null if the id is invalid.
   */
  public FeatureType getType(String typeId) {
    return layerServiceInfo == null ? null : layerServiceInfo.getSubType(typeId);
  }

  /**
   * Gets the feature templates supported by this feature service.
   * 
   * @return Returns a list of templates, or null if there are none.
   */
  public FeatureTemplate[] getTemplates() {
    List<FeatureTemplate> templates = layerServiceInfo.getTemplates();
    return templates == null ? null : templates
        .toArray(new FeatureTemplate[0]);
  }

  /**
   * Returns the fields that should be pre-fetched for this feature layer.
   * 
   * @return An array of names. An null array indicates that all fields should
   *         be fetched.
   */
  public String[] getOutFields() {
    return options.outFields == null ? null : options.outFields;
  }

  /**
   * Returns the name of the field that is used as object id field.
   * 
   * @return the name of the object id field.
   */
  public String getObjectIdField() {
    return objectIdField != null && objectIdField.length() > 0 ? objectIdField : null;
  }

  /**
   * Returns the name of the type id field. The type id field identifies the
   * feature type or sub-type for the feature. It can be used to look up
   * information about the type from FeatureLayer.getType
   * 
   * @return the name of the type id field.
   */
  public String getTypeIdField() {
    return layerServiceInfo != null ? layerServiceInfo.getTypeIdField() : null;
  }

  /**
   * Gets the name of the display field.
   * 
   * @return the name of the display field.
   */

  public String getDisplayField() {
    return layerServiceInfo != null ? layerServiceInfo.getDisplayField() : null;
  }

  /**
   * Gets the name of the global id field.
   * 
   * @return the name of the global id field.
   */

  public String getGlobalIdField() {
    return layerServiceInfo != null ? layerServiceInfo.getGlobalIdField() : null;
  }

  void setOutFieldNames(String[] names) {
    if (names == null || names.length < 1) {
      options.outFields = null;
      return;
    }

    List<String> list = new ArrayList<String>();
    for (String nm : names) {
      // A null entry in names throws NullPointerException here.
      list.add(nm.trim()); // after trim
    }
    // The object id field is always fetched unless "*" already covers it. initLayer runs this
    // again once objectIdField is known, because before that it is empty.
    if (objectIdField != null && objectIdField.length() > 0 && !list.contains(objectIdField)
        && !list.contains("*")) {
      list.add(objectIdField);
    }
    options.outFields = list.toArray(new String[0]);
  }

  /**
   * Indicates whether feature layer has attachments
   * 
   * @return if layer has attachments
   */
  public boolean hasAttachments() {
    return (layerServiceInfo != null && !isFeatureCollection) ? layerServiceInfo.isHasAttachments() : false;
  }

  public InputStream retrieveAttachment(int oid, int attachmentId) throws Exception {
    if (isFeatureCollection) {
      throw new UnsupportedOperationException("The operation is not supported for feature collection.");
    }
    StringBuilder url = new StringBuilder(getUrl()).append('/').append(oid).append("/attachments/")
        .append(attachmentId);

    HashMap<String, String> params = new HashMap<String, String>();
    params.put("f", "json");
    return ServiceFetcher.fetchStream2(url.toString(), params,  RequestContext.create(getUrl(),
            credentials));
  }

  
  /**
   * Clears the feature layer of cached data and graphics.
   */
  public void clear() {
    removeAll();
    if (expirationTimer != null) {
      try {
        expirationTimer.cancel();
      } catch (Exception e) {

      }
    }
  }

  /**
   * Gets the geometry type. Can be polygon, polyline, point or multi-point
   * 
   * @return the geometry type.
   */
  public Geometry.Type getGeometryType() {
    return layerServiceInfo == null ? null : layerServiceInfo.getGeometryType();
  }

  Envelope getDataEnvelope() {
    Envelope result;
    Polygon extent = getExtent();
    if (extent == null || extent.isEmpty()) {
      result = null;
    } else {
      result = new Envelope();
      extent.queryEnvelope(result);
    }
    return result;
  }

  @Override
  protected void finalize() throws Throwable {
    clear();
    super.finalize();
  }

  /**
   * Returns the LayerServiceCapabilities for feature layer.
   * 
   * @return layerServiceCapabilities
   */
  public LayerServiceCapabilities getCapabilities() {
    return layerServiceInfo == null ? null : layerServiceInfo.getCapabilities();
  }

  /*
   * (non-Javadoc)
   * @see com.esri.android.map.popup.PopupLayer#getPopupInfo()
   */
  public ArcGISPopupInfo getPopupInfo() {
    return getPopupInfo(0);
  };

  /*
   * (non-Javadoc)
   * @see com.esri.android.map.GraphicsLayer#getPopupInfo(int)
   */
  @Override
  public ArcGISPopupInfo getPopupInfo(int graphicUID) {
    ArcGISPopupInfo popupInfo = super.getPopupInfo(graphicUID);
    if (popupInfo != null && popupInfo.layerServiceInfo == null) {
      popupInfo.layerServiceInfo = this.layerServiceInfo;
    }
    return popupInfo;
  };

  /*
   * (non-Javadoc)
   * @see com.esri.android.map.GraphicsLayer#setPopupInfos(java.util.Map)
   */
  @Override
  public void setPopupInfos(Map<Integer, ArcGISPopupInfo> popupInfos) {
    if (isFeatureCollection) {
      for (Map.Entry<Integer, ArcGISPopupInfo> entry : popupInfos.entrySet()) {
        ArcGISPopupInfo popupInfo = entry.getValue();
        // Only web map feature collection popups are linked to this layer's service info.
        if (popupInfo != null && popupInfo.isWebMapFeatureCollection()) {
          popupInfo.layerServiceInfo = this.layerServiceInfo;
        }
      }
    }
    super.setPopupInfos(popupInfos);
  }

  final boolean isViewReady() {
    return getWidth() > 0 && getHeight() > 0 && nativeHandle != 0;
  }

  @Override
  public void recycle() {
    createStatusHandler();
    if (expirationTimer != null) {
      expirationTimer.cancel();
    }
    super.recycle();
  }

  @Override
  protected void updateSpatialReferenceStatus(int res) {
    super.updateSpatialReferenceStatus(res);
    checkInitialized();
  }
  
  protected void initialUpdate() {
    updateIfNeeded();
  }
  
  /**
   * initState2 needs two calls to reach 2: super.initLayer completing, and the spatial reference
   * status update. Whichever call comes second runs the first update, and synchronized keeps that
   * from running twice.
   */
  synchronized void checkInitialized() {
    if (initState2.compareAndSet(1, 2)) {
      initialUpdate();
    } else if (initState2.compareAndSet(0, 1)) {
      // still initializing
    }
  }

  int addSelectedGraphic(Graphic g) {
    int gid = -1;
    if (nativeHandle != 0 && g != null) {
      Geometry geometry = g.getGeometry();
      gid = nativeAddSelectedGraphic(nativeHandle, geometry == null ? null :
        GeometryEngine.geometryToEsriShape(geometry), EsriJsonUtils.writeTypedMap(g.getAttributes()));
    }
    return gid;
  }

  @Override
  public void setGraphicVisible(int id, boolean visible) {
    super.setGraphicVisible(id, visible);
    // track hidden features by object id
    Integer oid1 = getObjectID(id, getObjectIdField());
    if (oid1 != null && oid1 >= 0) {
      if (!visible) {
        if (!hiddenObjectIds.contains(oid1)) {
          hiddenObjectIds.add(oid1);
        }
      } else if (hiddenObjectIds.contains(oid1)) {
        hiddenObjectIds.remove(oid1);
      }
    }
  }

  private QueryParams buildRequest(Query query) {
    QueryParams params = new QueryParams();
    params.setWhere(query.getWhere());
    params.setText(query.getText());
    params.setGeometry(query.getGeometry());
    params.setSpatialRelationship(query.getSpatialRelationship());
    params.setInSpatialReference(query.getInSpatialReference());
    params.setOutSpatialReference(query.getOutSpatialReference());
    params.setReturnGeometry(query.isReturnGeometry());
    params.setOutFields(query.getOutFields());
    params.setObjectIds(query.getObjectIdsInLong());
    params.setReturnIdsOnly(query.isReturnIdsOnly());
    params.setMaxAllowableOffset(query.getMaxAllowableOffset());
    if (isTimeAware()) {
      params.setTimeExtent(query.getTimeExtent());
    }
    return params;
  }

  class FeatureSetCallback implements CallbackListener {
    boolean enabled = true;
    final CallbackListener<FeatureSet> callback;
    final Envelope envelope;
    final SELECTION_METHOD selectionMethod;
    final AtomicBoolean doneFlag;
    final boolean graphicsOnly;
    final boolean fieldsOnly;
    final boolean skipApply;

    // listener for a selection
    FeatureSetCallback(CallbackListener<FeatureSet> callback, SELECTION_METHOD selectionMethod,
        AtomicBoolean doneFlag, boolean fieldsOnly, boolean skipApply) {
      this.callback = callback;
      this.envelope = null;
      this.selectionMethod = selectionMethod;
      this.doneFlag = doneFlag;
      this.graphicsOnly = false;
      this.fieldsOnly = fieldsOnly;
      this.skipApply = skipApply;
    }

    // listener for updater and feature queries
    FeatureSetCallback(CallbackListener<FeatureSet> callback, Envelope envelope,
        boolean graphicsOnly, AtomicBoolean doneFlag, boolean fieldsOnly, boolean skipApply) {
      this.callback = callback;
      this.envelope = envelope;
      this.selectionMethod = null;
      this.doneFlag = doneFlag;
      this.graphicsOnly = graphicsOnly;
      this.fieldsOnly = fieldsOnly;
      this.skipApply = skipApply;
    }

    @Override
    public void onCallback(Object objects) {
      handleResult((FeatureSet) objects);
    }

    @Override
    public void onError(Throwable e) {
      Log.e("ArcGIS", 
           "ArcGISFeatureLayer.FeatureSetCallback.onError", e);
      if (callback != null) {
        callback.onError(e);
      } else {
        Log.e("ArcGIS", "FeatureSetCallback.onError", e);
      }
    }

    public void handleResult(FeatureSet set) {
      // An interrupted, cancelled thread skips applying the result, yet the callback is still
      // called.
      if (!Thread.currentThread().isInterrupted()) {
        try {
          lastQueryExceededLimit = set != null && set.isExceededTransferLimit();
          if (!skipApply) {
            if (selectionMethod != null) {
              applySelection(set, selectionMethod);
            } else if (fieldsOnly) {
              updateLocalGraphics(set != null ? set.getGraphics() : null);
            } else if (graphicsOnly) {
              addLocalGraphics(set != null ? set.getGraphics() : null);
            } else {
              applyFeatureSet(set);
            }
          }
          if (doneFlag != null) {
            doneFlag.getAndSet(true);
          }
        } catch (Exception e) {
          onError(e);
        }
      }
      if (callback != null) {
        callback.onCallback(set);
      }
    }
  }

  class SnapshotUpdater implements Serializable {

    private static final long serialVersionUID = 1L;
    boolean dirty = true;
    /**
     * A feature collection starts as already refreshed, so local queries work at once.
     */
    AtomicBoolean refreshing = new AtomicBoolean(isFeatureCollection);

    /*
     * starts a full query when dirty; never reports the layer as up to date
     */
    public boolean needsRefresh() {
      if (dirty) {
        if (isFeatureCollection) {
          dirty = false;
        } else {
          refresh2(true);
        }
      }
      return false;
    }

    public void refresh2(boolean refresh) {
      if (isFeatureCollection) {
        return;
      }
      // refreshing is false while a download is in flight. The query's callback sets it true again
      // when the result has been applied.
      refreshing.getAndSet(false);
      if (!isViewReady()) {
        return;
      }
      createStatusHandler();
      dirty = false;

      // query all data

      Query atomicQuery = new Query();
      // The "1=1" clause selects every feature. buildQuery adds the definition expression in front
      // of it.
      atomicQuery.setWhere("1=1");

      queryRemote(buildQuery(atomicQuery), new FeatureSetCallback(null, null, false, refreshing,
          false, false), true);

    }
  }

  class OnDemandUpdater extends SnapshotUpdater {
    private static final long serialVersionUID = 1L;

    private Envelope lastEnvelope = null;// saved mapExtent

    OnDemandUpdater() {
      super();
    }

    @Override
    public boolean needsRefresh() {
      boolean ret = true;
      Envelope currentEnvelope = getDataEnvelope();
      if (isFeatureCollection) {
        dirty = false;
      } else if (dirty || lastEnvelope == null || !isCovered(lastEnvelope, currentEnvelope)
          || isZoomChanged(currentEnvelope)) {
        refresh2(true);
        ret = false;
      }
      return ret;
    }

    @Override
    public void refresh2(boolean refresh) {
      if (isFeatureCollection) {
        return;
      }
      Envelope currentEnvelope = getDataEnvelope();
      refreshing.getAndSet(false);
      createStatusHandler();

      // on demand, view is ready and currentEnvelope should not be null
      if (!isViewReady() || currentEnvelope == null || currentEnvelope.isEmpty()) {
        return;
      }

      // The view envelope is widened by bufferFactor around its center. For example, a view 100 by
      // 50 with a factor of 3 becomes 300 by 150. A factor of 1 or less leaves the view as it is.
      lastEnvelope = expandEnvelope(currentEnvelope);

      dirty = false;// reset dirty flag
      ArcGISFeatureLayer.this.lastEnvelope = lastEnvelope;

      queryVisibleArea(lastEnvelope, getSpatialReference());
    }

    private void queryVisibleArea(Envelope env, final SpatialReference sr) {
      if (env == null || env.isEmpty()) {
        return;
      }
      Query atomicQuery = new Query();
      atomicQuery.setGeometry(env);
      atomicQuery.setInSpatialReference(sr);

      atomicQuery = buildQuery(atomicQuery);

      queryRemote(atomicQuery, new FeatureSetCallback(null, env, false, refreshing, false, false),
          true);
    }

    private Envelope expandEnvelope(Envelope env) {
      if (env != null && !env.isEmpty() && bufferFactor > 1) {
        Point center = env.getCenter();
        double newWidth = env.getWidth() * bufferFactor;
        double newHeight = env.getHeight() * bufferFactor;
        env = new Envelope(center, newWidth, newHeight);
        env.normalize();
      }
      return env;
    }

    private boolean isCovered(Envelope orig, Envelope current) {
      boolean ret = true;
      Envelope mapFullExtent = getProjectedFullExtent();

      if (orig == null || orig.isEmpty() || current == null || current.isEmpty()) {
        return false;
      }

      boolean contained = orig.getXMin() <= current.getXMin()
          && orig.getXMax() >= current.getXMax()
          && orig.getYMin() <= current.getYMin()
          && orig.getYMax() >= current.getYMax();

      if (contained) {
        // origin contains current
        if (requeryIfExceededLimit && lastQueryExceededLimit) {
          ret = false;
        }
      } else if (mapFullExtent == null || mapFullExtent.isEmpty()
          || !orig.contains(mapFullExtent)) {
        if (lastQueryExceededLimit || mapFullExtent == null || mapFullExtent.isEmpty()) {
          ret = false;
        } else {

          // When the queried area runs past the full extent, only the other three sides need to
          // keep containing the view, since no data exists beyond that edge.
          if (orig.getXMin() < mapFullExtent.getXMin()) {
            // queried extent reaches past the west edge of the full extent
            if (current.getXMax() <= orig.getXMin() || current.getXMax() >= orig.getXMax()
                || current.getYMin() <= orig.getYMin() || current.getYMax() >= orig.getYMax()) {
              ret = false;
            }
          } else if (orig.getXMax() > mapFullExtent.getXMax()) {
            // queried extent reaches past the east edge of the full extent
            if (current.getXMin() >= orig.getXMax() || current.getXMin() <= orig.getXMin()
                || current.getYMin() <= orig.getYMin() || current.getYMax() >= orig.getYMax()) {
              ret = false;
            }
          } else if (orig.getYMin() < mapFullExtent.getYMin()) {
            // queried extent reaches past the south edge of the full extent
            if (current.getYMax() <= orig.getYMin() || current.getYMax() >= orig.getYMax()
                || current.getXMin() <= orig.getXMin() || current.getXMax() >= orig.getXMax()) {
              ret = false;
            }
          } else if (orig.getYMax() > mapFullExtent.getYMax()) {
            // queried extent reaches past the north edge of the full extent
            if (current.getYMin() >= orig.getYMax() || current.getYMin() <= orig.getYMin()
                || current.getXMin() <= orig.getXMin() || current.getXMax() >= orig.getXMax()) {
              ret = false;
            }
          } else {
            ret = false;
          }
        }
      }
      // else the queried extent contains the full extent
      return ret;
    }

    private boolean isZoomChanged(Envelope current) {
      Envelope queried = ArcGISFeatureLayer.this.lastEnvelope;
      return queried != null && !queried.isEmpty() 
          && current != null && !current.isEmpty()
          && (current.getWidth() < queried.getWidth()
              * constraintFactor || current.getHeight() < queried.getHeight()
              * constraintFactor);
    }
  }

  class SelectionUpdater extends SnapshotUpdater {

    private static final long serialVersionUID = 1L;

    public SelectionUpdater() {
      super();
      // Selection mode never downloads by itself. Features arrive only through selectFeatures.
      dirty = false;
    }

    @Override
    public boolean needsRefresh() {
      return true;
    }

    @Override
    public void refresh2(boolean forceSync) {
    }
  }

  native int[] nativeQueryFeaturesGID(long handle,
      int[] oids,
      byte[] shape,
      String featureIdFieldName);

  native int[] nativeQueryOIDs(long handle,
      int[] oids,
      byte[] shape,
      String featureIdFieldName);

  native int nativeAddSelectedGraphic(long handle, byte[] esriShape, String attributes);

  native String nativeGetSelectionSymbol(long handle);

  native void nativeSetSelectionSymbol(long handle, String json);

  public static class EditCapabilities {
    boolean allowCreate = true;
    boolean allowUpdate = true;
    boolean allowDelete = true;

    /**
     * @return the isCreate
     */
    public boolean isCreate() {
      return allowCreate;
    }

    /**
     * @return the isUpdate
     */
    public boolean isUpdate() {
      return allowUpdate;
    }

    /**
     * @return the isDelete
     */
    public boolean isDelete() {
      return allowDelete;
    }
  }

  /***
   * Options available to a Feature Layer when it is created. 
   * 
   *
   */
  public static class Options {
    /**
     * Mode used to determine how to fetch features from server.
     */
    public MODE mode = MODE.SNAPSHOT;
    /**
     * Threshold for when the client will request a less detailed
     * geometry from the server. The broader the maximum allowable offset, the
     * less detailed the geometries will be.
     * 
     * <p>
     * The geometry units must be in the same spatial reference as the map.
     * </p>
     * 
     * <p>
     * Setting this value will enable geometry generalization on the server side.
     * Leaving this value to 0 will disable geometry generalization.
     * </p>
     */
    public double maxAllowableOffset = 0;
    /**
     * The fields to request for this feature layer.
     */
    public String[] outFields = null;
  }

  /**
   * Gets the edit fields info of the layer
   * @return The edit fields info
   */
  public EditFieldsInfo getEditFieldsInfo() {
    return editFieldsInfo;
  }

  /**
   * Gets the ownership based access control for features 
   * @return The ownership based access control for features 
   */
  public OwnershipBasedAccessControlForFeatures getOwnershipBasedAccessControlForFeatures() {
    return ownershipAccessControl;
  }

  @Override
  public boolean isTimeAware() {
    return isInitialized() && layerServiceInfo.getTimeInfo() != null;
  }

  @Override 
  public TimeExtent getTimeExtent() {
    return isTimeAware() ? layerServiceInfo.getTimeInfo().getTimeExtent() : null;
  }

  @Override
  public TimeExtent getTimeInterval() {
    return timeInterval;
  }

  @Override
  public void setTimeInterval(TimeExtent timeInterval) {
    this.timeInterval = timeInterval;
    if (isInitialized() && !updater.dirty) {
      if (timeInterval != null) {
        updater.dirty = true;
      }
    }
    refresh();
  }

  @Override
  public TimeInfo getTimeInfo() {
    return isTimeAware() ? layerServiceInfo.getTimeInfo() : null;
  }

  public double getConstraintFactor() {
    return constraintFactor;
  }

  public void setConstraintFactor(double constraintFactor) {
    // Values above 1 are capped at 1, and NaN also becomes 1. Values of 1 or less, including
    // negatives, are kept as given.
    this.constraintFactor = !(constraintFactor <= 1) ? 1 : constraintFactor;
  }

  public boolean isLastQueryExceededTransferLimit() {
    return lastQueryExceededLimit;
  }

  public void setRequeryIfExceededTransferLimit(boolean requery) {
    String version = layerServiceInfo == null ? null : layerServiceInfo.getVersion();
    // Only ONDEMAND layers whose version does not start with "10.0" accept this. Otherwise the
    // request is only logged.
    if (version == null || version.startsWith(VERSION_10) || options == null || options.mode != MODE.ONDEMAND) {
      Log.i("ArcGIS", "Exceeded transfer limit is not supported. Please ensure you are using at least ArcGIS 10.1 or later, and that you are in ONDEMAND mode.");
    } else {
      this.requeryIfExceededLimit = requery;
    }  
  }

  public boolean isRequeryIfExceededTransferLimit() {
    return this.requeryIfExceededLimit;
  }

  @Override
  public void setSelectedGraphics(int[] ids, boolean selected) {
    super.setSelectedGraphics(ids, selected);
    if (ids != null) {
      for (int id : ids) {
        Integer oid = getObjectID(id, getObjectIdField());
        if (oid != null && oid >= 0) {
          if (selected) {
            if (!selectedObjectIds.contains(oid))
              selectedObjectIds.add(oid);
          } else if (selectedObjectIds.contains(oid)) {
            selectedObjectIds.remove(oid);
          }
        }
      }
    }
  }

  @Override
  public void clearSelection() {
    super.clearSelection();
    selectedObjectIds.clear();
  }

  @Override
  public void removeAll() {
    super.removeAll();
    selectedObjectIds.clear();
    persistedObjectIds.clear();
    hiddenObjectIds.clear();
  }

  @Override
  public void removeGraphic(int id) {
    // Persisted and hidden state go away with the graphic. The object id must be read before the
    // super call removes it.
    Integer oid = getObjectID(id, getObjectIdField());
    if (oid != null && oid >= 0) {
      persistedObjectIds.remove(oid);
      hiddenObjectIds.remove(oid);
    }
    super.removeGraphic(id);
  }

  @Override
  public final String getQueryUrl(int subLayerId) {
    String queryUrl = super.getQueryUrl(subLayerId);
    // A layer whose URL ends in the sublayer id acts as its own query endpoint, but only when the
    // service supports query.
    if (queryUrl == null && getUrl() != null && getUrl().endsWith(Integer.toString(subLayerId))
        && getCapabilities() != null && getCapabilities().isQuerySupported()) {
      return getUrl();
    }
    return queryUrl;
  }
  
  public void setPersistedGraphics(int[] ids, boolean persistent) {
    if (ids != null) {
      for (int id : ids) {
        Integer oid = getObjectID(id, getObjectIdField());
        if (oid != null && oid >= 0) {
          if (persistent) {
            if (!persistedObjectIds.contains(oid)) {
              persistedObjectIds.add(oid);
            }
          } else if (persistedObjectIds.contains(oid)) {
            persistedObjectIds.remove(oid);
          }
        }
      }
    }
  }

  public void clearPersistedGraphics() {
    persistedObjectIds.clear();
  }

  private final static void syncRendererFields(Renderer renderer, Field[] fieldInfos) {
    if (renderer != null && fieldInfos != null) {
      if (renderer instanceof UniqueValueRenderer) {
        UniqueValueRenderer uvr = (UniqueValueRenderer)renderer;
        for (Field f : fieldInfos) {
          if (f != null) {
            String name = f.getName();
            if (name.equalsIgnoreCase(uvr.getField1())) {
              uvr.setField1(name);
            } else if (name.equalsIgnoreCase(uvr.getField2())) {
              uvr.setField2(name);
            } else if (name.equalsIgnoreCase(uvr.getField3())) {
              uvr.setField3(name);
            }
          }
        }
      } else if (renderer instanceof ClassBreaksRenderer) {
        ClassBreaksRenderer cbr = (ClassBreaksRenderer)renderer;
        for (Field f : fieldInfos) {
          if (f != null) {
            String name = f.getName();
            if (name.equalsIgnoreCase(cbr.getField())) {
              cbr.setField(name);
            }
          }
        }
      }
    }
  }
}
