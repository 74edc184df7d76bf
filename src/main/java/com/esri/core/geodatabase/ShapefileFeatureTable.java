package com.esri.core.geodatabase;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Geometry.Type;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.internal.tasks.query.AggregateResults;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.internal.util.EsriRuntime;
import com.esri.core.internal.util.LocalGDBUtil;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;
import com.esri.core.table.FeatureTable;
import com.esri.core.table.TableException;
import com.esri.core.tasks.query.QueryParameters;

import java.io.FileNotFoundException;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.MappingJsonFactory;

/**
 * Provides access to features of a shapefile. FeatureTable's created with this
 * implementation are read-only. Also, queries for features in a
 * ShapefileFeatureTable will return results as a FeatureResult containing
 * ShapefileFeature objects.
 * 
 */
public final class ShapefileFeatureTable extends FeatureTable {

	/**
	 * Message carried by every UnsupportedOperationException thrown for editing, including
	 * iterator removal.
	 */
	private static final String EDITING_NOT_SUPPORTED_MESSAGE = "Shapefile editing is not supported";

	private final Geodatabase geodatabase;
	private List<Field> cachedFields;
	private SpatialReference spatialReference;

	static {
		// Runs once at class load, before any constructor calls the native methods below.
		EsriRuntime.getNativeLoader().initialize();
	}

	/**
	 * Creates a new shapefile feature table.
	 * 
	 * @param shapefilePath
	 *            The full pathname to the .shp file.
	 * @throws FileNotFoundException
	 */
	public ShapefileFeatureTable(final String shapefilePath)
			throws FileNotFoundException {
		if (shapefilePath == null) {
			throw new NullPointerException("Path cannot be null.");
		}
		geodatabase = Geodatabase.openShapefile(shapefilePath);
		// The spatial reference is read once from the native layer and cached; later
		// getSpatialReference calls do not query it again.
		spatialReference = SpatialReference.create(nativeGetSpatialReference(getHandle()));
	}

	/**
	 * Unsupported. Shapefiles are read-only: any attempt to use this method
	 * will throw an Exception with UOE.getMessage() =
	 * EDITING_NOT_SUPPORTED_MESSAGE.
	 */
	@Override
	public long addFeature(Feature feature) throws TableException {
		// unsupported
		UnsupportedOperationException UOE = new UnsupportedOperationException(
			EDITING_NOT_SUPPORTED_MESSAGE);
		throw UOE;
	}

	/**
	 * Unsupported. Shapefiles are read-only: any attempt to use this method
	 * will throw an Exception with UOE.getMessage() =
	 * EDITING_NOT_SUPPORTED_MESSAGE.
	 */
	@Override
	public long[] addFeatures(List<Feature> listFeature) throws TableException {
		UnsupportedOperationException UOE = new UnsupportedOperationException(
			EDITING_NOT_SUPPORTED_MESSAGE);
		throw UOE;
	}

	/**
	 * Unsupported. Shapefiles are read-only: any attempt to use this method
	 * will throw an Exception with UOE.getMessage() =
	 * EDITING_NOT_SUPPORTED_MESSAGE.
	 */
	@Override
	public void deleteFeature(long oid) throws TableException {
		UnsupportedOperationException UOE = new UnsupportedOperationException(
			EDITING_NOT_SUPPORTED_MESSAGE);
		throw UOE;
	}

	/**
	 * Unsupported. Shapefiles are read-only: any attempt to use this method
	 * will throw an Exception with UOE.getMessage() =
	 * EDITING_NOT_SUPPORTED_MESSAGE.
	 */
	@Override
	public void deleteFeatures(long[] oids) throws TableException {
		UnsupportedOperationException UOE = new UnsupportedOperationException(
			EDITING_NOT_SUPPORTED_MESSAGE);
		throw UOE;
	}

	/**
	 * Gets the feature specified by the given ObjectId.
	 * 
	 * @throws TableException
	 */
	@Override
	public Feature getFeature(long oid) throws TableException {
		return getFeature(oid, null);
	}

	/**
	 * Gets the feature specified by the given ObjectId and spatial reference.
	 * If spatial reference is not null, geometry will be projected to spatial
	 * reference.
	 * 
	 * @throws TableException
	 */
	public Feature getFeature(long oid, SpatialReference spatialReference)
			throws TableException {
		ShapefileFeature feature = null;

		// A handle of 0 means no open geodatabase; the method then returns null instead of calling
		// native code.
		if (getHandle() != 0) {
			byte[] shapeBytes = nativeGetGeometry(getHandle(), oid);

			Geometry geometry = null;
			if (shapeBytes != null) {
				geometry = GeometryEngine.geometryFromEsriShape(shapeBytes,
					Type.UNKNOWN);
				// Projection happens only when a target is given and the stored geometry is not
				// null, going from the table's own spatial reference.
				if (spatialReference != null) {
					geometry = GeometryEngine.project(geometry,
						getSpatialReference(), spatialReference);
				}
			}

			String attributesJson = nativeGetAttributes(getHandle(), oid);
			Map<String, Object> attributes = EsriJsonUtils
					.readTypedMap(attributesJson);

			// A row with no attributes and no geometry is treated as absent and yields null, not
			// an empty feature.
			if (!attributes.isEmpty() || geometry != null) {
				feature = new ShapefileFeature(oid, attributes, geometry, this);
			}
		}

		return feature;
	}

	/**
	 * Gets list of features specified by array of ObjectIds.
	 */
	@Override
	public FeatureResult getFeatures(long[] objectIds) {
		// Returns null, not an empty result, when the handle is 0.
		return (getHandle() != 0) ? new ShapefileFeatureResult(this,
			objectIds, null, getDisplayFieldName(), getObjectIdField(),
			getFields()) : null;
	}

	/**
	 * Gets the number of features in a shapefile table.
	 */
	@Override
	public long getNumberOfFeatures() {
		// -1 marks a table with no handle, setting it apart from a real count of 0.
		return getHandle() != 0 ? nativeGetRowCount(getHandle()) : -1;
	}

	/**
	 * Gets the field in the table by name.
	 */
	@Override
	public Field getField(String fieldName) {
		if (getHandle() != 0) {
			Field fieldReturn = null;
			for (Field field : getFields()) {
				// Names match ignoring case, which is what ShapefileFeature.validate depends on.
				if (field.getName().equalsIgnoreCase(fieldName)) {
					fieldReturn = field;
					break;
				}
			}
			return fieldReturn;
		} else {
			return null;
		}
	}

	/**
	 * Getter method for fields collection of the table.
	 */
	@Override
	public List<Field> getFields() {
		// The empty list is returned without caching, so fields are loaded once the handle becomes
		// usable.
		if (getHandle() == 0) {
			return Collections.emptyList();
		}

		if (cachedFields != null) {
			return cachedFields;
		}
		try {
			final String json = nativeGetFields(getHandle());
			// A null JSON leaves the cache null, so this returns null and the next call asks the
			// native layer again.
			if (json != null) {
				cachedFields = Field.fromJson(json);
			}
		} catch (Exception e) {
			// Only the message is kept; the original cause and stack are dropped.
			throw new RuntimeException(e.getMessage());
		}
		return cachedFields;
	}

	/**
	 * Getter method for table name. Returns the first layer name.
	 */
	@Override
	public String getTableName() {
		// Throws if the geodatabase reports no layer names.
		return geodatabase.getLayerNames().get(0);
	}

	/**
	 * Getter method for the copyright of the table. Will return null.
	 */
	@Override
	public String getCopyright() {
		return null;
	}

	/**
	 * Returns true.
	 */
	@Override
	public boolean hasGeometry() {
		return true;
	}

	/**
	 * Returns false. Just as the un-supported methods that throw exceptions,
	 * shapefiles are read-only.
	 */
	@Override
	public boolean isEditable() {
		return false;
	}

	/**
	 * Executes the query asynchronously. Queries with output statistics are
	 * run as aggregate queries.
	 * 
	 * @param query
	 *            query parameter containing the search criteria.
	 * @param callback
	 *            invoked with the query result, or null on error.
	 * @return The Future of this asynchronous operation.
	 */
	@Override
	public Future<FeatureResult> queryFeatures(
			final QueryParameters query,
			final CallbackListener<FeatureResult> callback) {

		final Callable<FeatureResult> queryCallable = new Callable<FeatureResult>() {
			@Override
			public FeatureResult call() throws Exception {
				return runFeatureQuery();
			}

			public FeatureResult runFeatureQuery() {
				// A non-empty statistics array chooses the aggregate path; null or empty runs a
				// normal id query.
				if (query.getOutStatistics() != null
						&& query.getOutStatistics().length > 0) {
					return queryAggregate(query, callback);
				} else {
					return queryFeatureResult(query, callback);
				}
			}
		};

		ExecutorService svc = ThreadPools.ioPool;
		Future<FeatureResult> fut = svc.submit(queryCallable);
		return fut;
	}

	/**
	 * Queries a shapefile database by supplying the string representation of
	 * the QueryParameters. <p/> This is a non-blocking call and any work is
	 * done on a background thread.
	 * 
	 * @return The Future of this asynchronous operation.
	 */
	@Override
	public Future<long[]> queryIds(final QueryParameters query,
			final CallbackListener<long[]> callback) {
		ExecutorService svc = ThreadPools.ioPool;

		Callable<long[]> queryIdsCallable = new Callable<long[]>() {

			@Override
			public long[] call() throws Exception {
				return runIdQuery();
			}

			public long[] runIdQuery() {
				long[] ids = null;
				try {
					// The 0 argument is the table index inside the opened geodatabase; this table
					// always uses 0.
					ids = LocalGDBUtil.nativeQueryIdsTableIdx(getHandle(), 0,
						query.toJSON());
				} catch (Exception e) {
					// With no callback, errors are thrown and reach the caller through Future.get;
					// with one, they go to onError.
					if (callback == null) {
						throw new RuntimeException(e);
					} else {
						callback.onError(e);
					}
				} finally {
					// The finally block always calls onCallback, so after an error the callback
					// also gets a null result following onError.
					if (callback != null) {
						callback.onCallback(ids);
					}
				}
				return ids;
			}
		};

		return svc.submit(queryIdsCallable);
	}

	/**
	 * Updates an existing feature. <p/> This functionality is not supported by
	 * shapefiles.
	 * 
	 * @throws TableException
	 */
	@Override
	public void updateFeature(long featureId, Feature feature)
			throws TableException {
		UnsupportedOperationException UOE = new UnsupportedOperationException(
			EDITING_NOT_SUPPORTED_MESSAGE);
		throw UOE;
	}

	/**
	 * Updates one or more features.
	 * 
	 * <p/>
	 * This functionality is not supported by shapefiles.
	 * 
	 * @throws TableException
	 */
	@Override
	public void updateFeatures(long[] listFeatureId,
			final List<Feature> listFeatures) throws TableException {
		UnsupportedOperationException UOE = new UnsupportedOperationException(
			EDITING_NOT_SUPPORTED_MESSAGE);
		throw UOE;
	}

	/**
	 * Getter method for the extent of all features in the table.
	 */
	@Override
	public Envelope getExtent() {
		Envelope envelope = null;
		if (getHandle() != 0) {
			double[] env = nativeGetExtent(getHandle());
			// Only a four-value array becomes an Envelope; the values go in order to the Envelope
			// constructor, anything else gives null.
			if (env != null && env.length == 4) {
				envelope = new Envelope(env[0], env[1], env[2], env[3]);
			}
		}
		return envelope;
	}

	/**
	 * Getter method for the spatial reference.
	 */
	@Override
	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	/**
	 * Lets go of any managed resources.
	 */
	public void dispose() {
		if (geodatabase != null) {
			geodatabase.dispose();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Releases the native geodatabase if dispose was never called; dispose may therefore run
		// twice, so it must be callable repeatedly.
		dispose();
	}

	/**
	 * Returns the geometry type for the table.
	 */
	public Type getGeometryType() {
		return (getHandle() == 0) ? Type.UNKNOWN : EsriJsonUtils
				.parseGeometryType(nativeGetGeometryType(getHandle()));
	}

	/**
	 * Returns the name of the object ID field.
	 */
	public String getObjectIdField() {
		return getHandle() == 0 ? null : nativeGetRowIdFieldName(getHandle());
	}

	private String getDisplayFieldName() {
		return null;
	}

	// unused
	private String featuresToJson(Feature[] features,
			boolean withNonNullGeometry, boolean format) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (format) {
			sb.append("{ \"features\": ");
		}

		sb.append('[');

		boolean isFirstFeature = true;
		for (Feature feature : features) {
			if (feature == null) {
				continue;
			}

			// The first non-null JSON is written without a leading comma; features that are null
			// or give null JSON are skipped, so commas appear only between written items.
			if (isFirstFeature) {
				String featureJson = featureToJson(feature,
					getSpatialReference(), withNonNullGeometry);
				if (featureJson != null) {
					sb.append(featureJson);
					isFirstFeature = false;
				}
			} else {
				String featureJson = featureToJson(feature,
					getSpatialReference(), withNonNullGeometry);
				if (featureJson != null) {
					sb.append(',');
					sb.append(featureJson);
				}
			}
		}
		sb.append(']');

		if (format) {
			sb.append("}");
		}

		return sb.toString();
	}

	// unused
	private static String featureToJson(Feature g, SpatialReference spatialRef,
			boolean withNonNullGeometry) throws Exception {
		StringWriter writer = new StringWriter();
		final MappingJsonFactory f = new MappingJsonFactory();
		final JsonGenerator jg = f
				.createJsonGenerator(writer);

		jg.writeStartObject();

		// Throws if getAttributes returns null, which ShapefileFeature does not do.
		if (!g.getAttributes().isEmpty()) {
			Map<String, Object> values = g.getAttributes();
			jg.writeFieldName("attributes");
			jg.writeRawValue(EsriJsonUtils.writeTypedMap(values));
		}

		if (g.getGeometry() != null && withNonNullGeometry) {
			jg.writeFieldName("geometry");
			jg.writeRawValue(GeometryEngine.geometryToJson(spatialRef,
				g.getGeometry()));
		}

		jg.writeEndObject();
		jg.close();
		return writer.getBuffer().toString();
	}

	public long getHandle() {
		return geodatabase != null ? geodatabase.getHandle() : 0;
	}

	native long nativeGetRowCount(long lHandle);

	native long[] nativeAddFeature(long lHandle, String jsonFeature);

	native void nativeDeleteRows(long lHandle, long[] rowIds);

	native void nativeUpdateGeometry(long lHandle, long rowID, byte[] bytesGeom);

	native void nativeUpdateAttributes(long lHandle, long rowID,
			String jsonAttrib);

	native byte[] nativeGetGeometry(long lHandle, long rowID);

	native String nativeGetAttributes(long lHandle, long rowID);

	native long[] nativeCheckIDs(long lHandle, long[] rowIDs);

	native String nativeGetFields(long lHandle);

	native String nativeGetRowIdFieldName(long lHandle);

	native String nativeGetGeometryType(long lHandle);

	native int nativeGetSpatialReference(long lHandle);

	native double[] nativeGetExtent(long lHandle);

	private FeatureResult queryAggregate(QueryParameters query,
			CallbackListener<FeatureResult> callback) {
		FeatureResult featureRes = null;
		try {
			String res = LocalGDBUtil.nativeQueryAggregateTableIdx(getHandle(),
				0, query.toJSON());
			featureRes = AggregateResults.fromJson(res);

		} catch (Exception e) {
			if (callback == null) {
				throw new RuntimeException(e);
			} else {
				callback.onError(e);
			}
		} finally {
			if (callback != null) {
				callback.onCallback(featureRes);
			}
		}
		return featureRes;
	}

	private FeatureResult queryFeatureResult(QueryParameters query,
			CallbackListener<FeatureResult> callback) {
		FeatureResult fSet = null;
		try {
			long[] oids = LocalGDBUtil.nativeQueryIdsTableIdx(getHandle(), 0,
				query.toJSON());
			// The output spatial reference from the query is passed on, so each feature read while
			// iterating is projected into it.
			fSet = new ShapefileFeatureResult(this, oids,
				query.getOutSpatialReference(), "", this.getObjectIdField(),
				null);
		} catch (Exception e) {
			if (callback == null) {
				throw new RuntimeException(e);
			} else {
				callback.onError(e);
			}
		} finally {
			if (callback != null) {
				callback.onCallback(fSet);
			}
		}
		return fSet;
	}

	class ShapefileFeatureResult extends FeatureResult {

		long[] objectIds = null;
		SpatialReference outSpatialReference = null;
		ShapefileFeatureTable table = null;

		ShapefileFeatureResult(ShapefileFeatureTable table, long[] objectIds,
				SpatialReference outSpatialReference, String displayFieldName,
				String objectIdFieldName, List<com.esri.core.map.Field> fields) {
			// A null id array becomes empty, so featureCount returns 0 instead of throwing.
			this.objectIds = objectIds == null ? new long[] {} : objectIds;
			this.outSpatialReference = outSpatialReference;
			this.table = table;
			setDisplayFieldName(displayFieldName);
			setObjectIdFieldName(objectIdFieldName);
			setFields(fields);
		}

		@Override
		public Iterator<Object> iterator() {
			return new ShapefileFeatureIterator(table,
				objectIds, outSpatialReference);
		}

		@Override
		public long featureCount() {
			// Counts the ids as requested; the iterator filters them through nativeCheckIDs, so
			// fewer features may be produced.
			return objectIds.length;
		}
	}

	class ShapefileFeatureIterator implements Iterator<Object> {
		private long[] objectIds;
		ShapefileFeatureTable table;
		SpatialReference outSpatialReference;
		AtomicInteger position = new AtomicInteger(0);

		@Override
		public boolean hasNext() {
			return position.get() < count();
		}

		@Override
		public Object next() {
			return nextFeature();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException(
				EDITING_NOT_SUPPORTED_MESSAGE);
		}

		public ShapefileFeatureIterator(ShapefileFeatureTable table,
				long[] oids, SpatialReference outSpatialReference) {
			if (table == null) {
				throw new RuntimeException("table cannot be null");
			} else if (oids == null) {
				throw new RuntimeException("oids cannot be null");
			}
			// Ids are checked against the outer table's handle, not the table argument; the result
			// is what gets iterated and counted.
			this.objectIds = nativeCheckIDs(getHandle(), oids);
			this.table = table;
			this.outSpatialReference = outSpatialReference;
		}

		public int count() {
			return objectIds.length;
		}

		public Feature nextFeature() {
			try {
				// The position advances only after a read succeeds, so a TableException leaves it
				// on the same id.
				Feature feature = table.getFeature(
					objectIds[position.get()], outSpatialReference);
				position.incrementAndGet();
				return feature;
			} catch (TableException e) {
				throw new RuntimeException(e);
			} catch (ArrayIndexOutOfBoundsException ae) {
				throw new NoSuchElementException();
			}
		}

	}

}
