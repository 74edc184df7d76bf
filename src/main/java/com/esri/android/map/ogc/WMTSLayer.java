/*
 * Shows one layer of an OGC WMTS service as a tiled layer. A layer can be built from parsed layer
 * info, from layer info plus a tile URL template, or from a service URL whose capabilities are
 * fetched later. initLayer runs on the service executor and fills cached fields in a fixed order:
 * service info, layer info, tile matrix set, style, format, extent, spatial reference and tile
 * info. After that, getTile turns each level, column and row into a KVP or REST tile request.
 * Several getters resolve missing values on demand through the same resolve methods and keep the
 * result.
 */
package com.esri.android.map.ogc;

import android.util.Log;

import com.esri.android.map.TiledServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.LinearUnit;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.internal.tasks.ogc.common.CrsExtent;
import com.esri.core.internal.tasks.ogc.wmts.WmtsGetTileParameters;
import com.esri.core.internal.tasks.ogc.wmts.WmtsGetTileTask;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.ogc.ResourceUrlInfo;
import com.esri.core.ogc.wmts.WMTSLayerInfo;
import com.esri.core.ogc.wmts.WMTSServiceInfo;
import com.esri.core.ogc.wmts.WMTSServiceMode;
import com.esri.core.ogc.wmts.WMTSStyle;
import com.esri.core.ogc.wmts.WMTSTileMatrix;
import com.esri.core.ogc.wmts.WMTSTileMatrixLimits;
import com.esri.core.ogc.wmts.WMTSTileMatrixSet;
import com.esri.core.ogc.wmts.WMTSTileMatrixSetLink;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class WMTSLayer extends TiledServiceLayer
{
  private static final double INCHES_PER_METER = 39.37;
  private static final double DPI_SCALE = 90.71446714322002;
  /**
   * Used by computeUnitFactor to convert angular map units to meters.
   */
  private static final double METERS_PER_DEGREE = 111319.491;
  private WMTSLayerInfo layerInfo;
  private WMTSServiceInfo serviceInfo;
  private String templateUrl;
  private String layerId;
  /**
   * REST unless changed; it also selects the mode used when fetching capabilities in
   * resolveServiceInfo.
   */
  private WMTSServiceMode serviceMode = WMTSServiceMode.REST;
  private String style;
  private String format;
  /**
   * When non-null, the tile matrix set is chosen by matching this CRS instead of by
   * tileMatrixSetId.
   */
  private SpatialReference spatialReference;
  private String tileMatrixSetId;
  /**
   * Computed once by computeExtent and reused afterwards.
   */
  private Envelope extent;
  private WMTSTileMatrixSetLink tileMatrixSetLink;
  private WMTSTileMatrixSet tileMatrixSet;
  /**
   * True only for the template constructor; passed to REST requests in getTile.
   */
  private boolean useTemplate;

  /**
   * Accepts a null spatial reference, in which case the tile matrix set comes from tileMatrixSetId
   * or the first link. The URL is taken from the layer info's service info.
   */
  public WMTSLayer(WMTSLayerInfo paramLayerInfo, SpatialReference paramSpatialReference)
  {
    super(false);
    if (paramLayerInfo == null)
      throw new IllegalArgumentException("Parameter layerInfo must not be null");
    this.layerInfo = paramLayerInfo;
    this.spatialReference = paramSpatialReference;
    setUrl(paramLayerInfo.getServiceInfo().getServiceUrl());
  }

  /**
   * Sets no URL here; tiles are built from the template. Both layer info and spatial reference
   * must be non-null.
   */
  public WMTSLayer(WMTSLayerInfo paramLayerInfo, SpatialReference paramSpatialReference, String paramString)
  {
    super(true);
    if (paramLayerInfo == null)
      throw new IllegalArgumentException("Parameter layerInfo must not be null");
    if (paramSpatialReference == null)
      throw new IllegalArgumentException("Parameter spatialReference must not be null");
    this.layerInfo = paramLayerInfo;
    this.spatialReference = paramSpatialReference;
    this.templateUrl = paramString;
    this.useTemplate = true;
  }

  /**
   * With the flag false nothing is fetched, and layerInitialise must be called later to start
   * initialisation.
   */
  public WMTSLayer(String paramString, UserCredentials paramUserCredentials, boolean paramBoolean)
  {
    super(paramString);
    this.credentials = paramUserCredentials;
    if (paramBoolean)
      layerInitialise();
  }

  public WMTSLayer(String paramString)
  {
    this(paramString, null, true);
  }

  public WMTSLayer(String paramString, UserCredentials paramUserCredentials)
  {
    this(paramString, paramUserCredentials, true);
  }

  /**
   * Initialisation is asynchronous; if the executor rejects the task, the status is set to code
   * -1000 and the layer stays uninitialised.
   */
  public void layerInitialise()
  {
    try
    {
      getServiceExecutor().submit(new Runnable()
      {
        @Override
        public void run()
        {
          WMTSLayer.this.initLayer();
        }
      });
      return;
    }
    catch (RejectedExecutionException localRejectedExecutionException)
    {
      changeStatus(OnStatusChangedListener.STATUS.fromInt(-1000));
    }
  }

  public WMTSServiceInfo getWmtsServiceInfo()
  {
    return this.serviceInfo;
  }

  /**
   * Falls back to the resolved layer's title and stores it with setName. Resolution errors are
   * swallowed, so the result can still be null or empty.
   */
  @Override
  public String getName()
  {
    String str = super.getName();
    if (StringUtil.isNullOrEmpty(str))
      try
      {
        WMTSLayerInfo localWMTSLayerInfo = resolveLayerInfo();
        if (localWMTSLayerInfo != null)
        {
          str = localWMTSLayerInfo.getTitle();
          setName(str);
        }
      }
      catch (Exception localException)
      {
      }
    return str;
  }

  /**
   * Falls back to the service title each time without storing it, and only once service info is
   * known.
   */
  @Override
  public String getTitle()
  {
    String str = super.getTitle();
    if ((StringUtil.isNullOrEmpty(str)) && (this.serviceInfo != null))
      return this.serviceInfo.getTitle();
    return str;
  }

  /**
   * Uses the resolved layer info's identifier when no id is set and caches it; any resolution
   * error leaves the id as it was.
   */
  public String getLayerId()
  {
    if ((this.layerId == null) || (this.layerId.isEmpty()))
      try
      {
        WMTSLayerInfo localWMTSLayerInfo = resolveLayerInfo();
        if (localWMTSLayerInfo != null)
          this.layerId = localWMTSLayerInfo.getIdentifier();
      }
      catch (Exception localException)
      {
      }
    return this.layerId;
  }

  public void setLayerId(String paramString)
  {
    this.layerId = paramString;
  }

  public String getStyle()
  {
    return this.style;
  }

  public void setStyle(String paramString)
  {
    this.style = paramString;
  }

  public String getFormat()
  {
    return this.format;
  }

  public void setFormat(String paramString)
  {
    this.format = paramString;
  }

  public WMTSServiceMode getServiceMode()
  {
    return this.serviceMode;
  }

  public void setServiceMode(WMTSServiceMode paramWMTSServiceMode)
  {
    this.serviceMode = paramWMTSServiceMode;
  }

  /**
   * Clears the cached set and link so the next resolution picks the set by this id; the id is
   * consulted only when no spatial reference was given.
   */
  public void setTileMatrixSet(String paramString)
  {
    this.tileMatrixSet = null;
    this.tileMatrixSetLink = null;
    this.tileMatrixSetId = paramString;
  }

  /**
   * level indexes the tile matrix set's list directly, so it must be below the number of matrices.
   * Tiles outside the matrix limits return null without a request.
   */
  @Override
  protected byte[] getTile(int level, int col, int row) throws Exception {
	  byte[] arrayOfByte = null;
	  WMTSTileMatrix localWMTSTileMatrix = this.tileMatrixSet.getTileMatrices().get(level);
	  String localObject = localWMTSTileMatrix.getIdentifier();

	  if (isTileInRange(localObject, col, row)) {
		  WmtsGetTileParameters localRequestParams;
		  switch (this.serviceMode) {
		  case KVP:
			  // KVP requests name the layer and format explicitly.
			  localRequestParams = new WmtsGetTileParameters(this.layerInfo.getIdentifier(), this.style, this.format, this.tileMatrixSet.getIdentifier(), localObject, row, col);
			  break;
		  case REST:
			  // REST requests take the URL template in place of the layer id and format.
			  localRequestParams = new WmtsGetTileParameters(this.templateUrl, this.style, this.tileMatrixSet.getIdentifier(), localObject, row, col);
			  localRequestParams.setUseTemplate(this.useTemplate);
			  break;
		  default:
			  localRequestParams = null;
			  break;
		  }

		  // The request goes to the layer URL with the layer's credentials.
		  WmtsGetTileTask localWMTSGetTileRequest = new WmtsGetTileTask(localRequestParams, getUrl(), getCredentials());
		  if (localWMTSGetTileRequest != null)
			  arrayOfByte = localWMTSGetTileRequest.execute();
	  }
	  return arrayOfByte;
  }

  /**
   * j is the column and i the row. Bounds are inclusive: with columns 2..5, column 5 is fetched
   * and column 6 is not. A matrix without limits accepts every tile.
   */
  private boolean isTileInRange(String tileMatrixId, int j, int i)
  {
    WMTSTileMatrixLimits localWMTSTileMatrixLimits = this.tileMatrixSetLink.getTileMatrixLimitsById(tileMatrixId);
    if ((localWMTSTileMatrixLimits == null) || ((j >= localWMTSTileMatrixLimits.getMinTileCol()) && (j <= localWMTSTileMatrixLimits.getMaxTileCol()) && (i >= localWMTSTileMatrixLimits.getMinTileRow()) && (i <= localWMTSTileMatrixLimits.getMaxTileRow())))
      return true;
    return false;
  }

  /**
   * Order matters. Service info must be resolved before layer info, because a missing layer info
   * is looked up in it. The tile matrix set needs both. The default spatial reference must be set
   * before configureTileInfo, which computes resolutions from it.
   */
  @Override
  protected void initLayer()
  {
    // A zero ID means the native layer could not be created, so initialisation stops with status
    // -1000.
    if (getID() == 0L)
      this.nativeHandle = create();
    if (getID() == 0L)
    {
      changeStatus(OnStatusChangedListener.STATUS.fromInt(-1000));
      Log.e("ArcGIS","url =" +this.getUrl());
      return ;
    }
    try
    {
      resolveServiceInfo();
      WMTSLayerInfo localObject1 = resolveLayerInfo();
      WMTSTileMatrixSet localWMTSTileMatrixSet = resolveTileMatrixSet();
      applyStyle(localObject1);
      applyFormat(localObject1);
      SpatialReference localSpatialReference = localWMTSTileMatrixSet.getSupportedCRS();
      Envelope localEnvelope = computeExtent(localObject1, localWMTSTileMatrixSet, localSpatialReference);
      setInitialExtent(localEnvelope);
      setFullExtent(localEnvelope);
      setDefaultSpatialReference(localSpatialReference);
      configureTileInfo();
      super.initLayer();
      return;
    }
    catch (Exception localException)
    {
      Log.e("ArcGIS","url =" +this.getUrl(),localException);
      // Security failures report the exception's own code as status; every other failure reports
      // -1000.
      if ((localException instanceof EsriSecurityException))
      {
        changeStatus(OnStatusChangedListener.STATUS.fromInt(((EsriSecurityException)localException).getCode()));
        return;
      }
      changeStatus(OnStatusChangedListener.STATUS.fromInt(-1000));
    }
  }

  /**
   * Without a requested format, the first advertised one is used; an unadvertised request aborts
   * initialisation. A tile resource URL for the chosen format replaces any template given to the
   * constructor.
   */
  private void applyFormat(WMTSLayerInfo paramWMTSLayerInfo)
  {
    if (StringUtil.isNullOrEmpty(this.format))
    {
      this.format = paramWMTSLayerInfo.getFormats().get(0);
    }
    else if (!paramWMTSLayerInfo.getFormats().contains(this.format))
    {
      throw new IllegalStateException("Requested format " + this.format + " is unsupported");
    }
    ResourceUrlInfo localResourceUrlInfo = this.layerInfo.getResourceUrlByTypeAndFormat("tile", this.format);
    if (localResourceUrlInfo != null)
      this.templateUrl = localResourceUrlInfo.getTemplate();
  }

  /**
   * Without a requested style, the default style's id is used, or none if the layer has no
   * default; an unknown requested style aborts initialisation.
   */
  private void applyStyle(WMTSLayerInfo paramWMTSLayerInfo)
  {
    if (StringUtil.isNullOrEmpty(this.style))
    {
      WMTSStyle localWMTSStyle = paramWMTSLayerInfo.getDefaultStyle();
      if (localWMTSStyle != null)
        this.style = localWMTSStyle.getIdentifier();
    }
    else if (!paramWMTSLayerInfo.getStyleIds().contains(this.style))
    {
      throw new IllegalStateException("Requested style " + this.style + " is invalid");
    }
  }

  /**
   * Priority: the cached extent, then the layer's extent for the matrix set's CRS id, then the
   * set's own extent, and finally one derived from the first tile matrix.
   */
  private Envelope computeExtent(WMTSLayerInfo paramWMTSLayerInfo, WMTSTileMatrixSet paramWMTSTileMatrixSet, SpatialReference paramSpatialReference)
  {
    if (this.extent == null)
    {
      this.extent = new Envelope();
      CrsExtent localExtentInfo = paramWMTSLayerInfo.getExtentByWkid(paramWMTSTileMatrixSet.getSupportedCRS().getID());
      if (localExtentInfo != null)
        this.extent = localExtentInfo.getEnvelope();
      else
        this.extent = paramWMTSTileMatrixSet.getExtent();
      if ((this.extent == null) || (this.extent.isEmpty()))
      {
        // derive the extent from the first tile matrix
        WMTSTileMatrix localWMTSTileMatrix = paramWMTSTileMatrixSet.getTileMatrices().get(0);
        // Derived example: top-left (0, 1000), 256-pixel tiles, a matrix 2 tiles wide and 1 high,
        // and resolution 10 give xmax 0 + 256*2*10 = 5120 and ymin 1000 - 1*256*10 = -1560.
        double d1 = scaleToResolution(localWMTSTileMatrix.getScaleDenominator(), paramSpatialReference);
        Point localPoint = localWMTSTileMatrix.getTopLeftCorner();
        double x = localPoint.getX();
        double y = localPoint.getY();
        double d2 = x + localWMTSTileMatrix.getTileWidth() * localWMTSTileMatrix.getMatrixWidth() * d1;
        double d3 = y - localWMTSTileMatrix.getMatrixHeight() * localWMTSTileMatrix.getTileHeight() * d1;
        this.extent = new Envelope(x, d3, d2, y);
      }
    }
    return this.extent;
  }

  /**
   * When layer info is missing, it is looked up by layerId, or else the service's first layer is
   * used, and the result is kept. This throws if no service info is known yet, which happens when
   * it is called before initLayer on a URL-built layer.
   */
  private WMTSLayerInfo resolveLayerInfo()
  {
    if ((this.layerInfo == null) && (this.serviceInfo != null))
      if (this.layerId != null)
      {
        this.layerInfo = this.serviceInfo.getLayerInfo(this.layerId);
        if (this.layerInfo == null)
          throw new IllegalStateException("Requested layer " + this.layerId + " is invalid");
      }
      else
      {
        this.layerInfo = this.serviceInfo.getLayerInfos().get(0);
      }
    if (this.layerInfo == null)
      throw new IllegalStateException("Unable to get layer information");
    return this.layerInfo;
  }

  /**
   * Comes from the layer info when present; otherwise capabilities are fetched over the network
   * from the layer URL. The result is cached either way.
   */
  private WMTSServiceInfo resolveServiceInfo()
    throws Exception
  {
    if (this.serviceInfo == null)
      if (this.layerInfo != null)
        this.serviceInfo = this.layerInfo.getServiceInfo();
      else
        this.serviceInfo = WMTSServiceInfo.fetch(getUrl(), getCredentials(), this.serviceMode);
    return this.serviceInfo;
  }

  /**
   * The link is chosen by matching the spatial reference, by tileMatrixSetId, or as the layer's
   * first link, in that order of precedence. The chosen set is validated before the set and link
   * are cached together.
   */
  private WMTSTileMatrixSet resolveTileMatrixSet()
  {
    if (this.tileMatrixSet == null)
    {
      WMTSLayerInfo localWMTSLayerInfo = resolveLayerInfo();
      WMTSServiceInfo localWMTSServiceInfo = getWmtsServiceInfo();
      WMTSTileMatrixSetLink localWMTSTileMatrixSetLink;
      if (this.spatialReference != null)
      {
        // pick the first link whose tile matrix set supports the requested spatial reference
        localWMTSTileMatrixSetLink = null;
        Iterator localIterator = localWMTSLayerInfo.getTileMatrixSetLinks().iterator();
        while (localIterator.hasNext())
        {
          WMTSTileMatrixSetLink localCandidateLink = (WMTSTileMatrixSetLink)localIterator.next();
          WMTSTileMatrixSet localCandidateSet = localWMTSServiceInfo.getTileMatrixSet(localCandidateLink.getTileMatrixSetIdentifier());
          // Links whose set is unknown to the service are skipped; the first CRS match wins.
          if ((localCandidateSet != null) && (this.spatialReference.equals(localCandidateSet.getSupportedCRS())))
          {
            localWMTSTileMatrixSetLink = localCandidateLink;
            break;
          }
        }
        if (localWMTSTileMatrixSetLink == null)
          throw new IllegalStateException("Given spatial reference: " + this.spatialReference.getID() + ", is not supported");
      }
      else
      {
        if ((this.tileMatrixSetId != null) && (!this.tileMatrixSetId.isEmpty()))
          localWMTSTileMatrixSetLink = localWMTSLayerInfo.getTileMatrixSetLinkById(this.tileMatrixSetId);
        else
          localWMTSTileMatrixSetLink = localWMTSLayerInfo.getTileMatrixSetLinks().get(0);
      }
      if (localWMTSTileMatrixSetLink != null)
      {
        this.tileMatrixSet = localWMTSServiceInfo.getTileMatrixSet(localWMTSTileMatrixSetLink.getTileMatrixSetIdentifier());
        validateTileMatrices(this.tileMatrixSet);
        this.tileMatrixSetLink = localWMTSTileMatrixSetLink;
      }
    }
    return this.tileMatrixSet;
  }

  /**
   * Every matrix must share the first one's top-left corner and tile size, because
   * configureTileInfo builds a single TileInfo from the first matrix's origin and tile size. Sets
   * with zero or one matrix always pass.
   */
  private void validateTileMatrices(WMTSTileMatrixSet paramWMTSTileMatrixSet)
  {
    List localList = paramWMTSTileMatrixSet.getTileMatrices();
    int i = 0;
    if (localList == null)
      i = 0;
    else
      i = localList.size();
    if (i > 1)
    {
      Object localObject = (WMTSTileMatrix)localList.get(0);
      for (int j = 1; j < i; j++)
      {
        WMTSTileMatrix localWMTSTileMatrix = (WMTSTileMatrix)localList.get(j);
        if ((!((WMTSTileMatrix)localObject).getTopLeftCorner().equals(localWMTSTileMatrix.getTopLeftCorner())) || (((WMTSTileMatrix)localObject).getTileHeight() != localWMTSTileMatrix.getTileHeight()) || (((WMTSTileMatrix)localObject).getTileWidth() != localWMTSTileMatrix.getTileWidth()))
          throw new IllegalStateException("Unsupported WMTS tile matrix");
      }
    }
  }

  /**
   * Builds one scale and one resolution per tile matrix in list order, so level i in getTile is
   * matrix i. Resolutions use the default spatial reference already set by initLayer.
   */
  private void configureTileInfo()
  {
    WMTSTileMatrixSet localWMTSTileMatrixSet = resolveTileMatrixSet();
    if (localWMTSTileMatrixSet != null)
    {
      List localList = localWMTSTileMatrixSet.getTileMatrices();
      if (localList != null)
      {
        int i = localList.size();
        double[] arrayOfDouble1 = new double[i];
        double[] arrayOfDouble2 = new double[i];
        int j = 0;
        Iterator localIterator = localList.iterator();
        while (localIterator.hasNext())
        {
          WMTSTileMatrix localWMTSTileMatrix = (WMTSTileMatrix)localIterator.next();
          double d = localWMTSTileMatrix.getScaleDenominator();
          arrayOfDouble1[j] = d;
          arrayOfDouble2[j] = scaleToResolution(arrayOfDouble1[j], getDefaultSpatialReference());
          j++;
        }
        WMTSTileMatrix localObject1 = (WMTSTileMatrix)localList.get(0);
        Point localPoint = (localObject1).getTopLeftCorner();
        TiledServiceLayer.TileInfo localTileInfo = new TiledServiceLayer.TileInfo(localPoint, arrayOfDouble1, arrayOfDouble2, j, 90, localObject1.getTileWidth(), localObject1.getTileHeight());
        setTileInfo(localTileInfo);
      }
    }
  }

  // converts a scale denominator to map units per pixel
  private static double scaleToResolution(double scaleDenominator, SpatialReference paramSpatialReference)
  {
    double d = computeUnitFactor(paramSpatialReference, 1.0D, 90.71446714322002D);
    return scaleDenominator / d;
  }

  /**
   * Returns paramDouble1 times meters per map unit times 39.37 times paramDouble2. Angular units
   * are converted into the unit created from code 9102 and then scaled by METERS_PER_DEGREE;
   * linear units are converted to meters directly.
   */
  private static double computeUnitFactor(SpatialReference paramSpatialReference, double paramDouble1, double paramDouble2)
  {
    if (paramSpatialReference != null)
    {
      Unit localUnit1 = paramSpatialReference.getUnit();
      Unit.UnitType localUnitType = localUnit1.getUnitType();
      if ((localUnitType == Unit.UnitType.ANGULAR) || (localUnitType == Unit.UnitType.LINEAR))
      {
        double d1;
        if (localUnitType == Unit.UnitType.ANGULAR)
        {
          Unit localUnit2 = Unit.create(9102);
          d1 = Unit.convertUnits(1.0D, localUnit1, localUnit2) * METERS_PER_DEGREE;
        }
        else if (localUnitType == Unit.UnitType.LINEAR)
        {
          LinearUnit localLinearUnit = (LinearUnit)localUnit1;
          d1 = localLinearUnit.convertToMeters(1.0D);
        }
        else
        {
          d1 = 111319.491D;
        }
        return paramDouble1 * d1 * 39.37D * paramDouble2;
      }
    }
    // Reached for a null reference or a unit that is neither angular nor linear.
    return Double.NaN;
  }
}
