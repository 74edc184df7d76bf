/*
 * Exposes one table of an open geopackage as a FeatureTable. Every read, write and query is
 * forwarded to a native method, keyed by the package handle and a table index that the constructor
 * resolves once. Writes turn features into a JSON document through toJson and toFeatureJson, while
 * geometry updates go separately as Esri shape bytes. Reads rebuild GeopackageFeature objects from
 * shape bytes and typed attribute JSON. getFeatures and queryFeatures return an IdFeatureResult
 * whose iterator loads each feature lazily through getFeature. Most methods return a neutral value
 * such as null, -1 or an empty list when the package handle is 0.
 */
package com.esri.core.geodatabase;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.internal.tasks.query.AggregateResults;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.internal.util.LocalGDBUtil;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;
import com.esri.core.table.FeatureTable;
import com.esri.core.table.TableException;
import com.esri.core.tasks.query.QueryParameters;

import java.io.StringWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.MappingJsonFactory;

public final class GeopackageFeatureTable extends FeatureTable {

  private static final String NOT_SUPPORTED_MESSAGE = "Not supported yet.";

  /**
   * Resolves a table name to the index that every other native call takes; the constructor treats
   * -1 as an unknown name.
   */
  native int nativeGetTableIndex(long hAccess, String name);

  /**
   * Index of this table inside the package, set once the constructor's checks pass; together with
   * the package it defines equals and hashCode.
   */
  private int tableIndex = -1;

  /**
   * Cached by getFields after the first native read that returns non-null JSON; while it stays
   * null, the next call asks the native side again.
   */
  private List<Field> fields = null;
  /**
   * Fixed to WGS84: getSpatialReference returns it, toJson writes geometry with it, and getFeature
   * projects from it when an output reference is given.
   */
  private final SpatialReference spatialReference = SpatialReference.create(SpatialReference.WKID_WGS84);
  private final Geopackage geopackage;
  private final String tableName;

  /**
   * Receives the features document that toJson builds with geometry included, and returns the new
   * object ids.
   */
  native long[] nativeAddFeature(long hAccess, int layerIndex, String json) throws TableException;

  /**
   * Takes the geometry as Esri shape bytes, separate from the attribute update that carries no
   * geometry.
   */
  native void nativeUpdateGeometry(long hAccess, int layerindex, long objectId,
      byte[] shapebuffer) throws TableException;

  native void nativeUpdateAttributes(long hAccess, int layerindex, long objectId,
      String json) throws TableException;

  native byte[] nativeGetGeometry(long hAccess, int layerindex, long objectid);

  native String nativeGetAttributes(long hAccess, int layerindex, long objectId);

  native void nativeDeleteRows(long hAccess, int layerindex, long[] objectids);

  native String nativeGetFields(long hAccess, int layerindex);

  native long nativeGetRowCount(long hAccess, int layerindex);

  /**
   * The iterator constructor passes the requested ids here and walks the returned array instead of
   * the ids it was given.
   */
  native long[] nativeCheckIDs(long hAccess, int layerindex, long[] objectids);

  native String nativeGetRowId(long hAccess, int layerindex);

  native String nativeGetSchema(long hAccess, int layerindex);

  native String nativeGetGeometryType(long hAccess, int layerindex);

  native int nativeGetSpatialReference(long hAccess, int layerindex);

  native String nativeGetGlobalId(long hAccess, int layerindex);

  native long nativeAddAttachment(long hAccess, int layerindex, long objectid,
      String filepath, String keywords, String contentType);

  native void nativeDeleteAttachment(long hAccess, int layerindex, long objectid,
      long aid);

  native byte[] nativeRetrieveAttachment(long hAccess, int layerindex, long objectid,
      long aid);

  native void nativeUpdateAttachment(long hAccess, int layerindex, long objectid,
      long aid, String filepath, String keywords, String contentType);

  native String nativeQueryAttachmentInfos(long hAccess, int layerindex, long objectid);

  native String nativeGetInsertedRows(long hAccess, int layerIndex, boolean includeGeometries,
      long nToDownload);

  native String nativeGetDeletedRows(long hAccess, int layerIndex, boolean includeGeometries,
      long nToDownload);

  native String nativeGetChangedRows(long hAccess, int layerIndex, boolean includeGeometries,
      long nToDownload);

  native boolean nativeIsTable(long hAccess, int layerindex);

  native boolean nativeAttachmentsEnabled(long hAccess, int layerindex);

  native long nativeGetUpdateCount(long hAccess, int layerindex);

  native long nativeGetAddCount(long hAccess, int layerindex);

  native long nativeGetDeleteCount(long hAccess, int layerindex);

  native double[] nativeGetExtent(long hAccess, int layerindex);

  /**
   * Package-private; a null package or a zero handle raises NullPointerException, and an
   * unresolvable name raises IllegalArgumentException, both before any field is assigned.
   */
  GeopackageFeatureTable(String name, Geopackage geopackage) {
    if (geopackage == null || geopackage.getHandle() == 0) {
      throw new NullPointerException("Input geopackage is not valid.");
    }

    int idx = nativeGetTableIndex(geopackage.getHandle(), name);
    if (idx == -1) {
      throw new IllegalArgumentException("Input table name is not valid.");
    }

    this.tableIndex = idx;
    this.tableName = name;
    this.geopackage = geopackage;

  }

  /**
   * Builds a feature bound to this table with no attributes or geometry; nothing is stored until
   * it is passed to addFeature.
   */
  public GeopackageFeature createNewFeature() throws TableException {
    return new GeopackageFeature(null, null, this);
  }

  public GeopackageFeature createNewFeature(Map<String, Object> values, Geometry geom) throws TableException {
    return new GeopackageFeature(values, geom, this);
  }

  protected int getTableIndex() {
    return tableIndex;
  }

  /**
   * Read from the package on each call rather than cached, so every 0 check below compares against
   * the package's current value.
   */
  protected long getHandle() {
    return geopackage.getHandle();
  }

  /**
   *
   * Add the given feature to the table. A new Objectid is returned if operation is performed.
   * 
   * @param feature
   *          feature to insert
   * @return Objectid of the inserted feature
   * @throws TableException
   */
  @Override
  public long addFeature(Feature feature) throws TableException {

    // Stays -1 when the handle is 0, when the feature is null, or when the native call returns
    // null.
    long id = -1L;

    if (getHandle() == 0L || feature == null) {
      return id;
    }

    Feature[] features = new Feature[] { feature };
    String json;
    try {
      // The single feature goes in a one-element array, so it uses the same document format as
      // addFeatures; serialization errors are rethrown unchecked.
      json = toJson(features, true, true);
    } catch (Exception e1) {
      throw new RuntimeException(e1);
    }

    long[] ids = nativeAddFeature(getHandle(), tableIndex, json);
    if (ids != null) {
      // Only one feature was sent, so only the first returned id is used.
      id = ids[0];
    }

    return id;

  }

  /**
   *
   * Add a collection of features to the table
   * 
   * @param features
   *          list of features to insert
   * @return array of Objectids of the inserted features
   * @throws TableException
   */
  @Override
  public long[] addFeatures(List<Feature> features) throws TableException {

    if (getHandle() == 0L) {
      return null;
    }

    String json;
    try {
      // toJson drops null entries, so the document can hold fewer features than the list; a null
      // list throws NullPointerException at toArray.
      json = toJson(features.toArray(new Feature[0]), true, true);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return nativeAddFeature(getHandle(), tableIndex, json);
  }

  @Override
  public void deleteFeature(long id) {

    if (getHandle() == 0L) {
      return;
    }

    // A single delete reuses the batch native call with a one-element id array.
    nativeDeleteRows(getHandle(), tableIndex, new long[] { id });

  }

  @Override
  public void deleteFeatures(long[] ids) {

    if (getHandle() == 0L) {
      return;
    }

    nativeDeleteRows(getHandle(), tableIndex, ids);

  }

  public void updateFeature(long id, Map<String, Object> values) throws TableException {
    // Wraps the attributes in a feature with no geometry, so the shared path below sends no
    // geometry update and writes attributes only.
    GeopackageFeature feat = new GeopackageFeature(values, null, this);
    updateFeature(id, feat);
  }

  public void updateFeature(long id, Geometry geometry) throws TableException {
    // Wraps the geometry in a feature without attribute values and hands it to the shared path,
    // which writes the geometry as shape bytes.
    GeopackageFeature feat = new GeopackageFeature(null, geometry, this);
    updateFeature(id, feat);
  }

  public void updateFeature(long id, Map<String, Object> values, Geometry geometry) throws TableException {
    GeopackageFeature feat = new GeopackageFeature(values, geometry, this);
    updateFeature(id, feat);
  }

  @Override
  public void updateFeature(long id, Feature feature) throws TableException {

    if (getHandle() == 0L) {
      return;
    }

    // Geometry is written first, and only when present; a feature without geometry sends no
    // geometry update at all.
    if (feature.getGeometry() != null) {
      nativeUpdateGeometry(getHandle(), tableIndex, id, GeometryEngine.geometryToEsriShape(feature
          .getGeometry()));
    }

    String json;
    try {
      // includeGeometry is false because the geometry was sent separately above; the attributes
      // still go inside a features document.
      json = toJson(new Feature[] { feature }, false, true);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    nativeUpdateAttributes(getHandle(), tableIndex, id, json);
  }

  @Override
  public void updateFeatures(long[] ids, List<Feature> features) throws TableException {

    if (getHandle() == 0L) {
      return;
    }

    // ids and features are paired by position and the loop runs over ids.length, so a features
    // list shorter than ids throws from get(i). Each pair goes through the same two native calls
    // as updateFeature.
    for (int i = 0; i != ids.length; ++i) {
      Feature feat = features
          .get(i);
      Geometry prj = feat.getGeometry();
      if (prj != null) {
        nativeUpdateGeometry(getHandle(), tableIndex, ids[i], GeometryEngine.geometryToEsriShape(prj));
      }

      String json;
      try {
        json = toJson(new Feature[] { features.get(i) }, false, true);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      nativeUpdateAttributes(getHandle(), tableIndex, ids[i], json);
    }
  }

  /**
   * Loads the feature in the table with the given Objectid. Returns <code>null</code> if feature is not found.
   *
   * @param objectId
   *          Objectid of the feature to retrieve
   * @return Feature with the given objectId
   * @throws TableException
   */
  @Override
  public Feature getFeature(long objectId) throws TableException {
    return getFeature(objectId, null);
  }

  /**
   * Loads the feature in the table with the given Objectid. Returns <code>null</code> if feature is not found.
   *
   * @param objectId
   *          Objectid of the feature to retrieve
   * @param outSR
   *          After geometry is obtained, the spatial reference in which geometry adjusted to.
   * @return Feature with the given objectId
   * @throws TableException
   */
  public Feature getFeature(long objectId, SpatialReference outSR) throws TableException {

    GeopackageFeature ret = null;

    if (getHandle() == 0L) {
      return ret;
    }

    // The native call returns Esri shape bytes, or null when there is no geometry; passing UNKNOWN
    // lets the shape bytes decide the type.
    byte[] esriGeometry = nativeGetGeometry(getHandle(), tableIndex, objectId);
    Geometry geom = null;
    if (esriGeometry != null) {
      geom = GeometryEngine.geometryFromEsriShape(esriGeometry, Geometry.Type.UNKNOWN);
      if (outSR != null) {
        // Projection starts from the table's WGS84 reference; without outSR the geometry stays in
        // WGS84.
        geom = GeometryEngine.project(geom, getSpatialReference(), outSR);
      }
    }

    String jsonAttribute = nativeGetAttributes(getHandle(), tableIndex, objectId);
    Map<String, Object> attrMap = EsriJsonUtils.readTypedMap(jsonAttribute);
    // The id counts as not found only when the attribute map is empty and there is no geometry,
    // and then null is returned.
    if (!attrMap.isEmpty() || geom != null) {
      ret = new GeopackageFeature(objectId, attrMap, geom, this);
    }

    return ret;

  }

  public boolean checkFeatureExists(long oid) {
    // Builds an id result for the one id, and hasNext is true only if nativeCheckIDs returns at
    // least one id for it. When the handle is 0, getFeatures returns null and this line throws
    // NullPointerException.
    boolean featureExists = getFeatures(new long[] { oid }).iterator().hasNext();
    return featureExists;
  }

  @Override
  public FeatureResult getFeatures(long[] ids) {
    if (getHandle() == 0L) {
      return null;
    }
    // No feature is loaded here; each is read through getFeature as the iterator advances, and
    // none is projected because the output reference is null.
    IdFeatureResult result = new IdFeatureResult(this, ids, null,
        getDisplayFieldName(), getObjectIdField(), getFields());
    return result;
  }

  @Override
  public String getCopyright() {
    return null;
  }

  public Geometry.Type getGeometryType() {
    if (getHandle() == 0L) {
      return Geometry.Type.UNKNOWN;
    }
    // The native side returns the geometry type as text, which EsriJsonUtils maps to a
    // Geometry.Type.
    return EsriJsonUtils.parseGeometryType(nativeGetGeometryType(getHandle(), tableIndex));
  }

  @Override
  public long getNumberOfFeatures() {
    if (getHandle() == 0L) {
      return -1L;
    }
    // -1 above marks an unavailable package, which keeps it apart from an empty table's count of
    // 0.
    return nativeGetRowCount(getHandle(), tableIndex);
  }

  public String getObjectIdField() {
    if (getHandle() == 0L) {
      return null;
    }
    return nativeGetRowId(getHandle(), tableIndex);
  }

  @Override
  public SpatialReference getSpatialReference() {
    return spatialReference;
  }

  @Override
  public boolean isEditable() {
    Geometry.Type geometryType = getGeometryType();
    // The table counts as editable only when its geometry type parses to a known type, so a zero
    // handle or an unrecognised type string makes it read-only.
    return geometryType != null && geometryType != Geometry.Type.UNKNOWN;
  }

  @Override
  public String getTableName() {
    return tableName;
  }

  /**
   * Builds a JSON array of feature objects, wrapped as {"features": [...]} when doc is true. Null
   * features and features whose text comes back null are skipped, and the written flag puts commas
   * only between entries actually appended. For example, features [A, null, B] give [A,B], and an
   * empty array gives [].
   */
  protected String toJson(Feature[] features, boolean includeGeometry, boolean doc) throws Exception {
    StringBuilder bld = new StringBuilder();
    if (doc) {
      bld.append("{ \"features\": ");
    }
    bld.append('[');
    boolean written = false;
    for (Feature f : features) {
      if (f != null) {
        String json;

        if (!written) {
          json = toFeatureJson(f, getSpatialReference(), includeGeometry);
          if (json != null) {
            bld.append(json);
            written = true;
          }
        } else {
          json = toFeatureJson(f, getSpatialReference(), includeGeometry);
          if (json != null) {
            bld.append(',');
            bld.append(json);
          }
        }
      }
    }
    bld.append(']');
    if (doc) {
      bld.append("}");
    }

    return bld.toString();
  }

  private static String toFeatureJson(Feature f, SpatialReference inSR, boolean includeGeometry)
      throws Exception {
    String json;
    StringWriter sw = new StringWriter();
    JsonGenerator g = new MappingJsonFactory().createJsonGenerator(sw);
    g.writeStartObject();
    // The attributes key is written only for a non-empty map; writeTypedMap already returns JSON
    // text, so it is inserted raw.
    if (!f.getAttributes().isEmpty()) {
      Map<String, Object> map = f.getAttributes();
      g.writeFieldName("attributes");
      g.writeRawValue(EsriJsonUtils.writeTypedMap(map));
    }
    // Geometry is written only when it is present and requested, serialized as JSON with inSR.
    if (f.getGeometry() != null) {
      if (includeGeometry) {
        g.writeFieldName("geometry");
        g.writeRawValue(GeometryEngine.geometryToJson(inSR, f.getGeometry()));
      }
    }
    g.writeEndObject();
    // Closing the generator flushes its output into the StringWriter before the buffer is read.
    g.close();

    json = sw.getBuffer().toString();
    return json;
  }

  @Override
  public Field getField(String name) {
    if (getHandle() == 0L) {
      return null;
    }
    // Names are matched without regard to case, and the first match in field-list order is
    // returned.
    for (Field field : getFields()) {
      if (field.getName().equalsIgnoreCase(name)) {
        return field;
      }
    }

    return null;
  }

  @Override
  public List<Field> getFields() {
    if (getHandle() == 0L) {
      return Collections.emptyList();
    }

    // The cached list is returned as is, so every caller shares one instance.
    if (fields != null) {
      return fields;
    }

    String json;
    try {
      if (null != (json = nativeGetFields(getHandle(), tableIndex))) {

        // Only a successful parse is cached; a null native result falls through and returns the
        // field, which is still null.
        fields = Field.fromJson(json);
        return fields;
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return fields;
  }

  @Override
  public boolean hasGeometry() {
    // Returns true for every table without asking the native side, unlike isEditable.
    return true;
  }

  public Geopackage getGeopackage() {
    return geopackage;
  }

  /**
   * The empty name is used as the display field by getFeatures.
   */
  String getDisplayFieldName() {
    return "";
  }

  @Override
  public Envelope getExtent() {
    if (getHandle() == 0L) {
      return null;
    }
    double[] coor = nativeGetExtent(getHandle(), tableIndex);
    Envelope env = null;
    // Exactly four values are passed to the Envelope constructor in array order; a null array or
    // any other length gives null.
    if ((coor != null) && (coor.length == 4)) {
      env = new Envelope(coor[0], coor[1], coor[2], coor[3]);
    }

    return env;

  }

  @Override
  public Future<FeatureResult> queryFeatures(final QueryParameters query,
      final CallbackListener<FeatureResult> callback) {
    // Runs on the shared I/O pool. A query with at least one out-statistic becomes an aggregate
    // query, and any other query resolves ids and returns a lazy id result.
    return ThreadPools.ioPool.submit(new Callable<FeatureResult>() {
      @Override
      public FeatureResult call(){
        FeatureResult result;
        if (query.getOutStatistics() != null && query.getOutStatistics().length > 0) {
            result = queryAggregateFeatures(query, callback);
        } else {
          result = queryFeaturesByIds(query, callback);
        }
        return result;
      }

    });

  }

  private FeatureResult queryAggregateFeatures(QueryParameters query, CallbackListener<FeatureResult> callback) {
      FeatureResult result = null;
      try {
          String queryJSON = query.toJSON();
          // The query is serialized to JSON and run natively against this table's index, and
          // AggregateResults converts the native result into a FeatureResult.
          result = AggregateResults.toFeatureResult(LocalGDBUtil.nativeQueryAggregateTableIdx(getHandle(), this.tableIndex, queryJSON));
      } catch (Exception e) {
         // With a callback, the error goes to onError, and the finally block then also calls
         // onCallback with a null result. Without a callback, the error is rethrown unchecked and
         // surfaces through the Future.
         if (callback != null) {
             callback.onError(e);
         } else {
             //callback may be null; wrap and re-throw if that's the case
             throw new RuntimeException(e);
         }
      } finally {
        if (callback != null) {
          callback.onCallback(result);
        }
      }
      return result;

  }



  @Override
  public Future<long[]> queryIds(final QueryParameters query, final CallbackListener<long[]> callback) {
        return ThreadPools.ioPool.submit(new Callable<long[]>() {
          @Override
          public long[] call(){
            long[] nQueryIds = null;
            try {
              String queryJSON = query.toJSON();
              nQueryIds = LocalGDBUtil.nativeQueryIdsTableIdx(getHandle(), GeopackageFeatureTable.this.tableIndex, queryJSON);

            } catch (Exception e) {
               if (callback != null) {
                   callback.onError(e);
               } else {
                   //callback may be null; wrap and re-throw if that's the case
                   throw new RuntimeException(e);
               }
            } finally {
              // Runs whenever a callback is set, even after onError, in which case it receives
              // null.
              if (callback != null) {
                callback.onCallback(nQueryIds);
              }
            }
            return nQueryIds;
          }
        });
  }

  private FeatureResult queryFeaturesByIds(QueryParameters query, CallbackListener<FeatureResult> callback) {
      IdFeatureResult result = null;
      try {
          String queryJSON = query.toJSON();
          long[] nQueryIds = LocalGDBUtil.nativeQueryIdsTableIdx(getHandle(), this.tableIndex, queryJSON);
          // Keeps the query's output reference so each feature is projected as it loads; unlike
          // getFeatures, the field list here is null.
          result = new IdFeatureResult(this, nQueryIds, query.getOutSpatialReference(), "", getObjectIdField(), null);

      } catch (Exception e) {
         if (callback != null) {
             callback.onError(e);
         } else {
             //callback may be null; wrap and re-throw if that's the case
             throw new RuntimeException(e);
         }
      } finally {
        if (callback != null) {
          callback.onCallback(result);
        }
      }
      return result;
  }

  class IdFeatureResult extends FeatureResult {
    long[] featureIds = null;
    SpatialReference outSpatialReference = null;
    GeopackageFeatureTable table = null;

    IdFeatureResult(GeopackageFeatureTable table, long[] featureIds, SpatialReference outSpatialReference,
        String displayFieldName, String objectIdFieldName, List<Field> fields) {
      // A null id array becomes an empty one, so featureCount returns 0 and iteration ends at
      // once.
      this.featureIds = (featureIds == null) ? new long[0] : featureIds;
      this.outSpatialReference = outSpatialReference;
      this.table = table;
      this.setDisplayFieldName(displayFieldName);
      this.setObjectIdFieldName(objectIdFieldName);
      this.setFields(fields);
    }

    @Override
    public Iterator<Object> iterator() {
      // Each call builds a new iterator, which calls nativeCheckIDs again and starts from the
      // first id, so the result can be iterated more than once.
      return new GeopackageFeatureIterator(table, featureIds, outSpatialReference);
    }

    @Override
    public long featureCount() {
      // Counts the ids given to the result, while the iterator walks the array that nativeCheckIDs
      // returns for them.
      return this.featureIds.length;
    }
  }

  class GeopackageFeatureIterator implements Iterator<Object> {
    /**
     * Index of the next id to load; hasNext compares it with the length of the checked id array.
     */
    AtomicInteger position = new AtomicInteger(0);

    GeopackageFeatureTable table;
    SpatialReference outSpatialReference;
    private long[] objectIds;

    public GeopackageFeatureIterator(GeopackageFeatureTable table, long[] oids,
        SpatialReference outSpatialReference) {

      if (table == null)
        throw new RuntimeException("table cannot be null");

      if (oids == null)
        throw new RuntimeException("oids cannot be null");

      // Uses the enclosing table's handle with the passed table's index, and the checked array
      // replaces oids entirely.
      this.objectIds = nativeCheckIDs(getHandle(), table.tableIndex, oids);

      this.table = table;
      this.outSpatialReference = outSpatialReference;

    }

    public int size() {
      return this.objectIds.length;
    }

    @Override
    public boolean hasNext() {
      return position.get() < size();
    }

    /**
     * Advances only after getFeature succeeds, so a TableException leaves the position where it
     * was. Reading past the end turns the array error into NoSuchElementException, as Iterator
     * requires. An id that getFeature reports as not found is returned as null.
     */
    public Feature nextFeature() {
      try {
        Feature currentFeature = table.getFeature(objectIds[position.get()], outSpatialReference);
        position.incrementAndGet();
        return currentFeature;
      } catch (TableException e) {
        throw new RuntimeException(e);
      } catch (ArrayIndexOutOfBoundsException e1) {
        throw new NoSuchElementException();
      }
    }

    @Override
    public Object next() {
      return nextFeature();
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  @Override
  public String toString() {
    return "GeopackageFeatureTable [Name=" + getTableName() + ", geopackage=" + geopackage + "]";
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Built from the package and the table index, the same two values that equals compares, so
    // equal tables get equal hash codes.
    result = prime * result + ((geopackage == null) ? 0 : geopackage.hashCode());
    result = prime * result + tableIndex;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Requires the exact class; because the class is final, this gives the same result as an
    // instanceof check.
    if (getClass() != obj.getClass()) {
      return false;
    }
    GeopackageFeatureTable other = (GeopackageFeatureTable) obj;
    if (geopackage == null) {
      if (other.geopackage != null) {
        return false;
      }
    } else if (!geopackage.equals(other.geopackage)) {
      return false;
    }
    if (tableIndex != other.tableIndex) {
      return false;
    }
    return true;
  }

}
