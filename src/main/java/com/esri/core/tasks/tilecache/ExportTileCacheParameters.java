package com.esri.core.tasks.tilecache;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.MultiPoint;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskInput;
import com.esri.core.internal.util.EsriJsonUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Request parameters for exporting a tile cache, either as a level range (min to max) or as an
 * explicit list of levels; the two forms are chosen by mUsingRange.
 */
public class ExportTileCacheParameters extends TaskInput {

  /**
   * Controls whether tiles should be optimized in size by changing their
   * compression ratios. Default is false.
   */
  private boolean mRecompressTileCache = false;

  /**
   * Determines the image quality of the output tiles when reoptimizing the tile
   * size and compression. A value of 0 results in the most amount of
   * compression; a value of 100 results in the least amount of compression.
   */
  private int mRecompressionQuality;

  /**
   * The geometry representing the area of interest.
   */
  private Geometry mAreaOfInterest;

  /**
   * The Spatial Reference of the output TilePackage.
   */
  private SpatialReference mAreaOfInterestSR;

  /**
   * Determines if the resulting tile cache is saved as a compacted tile cache
   * (true) or as an exploded tile cache (false).
   */
  private boolean mCreateAsTilePackage;
  /**
   * Min level detail for which we want to export tile cache
   */
  private double mMinRange = Double.NaN;

  /**
   * Max level detail for which we want to export tile cache
   */
  private double mMaxRange = Double.NaN;

  /**
   * Selects which level form generateLevels writes: true writes "min-max" from the range fields,
   * false writes the comma list from mLevels.
   */
  private boolean mUsingRange = false;

  public enum ExportBy {
    ID("levelId");

    private String _value;

    private ExportBy(String o) {
      _value = o;
    }

    public String getValue() {
      return _value;
    }

    /**
     * Returns null for any string other than "levelId", so a parsed exportBy with an unknown value
     * leaves mExportBy null.
     */
    public static ExportBy fromString(String str) {
      if (ID.getValue().equals(str)) {
        return ExportBy.ID;
      } else {
        return null;
      }
    }

    public String toString() {
      return _value;
    }
  }

  /**
   * How the levels of the cache are interpreted when exporting.
   */
  private ExportBy mExportBy = ExportBy.ID;

  /**
   * Levels to export specified explicitly. Valid only if {@link #mUsingRange} is false 
   */
  private double[] mLevels;

  /**
   * If true an {@link Item} representing the exported tile cache will be created in
   * geo warehouse.
   */
  private boolean mCreateItem = false;

  private static final String EXPORT_BY_FIELD = "exportBy";
  private static final String LEVELS_FIELD = "levels";
  private static final String EXPORT_EXTENT_FIELD = "exportExtent";
  private static final String AREA_OF_INTEREST_FIELD = "areaOfInterest";
  private static final String RECOMPRESS_FIELD = "optimizeTilesForSize";
  private static final String RECOMPRESSION_QUALITY_FIELD = "compressionQuality";
  private static final String TILE_PACKAGE_FIELD = "tilePackage";
  private static final String CREATE_ITEM_FIELD = "createItem";

  private static final long serialVersionUID = 1L;

  /**
   * Used only by fromJson; all fields start at their declared defaults, so the level range stays
   * NaN until "levels" is parsed.
   */
  private ExportTileCacheParameters() {}

  /**
   * Allows clients to create an instance of
   * {@link ExportTileCacheParameters}.
   * 
   * @param createAsTileCache Specifies the desired format of the export tile
   *          cache. True specifies compact tile cache format. False specifies
   *          the exploded tile cache format. The compact tile
   *          cache format is stored in a single file with many tiles of the
   *          tile cache stored within that file. The exploded tile cache format
   *          stores tiles in directories within the file system.
   * @param minLevelOfDetail Specifies the minimum level for this tile package.
   * @param maxLevelOfDetail Specifies the maximum level for this tile package.
   * @param areaOfInterest The area of interest Geometry that limits the
   *          exported extent of the tile cache. Either an Envelope (
   *          {@link Envelope}) or Polygon ( {@link Polygon}).
   * @param inSpatialRef The spatial reference of the area of interest Geometry.
   *          Required if areaOfInterest is not null.
   */
  public ExportTileCacheParameters(boolean createAsTileCache, int minLevelOfDetail, int maxLevelOfDetail, Geometry areaOfInterest, SpatialReference inSpatialRef) {
    // Level ints are stored as doubles; exportBy is forced to ID because a range is always written
    // as whole levels.
    mCreateAsTilePackage = createAsTileCache;
    mMinRange = minLevelOfDetail;
    mMaxRange = maxLevelOfDetail;
    mUsingRange = true;
    mExportBy = ExportBy.ID;
    mAreaOfInterest = areaOfInterest;
    mAreaOfInterestSR = inSpatialRef;
  }

  /**
   * Allows clients to create an instance of
   * {@link ExportTileCacheParameters}.
   * 
   * @param createAsTileCache Specifies the desired format of the export tile
   *          cache. True specifies compact tile cache format. False specifies
   *          the exploded tile cache format. The compact tile
   *          cache format is stored in a single file with many tiles of the
   *          tile cache stored within that file. The exploded tile cache format
   *          stores tiles in directories within the file system.
   * @param levels Explicitly specifies levels to export. 
   * @param exportBy Specifies way to interpret the contents of a levels parameter.
   * @param areaOfInterest The area of interest Geometry that limits the
   *          exported extent of the tile cache. Either an Envelope (
   *          {@link Envelope}) or Polygon ( {@link Polygon}).
   * @param inSpatialRef The spatial reference of the area of interest Geometry.
   *          Required if areaOfInterest is not null.
   */
  public ExportTileCacheParameters(boolean createAsTileCache, double[] levels, ExportBy exportBy, Geometry areaOfInterest, SpatialReference inSpatialRef) {
    // mUsingRange stays false here, so generateLevels iterates mLevels; a null levels array would
    // throw when request params are built.
    mCreateAsTilePackage = createAsTileCache;
    mLevels = levels;
    mExportBy = exportBy;
    mAreaOfInterest = areaOfInterest;
    mAreaOfInterestSR = inSpatialRef;
  }
  
  /**
   * If true, should the exported tile cache recompress the tile images.
   * 
   * @return {@code true} if recompression should occur
   */
  public boolean getRecompressTileCache() {
    return mRecompressTileCache;
  }

  /**
   * If true, should the exported tile cache recompress the tile images.
   * 
   * @param recompress new value for the parameter
   */
  public void setRecompressTileCache(boolean recompress) {
    this.mRecompressTileCache = recompress;
  }

  /**
   * What is the recompression quality of output tile images.
   * 
   * @return The value of the recompression quality.
   */
  public int getRecompressionQuality() {
    return mRecompressionQuality;
  }

  /**
   * What is the recompression quality of output tile images.
   * 
   * @param quality The recompression quality value. Must be between 0 and 100
   *          inclusive.
   * @exception IllegalArgumentException On invalid quality value (values less
   *              than 0 and greater than 100).
   */
  public void setRecompressionQuality(int quality) {
    // Bounds are inclusive: 0 and 100 are accepted, -1 and 101 throw.
    if (quality < 0 || quality > 100)
      throw new IllegalArgumentException("Recompression quality must be in range 0-100");

    mRecompressionQuality = quality;
  }

  /**
   * Min LevelOfDetail for which to export tiles. Default value 0.
   * 
   * @return minLevelOfDetail
   */
  public int getMinLevelOfDetail() {
    // Returns Integer.MIN_VALUE-free 0 when the range is unset, since (int) of NaN is 0; a parsed
    // "2.3" reads back as 3.
    return (int) Math.ceil(mMinRange);
  }

  /**
   * Min LevelOfDetail for which to export tiles.
   * 
   * @param minLevelOfDetail New value for the min level of detail.
   */
  public void setMinLevelOfDetail(int minLevelOfDetail) {
    // Setting either bound switches to range mode, so any explicit levels already set are no
    // longer sent.
    mExportBy = ExportBy.ID;
    mUsingRange = true;
    mMinRange = minLevelOfDetail;
  }

  /**
   * Max LevelOfDetail for which to export tiles.
   * 
   * @return maxLevelOfDetail
   */
  public int getMaxLevelOfDetail() {
    // Same rounding as the minimum: ceil then truncate, and 0 while still NaN.
    return (int) Math.ceil(mMaxRange);
  }

  /**
   * Max LevelOfDetail for which to export tiles.
   * 
   * @param maxLevelOfDetail New value for the max level of detail.
   */
  public void setMaxLevelOfDetail(int maxLevelOfDetail) {
    mExportBy = ExportBy.ID;
    mUsingRange = true;
    mMaxRange = maxLevelOfDetail;
  }
  
  /**
   * Levels for which to export tiles.
   * @return mLevels Levels
   */
  public double[] getLevels() {
	  return mLevels;
  }
  
  /**
   * Levels for which to export tiles.
   * @param levels New value for the levels
   */
  public void setLevels(double[] levels) {
	  // Switches to list mode; the stored min and max are kept but ignored until a range setter is
	  // called again.
	  mUsingRange = false;
	  mLevels = levels;
  }

  /**
   * If true an {@link Item} representing the exported tile cache will be
   * created in geo warehouse.
   * 
   * @return {@code true} if an Item should be created.
   */
  public boolean isOutputToGeoWarehouse() {
    return mCreateItem;
  }

  /**
   * If true an {@link Item} representing the exported tile cache will be
   * created in geo warehouse.
   * 
   * @param createItem The value for the parameter.
   */
  public void setOutputToGeoWarehouse(boolean createItem) {
    mCreateItem = createItem;
  }

  @Override
  public Map<String, String> generateRequestParams() throws Exception {
    // create the parameter map
    Map<String, String> parameters = new HashMap<String, String>();

    // Booleans are sent as the strings "true" and "false" because the map holds only strings.
    parameters.put(TILE_PACKAGE_FIELD, mCreateAsTilePackage ? "true" : "false");
    parameters.put(LEVELS_FIELD, generateLevels());
    parameters.put(EXPORT_BY_FIELD, mExportBy.getValue());
    parameters.put(RECOMPRESS_FIELD, mRecompressTileCache ? "true" : "false");
    parameters.put(CREATE_ITEM_FIELD, mCreateItem ? "true" : "false");
    // Quality is sent only with recompression on; otherwise the server receives no
    // compressionQuality key.
    if (mRecompressTileCache) {
      parameters.put(RECOMPRESSION_QUALITY_FIELD, Integer.toString(mRecompressionQuality));
    }

    // An Envelope goes out as the export extent alone; any other geometry type, or null, sends
    // neither extent nor area of interest.
    if (mAreaOfInterest instanceof Envelope) {
      parameters.put(EXPORT_EXTENT_FIELD, GeometryEngine.geometryToJson(mAreaOfInterestSR, mAreaOfInterest));
    } else if (mAreaOfInterest instanceof Polygon) {
      // use the envelope bounding of the area of interest in the original
      // spatial reference
      Envelope env = new Envelope();
      // For a polygon the extent is its bounding envelope in the caller's spatial reference, while
      // the exact shape goes separately.
      mAreaOfInterest.queryEnvelope(env);
      parameters.put(EXPORT_EXTENT_FIELD, GeometryEngine.geometryToJson(mAreaOfInterestSR, env));

      // the area of interest polygon needs to be in WGS84
      SpatialReference wgs84 = SpatialReference.create(4326);
      // The polygon is projected to WGS84 (wkid 4326) and wrapped as a one-feature set, e.g. {
      // "features": [{"geometry":{...}}]}.
      String json = GeometryEngine.geometryToJson(wgs84, (Polygon) GeometryEngine.project(mAreaOfInterest, mAreaOfInterestSR, wgs84));
      // wrap the polygon as a feature set
      parameters.put(AREA_OF_INTEREST_FIELD, String.format("{ \"features\": [{\"geometry\":%s}]}", json));
    }

    return parameters;
  }

  @Override
  public boolean validate() {
    // Passes when no area of interest is set; otherwise only area geometries pass.
    return mAreaOfInterest == null || Geometry.isArea(mAreaOfInterest.getType().value());
  }

  /**
   * Creates a new ExportTileCacheParameters instance from a json parser.
   * 
   * @param jp
   * @return {@link ExportTileCacheParameters} or null if none defined.
   * @throws Exception
   */
  public static ExportTileCacheParameters fromJson(JsonParser jp) throws Exception {
    ExportTileCacheParameters params = null;
    // Returns null, not an empty instance, when the parser is not at the start of an object.
    if (!EsriJsonUtils.atStartObject(jp)) {
      return params;
    }

    params = new ExportTileCacheParameters();
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String name = jp.getCurrentName();
      // Every field value is read after this step; unknown nested objects or arrays are skipped
      // whole so the loop stays on field names.
      jp.nextToken(); // move to the value
      if (name.equals(TILE_PACKAGE_FIELD)) {
        params.mCreateAsTilePackage = jp.getBooleanValue();
      } else if (name.equals(LEVELS_FIELD)) {
        params.getLevelsFromJSON(jp.getText());
      } else if (name.equals(EXPORT_BY_FIELD)) {
        params.mExportBy = ExportBy.fromString(jp.getText());
      } else if (name.equals(AREA_OF_INTEREST_FIELD)) {
        // to parse geometry we will use geometry engine json parser
        MapGeometry mapGeom = GeometryEngine.jsonToGeometry(EsriJsonUtils.createParser(jp.getText()));
        if (mapGeom != null) {
          params.mAreaOfInterest = mapGeom.getGeometry();
          params.mAreaOfInterestSR = mapGeom.getSpatialReference();
        }

      } else if (name.equals(RECOMPRESS_FIELD)) {
        params.mRecompressTileCache = jp.getBooleanValue();
      } else if (name.equals(RECOMPRESSION_QUALITY_FIELD)) {
        params.mRecompressionQuality = jp.getIntValue();
      } else if (name.equals(CREATE_ITEM_FIELD)) {
        params.mCreateItem= jp.getBooleanValue();
      } else {
        // skip unknown or ignored values
        jp.skipChildren();
      }
    }

    return params;
  }

  /**
   * Converts this ExportTileCacheParameters instance to a JSON string.
   * 
   * @throws IOException
   */
  public String toJson() throws IOException {
    StringWriter writer = new StringWriter();
    JsonGenerator jg = EsriJsonUtils.createGenerator(writer);

    jg.writeStartObject();

    jg.writeBooleanField(TILE_PACKAGE_FIELD, mCreateAsTilePackage);
    jg.writeStringField(LEVELS_FIELD, generateLevels());
    jg.writeStringField(EXPORT_BY_FIELD, mExportBy.getValue());

    // The area of interest is written as embedded JSON text, matching how fromJson reads it back.
    jg.writeStringField(AREA_OF_INTEREST_FIELD, GeometryEngine.geometryToJson(mAreaOfInterestSR, mAreaOfInterest));
    jg.writeBooleanField(RECOMPRESS_FIELD, mRecompressTileCache);
    // Quality is always written here, unlike generateRequestParams, which sends it only when
    // recompressing.
    jg.writeNumberField(RECOMPRESSION_QUALITY_FIELD, mRecompressionQuality);
    jg.writeBooleanField(CREATE_ITEM_FIELD, mCreateItem);

    jg.writeEndObject();

    jg.close();
    return writer.toString();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    
    // Built from the same fields equals compares, so equal instances hash alike; the spatial
    // reference contributes only its ID.
    int areaOfInterestHashCode = mAreaOfInterest == null ? 0 : 
       generateGeometryHashcode(mAreaOfInterest);
    result = prime * result + areaOfInterestHashCode;
    result = prime * result
        + ((mAreaOfInterestSR == null) ? 0 : mAreaOfInterestSR.getID());
    result = prime * result
        + (mCreateAsTilePackage ? 1231 : 1237);
    result = prime * result + ((mLevels == null) ? 0 : Arrays.hashCode(mLevels));
    result = prime * result + ((mExportBy == null) ? 0 : mExportBy.hashCode());
    result = prime * result
        + (mRecompressTileCache ? 1231 : 1237);
    result = prime * result + mRecompressionQuality;
    // Double.hashCode is used so the NaN default of an unset range hashes consistently.
    result = prime * result + Double.valueOf(mMinRange).hashCode();
    result = prime * result + Double.valueOf(mMaxRange).hashCode();
    result = prime * result + (mCreateItem ? 1231 : 1237);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    ExportTileCacheParameters other = (ExportTileCacheParameters) obj;
    if (mAreaOfInterest == null) {
      if (other.mAreaOfInterest != null)
        return false;
    } else if (!GeometryEngine.equals(mAreaOfInterest, other.mAreaOfInterest, mAreaOfInterestSR))
      return false;
    if (mAreaOfInterestSR == null) {
      if (other.mAreaOfInterestSR != null)
        return false;
    } else if (other.mAreaOfInterestSR == null || mAreaOfInterestSR.getID() != other.mAreaOfInterestSR.getID())
      return false;
    if (mCreateAsTilePackage != other.mCreateAsTilePackage)
      return false;
    if (mLevels == null) {
      if (other.mLevels != null)
        return false;
    } else if (!Arrays.equals(mLevels, other.mLevels))
      return false;
    if (mExportBy == null) {
      if (other.mExportBy != null)
        return false;
    } else if (!mExportBy.equals(other.mExportBy))
      return false;
    if (mRecompressTileCache != other.mRecompressTileCache)
      return false;
    if (mRecompressionQuality != other.mRecompressionQuality)
      return false;
    // Uses Double.compare, so two instances whose range is still NaN compare equal, as they hash
    // alike.
    if (Double.compare(mMinRange, other.mMinRange) != 0)
      return false;
    if (Double.compare(mMaxRange, other.mMaxRange) != 0)
      return false;
    if (mCreateItem != other.mCreateItem)
      return false;
    return true;
  }
  
  /**
   * Range mode gives e.g. min 2.0, max 5.0 -> "2-5"; list mode gives e.g. {1.0, 3.0, 7.0} ->
   * "1,3,7" with ID, since levels are cut to ints.
   */
  private String generateLevels() {
    String levels = "";
    if (mUsingRange) {
      levels = String.format("%d-%d", (int) Math.ceil(mMinRange), 
                                      (int) Math.ceil(mMaxRange));
    } else {
      StringBuilder sb = new StringBuilder();
      int idx = 0;
      for (double i : this.mLevels) {
        sb.append(idx++ > 0 ? "," : "").append(mExportBy == ExportBy.ID ? 
                                            Integer.valueOf((int)i).toString() :
                                            Double.valueOf(i).toString());
      }
      levels = sb.toString();
    }

    return levels;
  }

  private void getLevelsFromJSON(String levels) {
    // A "-" marks a range: "2-5" gives min 2, max 5; "1,3,7" gives three levels. A leading minus
    // sign would split into three parts and throw.
    if (levels.contains("-")) {
      String[] levelParts = levels.split("-");
      if (levelParts.length != 2) throw new IllegalArgumentException("Currently only support a single range for tile cache levels");
      // Parsed levels keep their decimals; getMin/MaxLevelOfDetail and generateLevels round them
      // up later.
      mUsingRange = true;
      mMinRange = Double.valueOf(levelParts[0]);
      mMaxRange = Double.valueOf(levelParts[1]);  
    } else {
      String[] levelParts = levels.split(",");
      mLevels = new double[levelParts.length];
      for (int i = 0; i < levelParts.length; i++) {
        mLevels[i] = Double.valueOf(levelParts[i]);
      }
    }
  }
  
  /**
   * Hashes the coordinates of the geometry's points in order; any other non-multi, non-envelope
   * type is cast to Point.
   */
  private int generateGeometryHashcode(Geometry geom) {
    int prime = 31;
    int result = 1;
    
    if (geom != null) {
      if (geom instanceof MultiPath) {
        MultiPath multiPath = (MultiPath)geom;
        for (int i = 0; i < multiPath.getPointCount(); i++) {
          Point curPoint = multiPath.getPoint(i);
          result = generatePointHashCode(prime, result, curPoint);
        }
      } else if (geom instanceof MultiPoint) {
        MultiPoint multiPoint = (MultiPoint)geom;
        for (int i = 0; i < multiPoint.getPointCount(); i++) {
          Point curPoint = multiPoint.getPoint(i);
          result = generatePointHashCode(prime, result, curPoint);
        }
      } else if (geom instanceof Envelope) {
        Envelope env = (Envelope)geom;
        result = generatePointHashCode(prime, result, env.getUpperLeft());
        result = generatePointHashCode(prime, result, env.getUpperRight());
        result = generatePointHashCode(prime, result, env.getLowerLeft());
        result = generatePointHashCode(prime, result, env.getLowerRight());
      } else {
        Point point = (Point)geom;
        result = generatePointHashCode(prime, result, point);
      }
    }
    
    return result;
  }

  private int generatePointHashCode(int prime, int result, Point curPoint) {
    // X and Y are added, not chained, so swapping a point's X and Y gives the same hash.
    result = prime * result + Double.valueOf(curPoint.getX()).hashCode() 
                            + Double.valueOf(curPoint.getY()).hashCode();
    return result;
  }

}
