/*
 * Keeps a local geodatabase copy of one layer or table of a remote feature service, and answers
 * queries, related-record queries and attachment requests either from that copy or from the
 * service, depending on the feature request mode. Initialization fetches the service JSON, creates
 * or extends a Geodatabase, parses the layer schema, relationships and extent, resolves the
 * request mode and creates the related tables; after that the spatial reference and request mode
 * are locked. Remote responses are copied to temporary files and loaded by native import methods,
 * and those imports are serialized by one lock. Pending feature and attachment edits are read from
 * the native store and sent to the service on a worker pool. Each upload ends by acknowledging
 * back the lists of local, server and failed ids under the upload handle that was opened for it.
 */
package com.esri.core.geodatabase;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.geodatabase.GeodatabaseEditError.EditOperation;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.RequestContext;
import com.esri.core.internal.io.handler.ServiceFetcher;
import com.esri.core.internal.tasks.ags.AddAttachmentTask;
import com.esri.core.internal.tasks.ags.ApplyEditsParams;
import com.esri.core.internal.tasks.ags.ApplyEditsTask;
import com.esri.core.internal.tasks.ags.AttachmentParams;
import com.esri.core.internal.tasks.ags.DeleteAttachmentsTask;
import com.esri.core.internal.tasks.ags.JsonStringTask;
import com.esri.core.internal.tasks.ags.GetAttachmentStreamTask;
import com.esri.core.internal.tasks.ags.QueryStreamTask;
import com.esri.core.internal.tasks.ags.RelatedRecordsStreamTask;
import com.esri.core.internal.tasks.ags.ServiceFetchParams;
import com.esri.core.internal.tasks.ags.UpdateAttachmentParams;
import com.esri.core.internal.tasks.ags.UpdateAttachmentTask;
import com.esri.core.internal.tasks.ags.query.FeatureQueryParams;
import com.esri.core.internal.tasks.ags.query.RelatedFeatureRecord;
import com.esri.core.internal.tasks.ags.query.RelatedRecordsParams;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.internal.util.LocalGDBUtil;
import com.esri.core.internal.util.StringUtil;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureEditResult;
import com.esri.core.map.FeatureResult;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.query.QueryParameters;
import com.esri.core.tasks.query.RelatedQueryParameters;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * A GeodatabaseFeatureServiceTable represents a table in a feature service.
 * Features are fetched from the service and stored in a local geodatabase.
 */
public class GeodatabaseFeatureServiceTable extends GeodatabaseFeatureTable {

	/**
	 * Keys of each attachment map returned by parseAttachmentAttributes. The upload and delete
	 * helpers cast the ATTACHMENTID and REL_OBJECTID values to Long and the other three to String,
	 * so a map holding other types makes them throw ClassCastException.
	 */
	private static final String ATTACHMENT_ID_KEY = "ATTACHMENTID";
	private static final String REL_OBJECT_ID_KEY = "REL_OBJECTID";
	private static final String CONTENT_TYPE_KEY = "CONTENT_TYPE";
	private static final String ATT_NAME_KEY = "ATT_NAME";
	private static final String REL_GLOBAL_ID_KEY = "REL_GLOBALID";
	private static final String EXTENT_INVALID_MESSAGE = "The extent parameter is invalid.";
	/**
	 * Thrown by setFeatureRequestMode once status has left UNINITIALIZED, whether the table was
	 * initialized or errored.
	 */
	private static final String FEATURE_REQUEST_MODE_LOCKED_MESSAGE = "The feature request mode "
			+ "cannot be changed once the table has been initialized or errored. "
			+ "Make sure you set the query mode before initializing the table.";
	private static final String SPATIAL_REFERENCE_LOCKED_MESSAGE = "The spatial reference "
			+ "cannot be changed once the table has been initialized or errored. "
			+ "Make sure you set the spatial reference before initializing the table.";
	/**
	 * The messages from here down are thrown synchronously on the caller's thread, before any work
	 * is submitted to a pool.
	 */
	private static final String NULL_QUERY_MESSAGE = "The query parameter cannot be null.";
	private static final String STATISTICS_QUERY_MESSAGE = "Cannot run a statistics query with populateFromService.";
	private static final String POPULATE_MODE_MESSAGE = "populateFromService can only "
			+ "be called if the feature request mode is FeatureRequestMode.MANUAL_CACHE";
	private static final String NOT_INITIALIZED_MESSAGE = "The table needs to be "
			+ "initialized before executing this operation.";
	private static final String LAYER_INFO_FAILED_MESSAGE = "Couldn't retrieve "
			+ "layer service info - table initialization failed.";
	private static final String REQUEST_MODE_FAILED_MESSAGE = "Failed to initialize feature request mode.";
	private static final String UNSUPPORTED_MODE_MESSAGE = "Operation not supported for FeatureRequestMode %s.";
	private static final String RELATED_TABLE_MISSING_MESSAGE = "Related table does not exist. Unable to import features.";
	private static final String RELATED_TABLE_INIT_FAILED_MESSAGE = "Failed to initialize related table.";
	private static final String OUT_SR_MISMATCH_MESSAGE = "The out spatial "
			+ "reference of the QueryParameters does not match the spatial "
			+ "reference of the table.";
	private static final String RELATED_OUT_SR_MISMATCH_MESSAGE = "The out spatial "
			+ "reference of the RelatedQueryParameters does not match the spatial "
			+ "reference of the related table.";

	/**
	 * Compared with the layer info type in initRequestMode; any other type string leaves the mode
	 * UNDEFINED when no mode was set, and initialization then fails.
	 */
	private static final String FEATURE_LAYER_TYPE = "Feature Layer";
	private static final String TABLE_TYPE = "Table";

    /**
     * JSON keys of the related-records response, shared by parseRelatedRecordGroups,
     * mergeRelatedFeatures and RelatedRecordsReader.
     */
    private static final String RELATED_RECORD_GROUPS_KEY = "relatedRecordGroups";
    private static final String OBJECT_ID_KEY = "objectId";
    private static final String RELATED_RECORDS_KEY = "relatedRecords";
    
	/**
	 * Service root URL; getServiceUrl appends "/" and layerIndex, so index 3 on
	 * ".../FeatureServer" gives ".../FeatureServer/3".
	 */
	private String baseUrl;

	/**
	 * Set only before initialization. It is passed to the Geodatabase, used to project the service
	 * extent and set as both in and out reference on fetch queries. getSpatialReference returns it
	 * until status becomes INITIALIZED.
	 */
	private SpatialReference requestedSpatialReference;
	/**
	 * Stays null when the layer info carries no extent geometry.
	 */
	private Envelope serviceExtent;

	/**
	 * Lets only the first caller of loadSchema run the load, even when the synchronous and
	 * asynchronous initialize race each other.
	 */
	private AtomicBoolean initStarted = new AtomicBoolean(false);

	private boolean usingAdvancedSymbols = false;

	protected UserCredentials credentials = null;

	private String definitionExpression = null;

	private String[] selectedFields = null;

	/**
	 * Used by expandEnvelope; values at or below 1 leave the envelope unchanged.
	 */
	private double extentBufferFactor = 1.0;

	/**
	 * Last extent passed to fetchFeatures, and it stays empty until such a call. It also serves as
	 * the monitor for fetchFeatures and refreshFeatures, and isWithinExtent reads it to decide
	 * whether a query can run locally.
	 */
	private final Envelope cachedExtent = new Envelope();

	/**
	 * Serializes the native imports of temporary files coming from concurrent pool threads.
	 */
	private final Object fileLock = new Object();

	/**
	 * Specifies the state of the GeodatabaseFeatureServiceTable.
	 * 
	 */
	public enum Status {
		/**
		 * Uninitialized state. initialize needs to be called.
		 */
		UNINITIALIZED,
		/**
		 * initialize has been completed and all properties have been set.
		 */
		INITIALIZED,
		/**
		 * initialize has been completed unsuccessfully.
		 */
		ERRORED
	};

	/**
	 * Specifies the feature loading mode of the GeodatabaseFeatureServiceTable.
	 * 
	 */
	public enum FeatureRequestMode {
		/**
		 * The table's request mode is not defined yet. If no other mode is
		 * explicitly set, the table uses ON_INTERACTION_CACHE when the
		 * underlying service is a FeatureLayer, or MANUAL_CACHE when it is a
		 * Table.
		 */
		UNDEFINED,
		/**
		 * In this mode, features are fetched from the server with
		 * populateFromService; queries run on the locally stored features.
		 */
		MANUAL_CACHE,
		/**
		 * In this mode, the table fetches and stores the features within the
		 * requested extent. A query runs on the local data if the cached extent
		 * covers it; otherwise the matching features are fetched from the
		 * server and stored locally.
		 */
		ON_INTERACTION_CACHE,
		/**
		 * In this mode, each query fetches the matching features from the
		 * server and replaces the locally stored features.
		 * populateFromService cannot be called in this mode.
		 */
		ON_INTERACTION_NO_CACHE
	};

	/**
	 * Goes from UNINITIALIZED to INITIALIZED at the end of loadSchema, or to ERRORED in setError.
	 * Nothing in this class sets it back to UNINITIALIZED.
	 */
	private Status status = Status.UNINITIALIZED;

	/**
	 * Stays UNDEFINED until the caller sets a mode or initRequestMode resolves one from the
	 * service type.
	 */
	private FeatureRequestMode featureRequestMode = FeatureRequestMode.UNDEFINED;

	/**
	 * Written only by setError.
	 */
	private String initializationError = null;

    /**
     * Makes dispose run its body once, since both callers and finalize invoke it.
     */
    private boolean disposed = false;

	/**
	 * Creates a table without credentials and without a geodatabase; loadSchema later creates a
	 * geodatabase in a temporary file.
	 */
	public GeodatabaseFeatureServiceTable(String baseUrl, int index) {
		this.baseUrl = baseUrl;
		this.layerIndex = index;
		credentials = null;
	}

	/**
	 * Creates a new GeodatabaeFeatureServiceTable instance
	 * backed by the given URL, FeatureServer index and UserCredentials.
	 * @param baseUrl The URL of the FeatureServer
	 * @param credentials The credentials
	 * @param index The index of the table
	 */
	public GeodatabaseFeatureServiceTable(String baseUrl,
			UserCredentials credentials, int index) {
		this(baseUrl, index);
		this.credentials = credentials;
	}

	/**
	 * Used by createRelatedTables so a related table reuses this table's Geodatabase. Its
	 * loadSchema then adds the layer to that geodatabase instead of creating a new file.
	 */
	private GeodatabaseFeatureServiceTable(String baseUrl,
			UserCredentials credentials, int index, Geodatabase geodatabase) {
		this(baseUrl, credentials, index);
		this.geodatabase = geodatabase;
	}

	/**
	 * Returns the feature loading mode. See the setFeatureRequestMode function
	 * for more information.
	 * 
	 * @return the request mode of this GeodatabaseFeatureServiceTable instance.
	 */
	public FeatureRequestMode getFeatureRequestMode() {
		return featureRequestMode;
	}

	/**
	 * Sets the feature loading mode. By default, the mode is derived from the
	 * service type during initialization. This function can be called before
	 * initialization to explicitly state the desired mode of operation.
	 * 
	 * @param requestMode
	 *            the mode to use
	 */
	public void setFeatureRequestMode(final FeatureRequestMode requestMode) {
		if (status != Status.UNINITIALIZED) {
			throw new IllegalStateException(FEATURE_REQUEST_MODE_LOCKED_MESSAGE);
		}
		featureRequestMode = requestMode;
	}

	/**
	 * Returns the extent of the table - this differs from the extent of the
	 * cached features.
	 */
	@Override
	public Envelope getExtent() {
		return serviceExtent;
	}

	/**
	 * Gets the spatial reference of the features. This property can be set
	 * before initialization and is immutable once initialization is completed.
	 * 
	 * @return the spatial reference of the GeodatabaseFeatureServiceTable
	 *         instance.
	 */
	@Override
	public SpatialReference getSpatialReference() {
		// Before initialization this returns whatever was requested, which may be null. Once
		// initialized it returns the reference held by the base table.
		if (status == Status.INITIALIZED) {
			return super.getSpatialReference();
		} else {
			return requestedSpatialReference;
		}
	}

	/**
	 * Sets the spatial reference of the geometries. If not set, uses the
	 * spatial reference of the feature service. This setting is immutable once
	 * initialization is complete.
	 * 
	 * @param spatialReference
	 *            the spatial reference to use
	 */
	public void setSpatialReference(final SpatialReference spatialReference) {
		if (status != Status.UNINITIALIZED) {
			throw new IllegalStateException(SPATIAL_REFERENCE_LOCKED_MESSAGE);
		}
		requestedSpatialReference = spatialReference;
	}

	/**
	 * Indicates whether the GeodatabaseFeatureServiceTable instance fetches
	 * symbol definition on initialization.
	 * 
	 * @return true if the table will fetch advanced symbols on the next
	 *         initialization; false otherwise.
	 */
	public boolean isUsingAdvancedSymbols() {
		return usingAdvancedSymbols;
	}

	/**
	 * Sets whether the GeodatabaseFeatureServiceTable instance fetches symbol
	 * definition during initialization. This property cannot be modified once
	 * the table is initialized.
	 * 
	 * @param useAdvancedSymbols
	 *            set to true to force fetching the symbol definition during
	 *            initialization, false otherwise. The default is false.
	 */
	public void setUsingAdvancedSymbols(final boolean useAdvancedSymbols) {
		// Only INITIALIZED blocks the change here, so the flag can still be altered after an
		// ERRORED initialization, unlike the other setters.
		if (status == Status.INITIALIZED) {
			throw new RuntimeException(
					"Cannot set this property once the GeodatabaseFeatureServiceTable is initialized");
		}

		usingAdvancedSymbols = useAdvancedSymbols;
	}

	/**
	 * Returns the current status of the GeodatabaseFeatureServiceTable.
	 * 
	 * @return the current initialization status.
	 */
	public Status getStatus() {
		return status;
	}

	/**
	 * Returns the error that occurred during table initialization. Returns null
	 * if no error was recorded, or if the table is not initialized yet.
	 * 
	 * @return the initialization error.
	 */
	public String getInitializationError() {
		return initializationError;
	}

	/**
	 * Builds a text such as "Timeout (java.io.IOException : Foo.read(Foo.java:10))", or just the
	 * class and first stack frame when the message is null, then marks the table ERRORED.
	 */
	private void setError(Exception e) {
		if (e.getMessage() != null) {
			initializationError = e.getMessage()
					+ " (" + e.getClass().getName() + " : " + e.getStackTrace()[0].toString() + ")";
		} else {
			initializationError = e.getClass().getName() + " : " + e.getStackTrace()[0].toString();
		}
		status = Status.ERRORED;
	}

	/**
	 * Initializes the GeodatabaseFeatureServiceTable.
	 * 
	 * @param callback
	 *            A callback with one parameter, the status of the table after
	 *            initialization.
	 * @return a Future object to monitor the state of the request.
	 */
	public Future<Status> initialize(final CallbackListener<Status> callback) {
		// Runs on the io pool. An Exception or Error thrown by loadSchema sets ERRORED and is
		// passed to onError, and onCallback then receives the resulting status in every case. If
		// the table is already initialized or errored, the current status is simply reported.
		return ThreadPools.ioPool.submit(new Callable<Status>() {

			@Override
			public Status call() throws Exception {
				try {
					if (status == Status.UNINITIALIZED) {
						loadSchema();
					}
				} catch (Exception e) {
					setError(e);
					if (callback != null) {
						callback.onError(e);
					}
				} catch (Error err) {
					// Wrapping the Error lets setError and onError treat it like any other
					// exception, so the future completes with a status instead of failing.
					Exception exception = new Exception(err);
					exception.fillInStackTrace();
					setError(exception);
					if (callback != null) {
						callback.onError(exception);
					}
				}
				if (callback != null) {
					callback.onCallback(status);
				}
				return status;
			}

		});
	}

	/**
	 * Initializes the GeodatabaseFeatureServiceTable.
	 * 
	 * @return the status of the table after initialization.
	 */
	public Status initialize() {
		// Synchronous form; unlike the asynchronous one it catches only Exception, so an Error
		// propagates to the caller.
		if (status == Status.UNINITIALIZED) {
			try {
				loadSchema();
			} catch (Exception e) {
				setError(e);
			}
		}
		return status;
	}

	/**
	 * Fetches the service JSON, builds or extends the Geodatabase, reads this layer's schema back
	 * from the native store, and parses the layer info, relationships and extent from it. It then
	 * resolves the mode and creates related tables. Any exception leaves status untouched for the
	 * caller to turn into ERRORED.
	 */
	private void loadSchema() throws Exception {
		// A second caller skips the load and returns at once, so while another thread is loading,
		// initialize can report UNINITIALIZED.
		if (initStarted.compareAndSet(false, true)) {
			JsonParser parser = null;
			try {
				ServiceFetchParams params = new ServiceFetchParams();
				params.setUsingAdvancedSymbols(usingAdvancedSymbols);

				JsonStringTask fetcher = new JsonStringTask(params,
						getServiceUrl(), credentials, null);

				String entireJSON = fetcher.execute();

				// A standalone table creates its own geodatabase in a temporary file. A related
				// table already holds the parent's geodatabase and adds its layer only when that
				// layer id is not present yet.
				if (geodatabase == null) {
					File tempFile = File.createTempFile("FeatureServiceTable",
							".geodatabase", Geodatabase.getTempFolder());
					geodatabase = new Geodatabase(entireJSON, baseUrl,
							tempFile.getAbsolutePath(), requestedSpatialReference,
							credentials);
				} else {
					if (!(geodatabase.hasLayerId(layerIndex))) {
						geodatabase.addTable(entireJSON, baseUrl,
								requestedSpatialReference);
					}
				}

				// The schema is read from the native store for layerIndex, not taken from the
				// fetched service JSON.
				String layerJSON = nativeGetSchema(getHandle(), layerIndex);

				JsonFactory jsonFactory = new JsonFactory();
				parser = jsonFactory.createJsonParser(layerJSON);
				layerServiceInfo = LayerServiceInfo.fromJson(parser);

				if (layerServiceInfo == null) {
					throw new IllegalStateException(LAYER_INFO_FAILED_MESSAGE);
				}

				editFieldsInfo = layerServiceInfo.getEditFieldsInfo();

				// A second parser is needed because LayerServiceInfo.fromJson has already consumed
				// the first one.
				parser = jsonFactory.createJsonParser(layerJSON);
				relationships = Relationship.listFromJson(parser, geodatabase);

				editFieldsInfo = layerServiceInfo.getEditFieldsInfo();

				// An empty string is passed for the user name when there are no credentials, and
				// for the realm when there is no edit field info.
				geodatabase
						.setUserInfo(
								(credentials != null) ? credentials
										.getUserName() : "",
								(editFieldsInfo != null) ? editFieldsInfo
										.getRealm() : "");

				MapGeometry mapGeom = layerServiceInfo.getExtent();
				if (mapGeom != null && mapGeom.getGeometry() != null) {
					serviceExtent = new Envelope();
					mapGeom.getGeometry().queryEnvelope(serviceExtent);

					// The extent is projected from the service's reference into the requested one.
					// Without a requested reference it stays in the service's reference.
					if (requestedSpatialReference != null) {
						serviceExtent = (Envelope) GeometryEngine.project(
								serviceExtent, mapGeom.getSpatialReference(),
								requestedSpatialReference);
					}
				}

				// The mode must be resolved before createRelatedTables because each related table
				// copies it. Status is set last, so a throw in either step leaves the table not
				// INITIALIZED.
				initRequestMode();
				createRelatedTables();
				status = Status.INITIALIZED;
			} finally {
				if (parser != null) {
					parser.close();
				}
			}
		}
	}

	/**
	 * Each relationship gets a new, uninitialized table that shares baseUrl, credentials and the
	 * geodatabase, indexed by the related table id. queryRelated initializes it on first use.
	 */
	private void createRelatedTables() {
		if (relationships == null || relationships.size() == 0) {
			return;
		}
		for (Relationship relationship : relationships) {
			GeodatabaseFeatureServiceTable relatedTable = new GeodatabaseFeatureServiceTable(baseUrl,
					credentials, relationship.getRelatedTableId(),
					geodatabase);
			relatedTable.setFeatureRequestMode(featureRequestMode);
			relationship.setRelatedTable(relatedTable);
		}
	}

	/**
	 * An explicitly set mode is kept as is. UNDEFINED is resolved from the service type, and a
	 * type that is neither "Feature Layer" nor "Table" makes initialization fail.
	 */
	private void initRequestMode() {
		String serviceType = layerServiceInfo.getType();
		if (featureRequestMode == FeatureRequestMode.UNDEFINED) {
			if (FEATURE_LAYER_TYPE.equals(serviceType)) {
				featureRequestMode = FeatureRequestMode.ON_INTERACTION_CACHE;
			} else if (TABLE_TYPE.equals(serviceType)) {
				featureRequestMode = FeatureRequestMode.MANUAL_CACHE;
			}
		}
		if (featureRequestMode == FeatureRequestMode.UNDEFINED) {
			throw new IllegalStateException(REQUEST_MODE_FAILED_MESSAGE);
		}
	}

	/**
	 * Builds an exclusion clause for ids that are already cached. For ids {5, 9} and object id
	 * field OBJECTID it returns "OBJECTID NOT IN (5,9)". Only the first 2000 ids are used, and a
	 * null or empty array returns null, meaning no filter.
	 */
	String buildIdsFilter(long[] existingFeatureIds) {
		// at most 2000 ids are put into the filter
		int maxFeatures = 2000;
		String where = null;
		if (existingFeatureIds != null && existingFeatureIds.length != 0) {
			StringBuilder sb = new StringBuilder();
			sb.append(getObjectIdField());
			sb.append(" NOT IN (");
			maxFeatures = (existingFeatureIds.length < maxFeatures) ? existingFeatureIds.length
					: maxFeatures;
			for (int i = 0; i < maxFeatures - 1; i++) {
				sb.append(existingFeatureIds[i] + ",");
			}
			sb.append(existingFeatureIds[maxFeatures - 1]).append(")");
			where = sb.toString();
		}
		return where;
	}

	/**
	 * The extent is {xmin, ymin, xmax, ymax}; null means no spatial filter and leaves the cached
	 * extent as it was. The returned future is null when the pool rejects the task. Failures
	 * inside the task are printed rather than passed to the caller.
	 */
	public Future<Void> fetchFeatures(final long[] existingFeatureIds,
			final double[] extent, double zoomFactor) {
		if (extent != null && extent.length != 4) {
			throw new IllegalArgumentException(EXTENT_INVALID_MESSAGE);
		}

		// The extent is recorded before the fetch is submitted, so isWithinExtent already treats
		// it as cached while the request is still running.
		synchronized (cachedExtent) {
			if (extent != null) {
				cachedExtent.setCoords(extent[0], extent[1], extent[2],
						extent[3]);
			}
		}

		Future<Void> request = null;
		try {
			request = ThreadPools.computePool.submit(new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					InputStream stream = null;
					try {
						FeatureQueryParams flp = new FeatureQueryParams();
						if (extent != null) {
							Envelope env = new Envelope(extent[0],
									extent[1], extent[2], extent[3]);
							// The requested area is enlarged by the buffer factor, matching the
							// envelope isWithinExtent later tests against.
							flp.setGeometry(expandEnvelope(env));
						}
						if (requestedSpatialReference != null) {
							flp.setOutSpatialReference(requestedSpatialReference);
							flp.setInSpatialReference(requestedSpatialReference);
						}
						flp.setSpatialRelationship(SpatialRelationship.INTERSECTS);
						if (selectedFields != null && selectedFields.length > 0) {
							flp.setOutFields(selectedFields);
						} else {
							flp.setOutFields(new String[] { "*" });
						}

						// Only ON_INTERACTION_CACHE excludes ids that are already held. With a
						// definition expression the where clause becomes, for example, "POP > 10
						// AND OBJECTID NOT IN (5,9)"; without exclusions it is the expression
						// alone.
						String idsWhere = null;
						if (featureRequestMode == FeatureRequestMode.ON_INTERACTION_CACHE) {
							idsWhere = buildIdsFilter(existingFeatureIds);
						}

						if (definitionExpression != null
								&& !definitionExpression.isEmpty()) {
							if (idsWhere != null && !idsWhere.isEmpty()) {
								idsWhere = definitionExpression + " AND "
										+ idsWhere;
							} else {
								idsWhere = definitionExpression;
							}
						}

						flp.setWhere(idsWhere);

						QueryStreamTask task = new QueryStreamTask(flp,
								getServiceUrl(), credentials);
						// Interrupts are checked before the request and again before the import,
						// so a cancelled fetch writes nothing to the store.
						if (!Thread.currentThread().isInterrupted()) {
							stream = task.execute();
							if (!Thread.currentThread().isInterrupted()) {
								// In ON_INTERACTION_NO_CACHE the clearCache flag is true, so the
								// import replaces the existing rows instead of adding to them.
								importFeatures(stream, layerIndex,
										featureRequestMode == FeatureRequestMode.ON_INTERACTION_NO_CACHE, false);
							}
						}
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					} catch (InterruptedIOException ioe) {
						if (ioe.getCause() instanceof InterruptedException) {
							Thread.currentThread().interrupt();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						if (stream != null) {
							try {
								stream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					return null;
				}
			});
		} catch (RejectedExecutionException ex) {
			// Executor has been shut down
			// no op
		}
		return request;
	}

	/**
	 * Keeps the center and scales the width and height. For example, a 100 by 50 envelope centered
	 * at (0,0) with factor 1.5 becomes 150 by 75 around (0,0).
	 */
	private Envelope expandEnvelope(Envelope cachedExtent) {
		return new Envelope(cachedExtent.getCenter(),
				extentBufferFactor > 1 ? cachedExtent.getWidth()
						* extentBufferFactor
						: cachedExtent.getWidth(),
				extentBufferFactor > 1 ? cachedExtent.getHeight()
						* extentBufferFactor
						: cachedExtent.getHeight());
	}

	/**
	 * Requests the features that match a query from the service and cache them.
	 * This method can be used only if the table is in FeatureRequestMode.MANUAL_CACHE
	 * mode.
	 * @param queryParameters the query used to get the features.
	 * @param callback callback to return exceptions. 
	 * @return a Future that returns true on success, or false on failure.
	 */
	public Future<Boolean> populateFromService(
			final QueryParameters queryParameters, final boolean clearCache,
			final CallbackListener<Boolean> callback) {
		// Argument and state checks throw on the caller's thread, in the order shown. The query's
		// out spatial reference is then overwritten with the table's reference. The future yields
		// TRUE, or rethrows the failure after the callback has received onError followed by
		// onCallback(false).
		if (queryParameters == null) {
			throw new IllegalArgumentException(NULL_QUERY_MESSAGE);
		}
		
		if (isAggregateQuery(queryParameters)) {
			throw new IllegalArgumentException(STATISTICS_QUERY_MESSAGE);
		}
		
		if (status != Status.INITIALIZED) {
			throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
		}

		if (featureRequestMode != FeatureRequestMode.MANUAL_CACHE) {
			throw new IllegalStateException(POPULATE_MODE_MESSAGE);
		}
		
		queryParameters.setOutSpatialReference(getSpatialReference());
		checkOutFields(queryParameters);

		return ThreadPools.computePool.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				Boolean result = Boolean.TRUE;
				try {
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException();
					}
					// Passes true for forceLocal.
					queryAndCache(queryParameters, clearCache, true);
				} catch (Exception ex) {
					result = Boolean.FALSE;
					if (callback != null) {
						callback.onError(ex);
					}
					throw ex;
				} finally {
					if (callback != null) {
						callback.onCallback(result);
					}
				}
				return result;
			}
		});
	}
	
	/**
	 * Fills in a missing out reference with the table's, and rejects a different one. Nothing is
	 * checked while the table has no spatial reference.
	 */
	private void validateOutSpatialReference(QueryParameters parameters) {
		SpatialReference tableSR = getSpatialReference();
		if (tableSR != null && parameters != null) {
			SpatialReference outSR = parameters.getOutSpatialReference();
			if (outSR == null) {
				parameters.setOutSpatialReference(tableSR);
			} else if (!outSR.equals(tableSR)) {
				throw new IllegalArgumentException(OUT_SR_MISMATCH_MESSAGE);
			}
		}
	}
	
	private void validateRelatedOutSpatialReference(
			RelatedQueryParameters parameters,
			GeodatabaseFeatureServiceTable foreignTable) {
		SpatialReference foreignSR = foreignTable.getSpatialReference();
		if (foreignSR != null && parameters != null) {
			SpatialReference outSR = parameters.getOutSpatialReference();
			if (outSR == null) {
				parameters.setOutSpatialReference(foreignSR);
			} else if (!outSR.equals(foreignSR)) {
				throw new IllegalArgumentException(
						RELATED_OUT_SR_MISMATCH_MESSAGE);
			}
		}
	}
	
	/**
	 * A null or empty field list becomes {"*"}, so every field is requested.
	 */
	private void ensureOutFields(RelatedQueryParameters queryParameters) {
		if (queryParameters != null) {
			String[] outFields = queryParameters.getOutFields();
			if (outFields == null || outFields.length == 0) {
				queryParameters.setOutFields(new String[] { "*" });
			}
		}
	}

	/**
	 * Clears all the features in the cache.
	 */
	public void clearCache() {
		// Passes true for the native removeLocalEdits flag.
		nativeDeleteAllRows(getHandle(), layerIndex, true);
	}

	/**
	 * Runs a blocking service query and loads the response into this table's layer. The stream is
	 * also closed here in case the import fails before it can close the stream itself.
	 */
	private void queryAndCache(QueryParameters queryParameters, 
			boolean clearCache, boolean forceLocal) throws Exception {
		InputStream stream = null;
		try {
			FeatureQueryParams flp = FeatureQueryParams.fromParameters(queryParameters);
			stream = new QueryStreamTask(flp, getServiceUrl(), credentials).execute();
			importFeatures(stream, layerIndex, clearCache, forceLocal);
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
	}
	
	/**
	 * The service response is read twice. mergeRelatedFeatures flattens it into a features
	 * document that is imported into the related table's layer. The stream is then rewound with
	 * reset and parsed again for the id groups. The method returns null when the service returns
	 * no stream.
	 */
	private Map<Long, FeatureResult> queryRelatedAndCache(RelatedQueryParameters relatedQueryParameters, 
			GeodatabaseFeatureServiceTable relatedTable, boolean clearCache, boolean forceLocal) throws Exception {
		InputStream stream = null;
		InputStream serviceStream = null;
		JsonParser parser = null;
		try {
			RelatedRecordsParams rrp = RelatedRecordsParams.fromParameters(relatedQueryParameters);
			serviceStream = new RelatedRecordsStreamTask(rrp, getServiceUrl(), credentials).execute();
			if (serviceStream != null) {
				String relatedFeatures = mergeRelatedFeatures(serviceStream);
				stream = new ByteArrayInputStream(relatedFeatures.getBytes("UTF-8"));
				if (stream != null) {
					importFeatures(stream, relatedTable.layerIndex, clearCache, forceLocal);
				}
				serviceStream.reset();
				parser = EsriJsonUtils.createParser(serviceStream);
				return parseRelatedRecordGroups(parser, relatedTable,
						relatedQueryParameters.getOutSpatialReference());
			}
		} finally {
			if (serviceStream != null) {
				serviceStream.close();
			}
			if (stream != null) {
				stream.close();
			}
			if (parser != null) {
				parser.close();
			}
		}
		return null;
	}
	
    /**
     * Maps each source object id to a FeatureIdResult over the ids of its related records. For
     * example, {"relatedRecordGroups":[{"objectId":7,"relatedRecords":[r12,r15]}]} maps 7 to ids
     * [12,15]. A group without an objectId keeps original at -1 and is dropped, and any other keys
     * are skipped. It returns null when the parser is missing or not at an object.
     */
    private Map<Long, FeatureResult> parseRelatedRecordGroups(
    		JsonParser jsonParser, GeodatabaseFeatureTable foreignTable,
    		SpatialReference outSpatialReference) throws Exception {
    	if (jsonParser == null || !EsriJsonUtils.atStartObject(jsonParser)) {
    		return null;
    	}
    	Map<Long, FeatureResult> groups = new HashMap<Long, FeatureResult>();
    	while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
    		String fieldName = jsonParser.getCurrentName();
    		jsonParser.nextToken();
    		if (RELATED_RECORD_GROUPS_KEY.equals(fieldName)) {
    			if (jsonParser.getCurrentToken() ==  JsonToken.START_ARRAY) {
    				while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
    					List<RelatedFeatureRecord> relatedFeatures = new ArrayList<RelatedFeatureRecord>();
    					long original = -1;
    					while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
    						String fieldName2 = jsonParser.getCurrentName();
    						jsonParser.nextToken();
    						if (OBJECT_ID_KEY.equals(fieldName2)) {
    							original = jsonParser.getLongValue();
    						} else if (RELATED_RECORDS_KEY.equals(fieldName2)) {
    							if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
    								while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
        								relatedFeatures.add(RelatedFeatureRecord.parse(jsonParser,
        										outSpatialReference, foreignTable.getObjectIdField()));
        							}
    							}
    						} else {
    							jsonParser.skipChildren();
    						}
    					}
    					if (original != -1) {
    						long[] related = new long[relatedFeatures.size()];
        					int i = 0;
        					for (RelatedFeatureRecord relatedFeature : relatedFeatures) {
        						related[i] = relatedFeature.getId();
        						i++;
        					}
        					groups.put(original, new FeatureIdResult(foreignTable, related,
        	        				outSpatialReference, foreignTable.getDisplayField(),
        	      	     			foreignTable.getObjectIdField(), foreignTable.getFields()));
    					}	
    				}
    			}
    		} else {
    			jsonParser.skipChildren();
    		}
    	}
    	return groups;
    }
    
    /**
     * Joins the related records of every group into one features document. Groups holding records
     * A, B and C give "{ \"features\": [A,B,C] }", and no records gives "{ \"features\": [] }". A
     * record that appears under several groups is kept once per group.
     */
    private String mergeRelatedFeatures(InputStream inputStream) throws Exception {
    	JsonParser jsonParser = null;
    	StringBuilder json = new StringBuilder("{ \"features\": [");
    	List<String> relatedFeatures = new ArrayList<String>();
		try {
			jsonParser = EsriJsonUtils.createParser(inputStream);
			if (jsonParser != null && EsriJsonUtils.atStartObject(jsonParser)) {
				while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
					String fieldName = jsonParser.getCurrentName();
		    		jsonParser.nextToken();
		    		if (RELATED_RECORD_GROUPS_KEY.equals(fieldName)) {
		    			if (jsonParser.getCurrentToken() ==  JsonToken.START_ARRAY) {
		    				while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
		    					relatedFeatures.addAll(RelatedRecordsReader.readRelatedRecords(jsonParser));
		    				}
		    			}
		    		} else {
		    			jsonParser.skipChildren();
		    		}
				}
			}
			boolean first = true;
			for (String feature : relatedFeatures) {
				if (!first) {
					json.append(",");
				}
				json.append(feature);
				first = false;
			}
			json.append("] }");
		} finally {
			if (jsonParser != null) {
				jsonParser.close();
			}
		}
		return json.toString();
    }

    /**
     * Reads a single group object, with the parser positioned on its START_OBJECT, and returns
     * each entry of its relatedRecords array as JSON text. It returns null when the parser is not
     * at an object.
     */
    private static class RelatedRecordsReader {
        public static List<String> readRelatedRecords(JsonParser jsonParser) throws JsonParseException, IOException {
            if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
                return null;
            }
            List<String> relatedFeatures = new ArrayList<String>();
            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jsonParser.getCurrentName();
                jsonParser.nextToken();
                if (RELATED_RECORDS_KEY.equals(fieldName)) {
                    if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                           // readTree consumes the whole record subtree, so the next nextToken
                           // call moves to the following array element.
                           JsonNode node = new ObjectMapper().readTree(jsonParser);
                           relatedFeatures.add(node.toString());
                        }
                    }
                } else {
                    jsonParser.skipChildren();
                }
            }
            return relatedFeatures;
        }
    }

	/**
	 * Sends all the pending edits for the table (new features, updates,
	 * deletions) to the server.
	 * @param callback the result will call callback.onCallback(errors) where
	 * errors is a list of errors
	 * @return a future to monitor the request
	 */
	public Future<List<GeodatabaseEditError>> applyEdits(
			final CallbackListener<List<GeodatabaseEditError>> callback) {
		// Takes the snapshot of pending edits on the calling thread, before the upload task runs.
		List<Feature> addedFeatures = getAddedFeatures();
		List<Feature> updatedFeatures = getUpdatedFeatures();
		List<Feature> deletedFeatures = getDeletedFeatures();

		return applyFeatureEdits(addedFeatures, updatedFeatures,
				deletedFeatures, callback);
	}

	/**
	 * Lists the ids of all given edits minus the ids in the first list. Callers use the result to
	 * mark every edit that is not confirmed as failed. Because the argument is a Long,
	 * remove(Object) is used, which drops one matching id rather than an index.
	 */
	private ArrayList<Long> collectFeatureIds(List<Long> conflictingFeatureIds,
			List<Feature> addedFeatures, List<Feature> modifiedFeatures,
			List<Feature> deletedFeatures) {
		ArrayList<Long> allIds = new ArrayList<Long>();
		if (addedFeatures != null) {
			for (Feature feature : addedFeatures) {
				allIds.add(feature.getId());
			}
		}
		if (modifiedFeatures != null) {
			for (Feature feature : modifiedFeatures) {
				allIds.add(feature.getId());
			}
		}
		if (deletedFeatures != null) {
			for (Feature feature : deletedFeatures) {
				allIds.add(feature.getId());
			}
		}
		if (conflictingFeatureIds != null) {
			for (Long conflict : conflictingFeatureIds) {
				allIds.remove(conflict);
			}
		}
		return allIds;
	}

	/**
	 * Turns the lists into arrays for the native call. Client and server ids pair up by position,
	 * so both success lists must be the same length.
	 */
	private void acknowledgeFeatureEdits(long handle,
			List<Long> successfulClientIds, List<Long> successfulServerIds,
			List<Long> unsuccessfulIds) {
		long[] localSucceeded = new long[successfulClientIds.size()];
		long[] serverSucceeded = new long[successfulServerIds.size()];
		for (int i = 0; i != successfulClientIds.size(); i++) {
			localSucceeded[i] = successfulClientIds.get(i);
			serverSucceeded[i] = successfulServerIds.get(i);
		}
		long[] unsuccessful = new long[unsuccessfulIds.size()];
		for (int i = 0; i != unsuccessfulIds.size(); i++) {
			unsuccessful[i] = unsuccessfulIds.get(i);
		}

		nativeAcknowledgeServiceFeatureEdits(getHandle(), layerIndex, handle,
				localSucceeded, serverSucceeded, unsuccessful);
	}

	/**
	 * Opens a native upload handle on the caller's thread, then uploads on the compute pool. The
	 * handle is acknowledged in the task's finally block, or in the rejection branch when the pool
	 * refuses the task. The future is null in that rejection case.
	 */
	private Future<List<GeodatabaseEditError>> applyFeatureEdits(
			final List<Feature> addedFeatures,
			final List<Feature> modifiedFeatures,
			final List<Feature> deletedFeatures,
			final CallbackListener<List<GeodatabaseEditError>> callback) {
		final long handle = nativeStartUploadFeatures(getHandle(), layerIndex);
		Future<List<GeodatabaseEditError>> request = null;

		try {
			request = ThreadPools.computePool
					.submit(new Callable<List<GeodatabaseEditError>>() {

						@Override
						public List<GeodatabaseEditError> call() throws Exception {
							ArrayList<Long> successfulClientIds = new ArrayList<Long>();
							List<Long> successfulServerIds = new ArrayList<Long>();
							ArrayList<Long> unsuccessfulIds = new ArrayList<Long>();
							List<GeodatabaseEditError> exceptions = new ArrayList<GeodatabaseEditError>();
							try {
								ApplyEditsParams ap = new ApplyEditsParams();
								ap.setSpatialReference(getSpatialReference());
								// Adds and updates are sent as feature arrays, while deletes are
								// sent as the object id values read from each deleted feature.
								ap.adds = addedFeatures
										.toArray(new Feature[0]);
								ap.updates = modifiedFeatures
										.toArray(new Feature[0]);
								long[] deletedFeatureIds = new long[deletedFeatures
										.size()];
								int i = 0;
								for (Feature f : deletedFeatures) {
									// Unboxing fails with NullPointerException when the attribute
									// is missing; the general catch then marks every edit as
									// failed.
									long featureId = (Long) f
											.getAttributeValue(getObjectIdField());
									deletedFeatureIds[i] = featureId;
									i++;
								}
								ap.deletes = deletedFeatureIds;

								FeatureEditResult[][] persistedFeatures;
								ApplyEditsTask aet = new ApplyEditsTask(ap, getServiceUrl(),
										credentials, null);
								if (!Thread.currentThread().isInterrupted()) {
									persistedFeatures = aet.execute();
									String tableName = getTableName();
									// Results for adds are matched by position: the n-th result
									// belongs to the n-th added feature. The local object id is
									// stored as the client id and the id returned by the service
									// as the server id.
									int index = 0;
									for (Feature feature : addedFeatures) {
										Long clientId = (Long) feature
												.getAttributeValue(getObjectIdField());
										if (persistedFeatures[0][index]
												.isSuccess()) {
											successfulClientIds.add(clientId);
											successfulServerIds
													.add(persistedFeatures[0][index]
															.getObjectId());
										} else {
											unsuccessfulIds.add(clientId);
											exceptions
													.add(new GeodatabaseEditError(
															clientId,
															null,
															EditOperation.ADD,
															persistedFeatures[0][index]
																	.getError(),
															layerIndex,
															tableName));
										}
										index++;
									}
									// For these results the service's object id is recorded as
									// both the client and the server id.
									for (FeatureEditResult fer : persistedFeatures[1]) {
										if (fer.isSuccess()) {
											successfulClientIds.add(fer
													.getObjectId());
											successfulServerIds.add(fer
													.getObjectId());
										} else {
											exceptions
													.add(new GeodatabaseEditError(
															fer.getObjectId(),
															fer.getGlobalId(),
															EditOperation.DELETE,
															fer.getError(),
															layerIndex,
															tableName));
											unsuccessfulIds.add(fer
													.getObjectId());
										}
									}
									for (FeatureEditResult fer : persistedFeatures[2]) {
										if (fer.isSuccess()) {
											successfulClientIds.add(fer
													.getObjectId());
											successfulServerIds.add(fer
													.getObjectId());
										} else {
											exceptions
													.add(new GeodatabaseEditError(
															fer.getObjectId(),
															fer.getGlobalId(),
															EditOperation.UPDATE,
															fer.getError(),
															layerIndex,
															tableName));
											unsuccessfulIds.add(fer
													.getObjectId());
										}
									}
								} else {
									// When interrupted before the request, nothing is sent and
									// every edit id is marked failed.
									List<Long> allIds = collectFeatureIds(
											null, addedFeatures,
											modifiedFeatures, deletedFeatures);
									unsuccessfulIds = (ArrayList<Long>) allIds;
								}
							} catch (InterruptedException e) {
								// Ids that were already confirmed stay successful; all remaining
								// ids are marked failed.
								List<Long> allIds = collectFeatureIds(
										successfulClientIds, addedFeatures,
										modifiedFeatures, deletedFeatures);
								unsuccessfulIds = (ArrayList<Long>) allIds;
								Thread.currentThread().interrupt();
							} catch (Exception e) {
								List<Long> allIds = collectFeatureIds(
										successfulClientIds, addedFeatures,
										modifiedFeatures, deletedFeatures);
								unsuccessfulIds = (ArrayList<Long>) allIds;
								if (callback != null) {
									callback.onError(e);
								}
							} finally {
								// Acknowledgement and onCallback run in every path, so after a
								// failure the callback sees onError and then onCallback with the
								// errors gathered so far.
								acknowledgeFeatureEdits(handle,
										successfulClientIds,
										successfulServerIds, unsuccessfulIds);
								if (callback != null) {
									callback.onCallback(exceptions);
								}
							}
							return exceptions;
						}
					});
		} catch (RejectedExecutionException ex) {
			// A rejected task still acknowledges the handle, with every id marked failed, and the
			// callback gets onError followed by onCallback(null).
			acknowledgeFeatureEdits(handle, new ArrayList<Long>(),
					new ArrayList<Long>(),
					collectFeatureIds(null, addedFeatures, modifiedFeatures,
							deletedFeatures));
			if (callback != null) {
				callback.onError(ex);
				callback.onCallback(null);
			}
		}
		return request;
	}

	/**
	 * Same as collectFeatureIds, keyed by the ATTACHMENTID value of each attachment map.
	 */
	private ArrayList<Long> collectAttachmentIds(
			List<Long> conflictingAttachmentIds,
			List<Map<String, Object>> addedAttachments,
			List<Map<String, Object>> modifiedAttachments,
			List<Map<String, Object>> deletedAttachments) {
		ArrayList<Long> allAttachmentIds = new ArrayList<Long>();
		if (addedAttachments != null) {
			for (Map<String, Object> attachment : addedAttachments) {
				allAttachmentIds.add((Long) attachment.get(ATTACHMENT_ID_KEY));
			}
		}
		if (modifiedAttachments != null) {
			for (Map<String, Object> attachment : modifiedAttachments) {
				allAttachmentIds.add((Long) attachment.get(ATTACHMENT_ID_KEY));
			}
		}
		if (deletedAttachments != null) {
			for (Map<String, Object> attachment : deletedAttachments) {
				allAttachmentIds.add((Long) attachment.get(ATTACHMENT_ID_KEY));
			}
		}

		if (conflictingAttachmentIds != null) {
			for (Long conflict : conflictingAttachmentIds) {
				allAttachmentIds.remove(conflict);
			}
		}
		return allAttachmentIds;
	}

	/**
	 * Sends all added, modified and deleted attachments to the server.
	 * @param callback the results will call onCallback(errors), where errors is
	 * a list of errors that happened during upload.
	 * @return a future to monitor the request
	 */
	public Future<List<GeodatabaseEditError>> applyAttachmentEdits(
			final CallbackListener<List<GeodatabaseEditError>> callback) {
		// Reads the pending attachment edits on the calling thread, opens a native upload handle,
		// then runs adds, deletes and updates in that order on the compute pool. All three steps
		// append to the same id lists.
		final List<Map<String, Object>> addedAttachments = getAddedAttachments();
		final List<Map<String, Object>> modifiedAttachments = getUpdatedAttachments();
		final List<Map<String, Object>> deletedAttachments = getDeletedAttachments();
		Future<List<GeodatabaseEditError>> request = null;

		final long handle = nativeStartUploadAttachments(getHandle(),
				layerIndex);

		try {
			request = ThreadPools.computePool
					.submit(new Callable<List<GeodatabaseEditError>>() {

						@Override
						public List<GeodatabaseEditError> call() {
							ArrayList<Long> resultLocalIds = new ArrayList<Long>();
							ArrayList<Long> resultServiceIds = new ArrayList<Long>();
							ArrayList<Long> resultOriginalUnsuccessfulIds = new ArrayList<Long>();
							ArrayList<GeodatabaseEditError> exceptions = new ArrayList<GeodatabaseEditError>();
							try {
								if (!Thread.currentThread().isInterrupted()) {
									exceptions
											.addAll(uploadAddedAttachments(
													addedAttachments,
													resultLocalIds,
													resultServiceIds,
													resultOriginalUnsuccessfulIds));
									exceptions
											.addAll(deleteAttachments(
													deletedAttachments,
													resultLocalIds,
													resultServiceIds,
													resultOriginalUnsuccessfulIds));
									exceptions
											.addAll(uploadUpdatedAttachments(
													modifiedAttachments,
													resultLocalIds,
													resultServiceIds,
													resultOriginalUnsuccessfulIds));
								} else {
									// When interrupted before starting, nothing is sent and every
									// attachment id is marked failed.
									List<Long> unsuccessfulIds = collectAttachmentIds(
											resultLocalIds, addedAttachments,
											modifiedAttachments,
											deletedAttachments);
									resultOriginalUnsuccessfulIds = (ArrayList<Long>) unsuccessfulIds;
								}
							} catch (InterruptedIOException e) {
								List<Long> unsuccessfulIds = collectAttachmentIds(
										resultLocalIds, addedAttachments,
										modifiedAttachments, deletedAttachments);
								resultOriginalUnsuccessfulIds = (ArrayList<Long>) unsuccessfulIds;
								Thread.currentThread().interrupt();
							} catch (InterruptedException e) {
								List<Long> unsuccessfulIds = collectAttachmentIds(
										resultLocalIds, addedAttachments,
										modifiedAttachments, deletedAttachments);
								resultOriginalUnsuccessfulIds = (ArrayList<Long>) unsuccessfulIds;
								Thread.currentThread().interrupt();
							} catch (Exception e) {
								List<Long> unsuccessfulIds = collectAttachmentIds(
										resultLocalIds, addedAttachments,
										modifiedAttachments, deletedAttachments);
								resultOriginalUnsuccessfulIds = (ArrayList<Long>) unsuccessfulIds;
								if (callback != null) {
									callback.onError(e);
								}
							} finally {
								// Like the feature upload, the handle is acknowledged and
								// onCallback is called in every path.
								acknowledgeAttachmentEdits(
										handle,
										resultLocalIds,
										resultServiceIds,
										resultOriginalUnsuccessfulIds);
								if (callback != null) {
									callback.onCallback(exceptions);
								}
							}
							return exceptions;
						}

					});
		} catch (RejectedExecutionException ex) {
			// A rejected task acknowledges the handle with every attachment id marked failed, and
			// the future returned is null.
			acknowledgeAttachmentEdits(handle, new ArrayList<Long>(),
					new ArrayList<Long>(), collectAttachmentIds(null,
							addedAttachments, modifiedAttachments,
							deletedAttachments));
			if (callback != null) {
				callback.onError(ex);
				callback.onCallback(null);
			}
		}

		return request;
	}

	private void acknowledgeAttachmentEdits(long handle,
			List<Long> successfulClientIds, List<Long> successfulServerIds,
			List<Long> unsuccessfulIds) {
		long[] localSucceeded = new long[successfulClientIds.size()];
		long[] serverSucceeded = new long[successfulServerIds.size()];
		for (int i = 0; i != successfulClientIds.size(); i++) {
			localSucceeded[i] = successfulClientIds.get(i);
			serverSucceeded[i] = successfulServerIds.get(i);
		}
		long[] unsuccessful = new long[unsuccessfulIds.size()];
		for (int i = 0; i != unsuccessfulIds.size(); i++) {
			unsuccessful[i] = unsuccessfulIds.get(i);
		}
		nativeAcknowledgeServiceAttachmentEdits(getHandle(), layerIndex,
				handle, localSucceeded, serverSucceeded, unsuccessful);

	}

	/**
	 * Reads each added attachment's bytes from the local store and posts them against the parent
	 * feature, whose id is given to setAttachmentId. An entry with no local bytes is skipped and
	 * ends up in none of the result lists. A thrown exception stops the loop and is handled by the
	 * caller.
	 */
	private List<GeodatabaseEditError> uploadAddedAttachments(
			List<Map<String, Object>> addedAttachments,
			ArrayList<Long> resultLocalIds, ArrayList<Long> resultServiceIds,
			ArrayList<Long> resultOriginalUnsuccessfulIds) throws Exception {
		Long attachmentId, relOid;
		String contentType, attName, relationGid;
		ArrayList<GeodatabaseEditError> exceptions = new ArrayList<GeodatabaseEditError>();

		for (Map<String, Object> attMap : addedAttachments) {
			attachmentId = (Long) attMap.get(ATTACHMENT_ID_KEY);
			relOid = (Long) attMap.get(REL_OBJECT_ID_KEY);
			contentType = (String) attMap.get(CONTENT_TYPE_KEY);
			attName = (String) attMap.get(ATT_NAME_KEY);
			relationGid = (String) attMap.get(REL_GLOBAL_ID_KEY);

			ByteArrayInputStream stream = retrieveAttachment(relOid,
					attachmentId);
			if (stream != null) {
				AttachmentParams ap = new AttachmentParams();
				ap.setAttachmentId(relOid);
				ap.setInputStream(stream, attName, contentType);
				AddAttachmentTask aav = new AddAttachmentTask(ap, getServiceUrl(),
						credentials);
				FeatureEditResult ver = aav.execute();
				// A null result is recorded as unsuccessful without an error entry.
				if (ver == null) {
					resultOriginalUnsuccessfulIds.add(attachmentId);
				} else if (!ver.isSuccess()) {
					// The error records the parent feature's ids together with the attachment ids
					// returned by the service.
					exceptions.add(new GeodatabaseEditError(
							relOid,
							relationGid,
							ver.getObjectId(),
							ver.getGlobalId(),
							EditOperation.ADD,
							ver.getError(),
							layerIndex,
							getTableName()));
					resultOriginalUnsuccessfulIds.add(attachmentId);
				} else {
					resultLocalIds.add(attachmentId);
					resultServiceIds.add(ver.getObjectId());
				}
			}
		}
		return exceptions;
	}

	/**
	 * Sends one update request per modified attachment, using the locally stored bytes. Results
	 * are sorted into the lists the same way as for added attachments, and entries without local
	 * bytes are skipped.
	 */
	private List<GeodatabaseEditError> uploadUpdatedAttachments(
			List<Map<String, Object>> modifiedAttachments,
			ArrayList<Long> resultLocalIds, ArrayList<Long> resultServiceIds,
			ArrayList<Long> resultOriginalUnsuccessfulIds) throws Exception {
		Long attachmentId, relOid;
		String contentType, attName, relationGid;
		ArrayList<GeodatabaseEditError> exceptions = new ArrayList<GeodatabaseEditError>();
		for (Map<String, Object> attMap : modifiedAttachments) {
			attachmentId = (Long) attMap.get(ATTACHMENT_ID_KEY);
			relOid = (Long) attMap.get(REL_OBJECT_ID_KEY);
			contentType = (String) attMap.get(CONTENT_TYPE_KEY);
			attName = (String) attMap.get(ATT_NAME_KEY);
			relationGid = (String) attMap.get(REL_GLOBAL_ID_KEY);

			ByteArrayInputStream stream = retrieveAttachment(relOid,
					attachmentId);
			if (stream != null) {
				UpdateAttachmentParams uav = new UpdateAttachmentParams(relOid,
						attachmentId, stream, attName, contentType);
				UpdateAttachmentTask uat = new UpdateAttachmentTask(uav, getServiceUrl(),
						credentials);
				FeatureEditResult ver = uat.execute();
				if (ver == null) {
					resultOriginalUnsuccessfulIds.add(attachmentId);
				} else if (!ver.isSuccess()) {
					exceptions.add(new GeodatabaseEditError(relOid, relationGid,
							ver.getObjectId(), ver.getGlobalId(),
							EditOperation.UPDATE, ver.getError(),
							layerIndex, getTableName()));
					resultOriginalUnsuccessfulIds.add(attachmentId);
				} else {
					resultLocalIds.add(attachmentId);
					resultServiceIds.add(ver.getObjectId());
				}
			}
		}
		return exceptions;
	}

	/**
	 * Sends one delete request per attachment and classifies each result in the returned array. An
	 * empty result array leaves that attachment in none of the lists.
	 */
	private List<GeodatabaseEditError> deleteAttachments(
			List<Map<String, Object>> deletedAttachments,
			ArrayList<Long> resultLocalIds, ArrayList<Long> resultServiceIds,
			ArrayList<Long> resultOriginalUnsuccessfulIds) throws Exception {
		Long attachmentId, relOid;
		String relationGid;
		ArrayList<GeodatabaseEditError> exceptions = new ArrayList<GeodatabaseEditError>();
		for (Map<String, Object> attMap : deletedAttachments) {
			attachmentId = (Long) attMap.get(ATTACHMENT_ID_KEY);
			relOid = (Long) attMap.get(REL_OBJECT_ID_KEY);
			relationGid = (String) attMap.get(REL_GLOBAL_ID_KEY);

			AttachmentParams ap = new AttachmentParams();
			ap.setAttachmentIds(new long[]{attachmentId});
			ap.setAttachmentId(relOid);
			FeatureEditResult[] ver = new DeleteAttachmentsTask(ap, getServiceUrl(),
					credentials).execute();
			for (FeatureEditResult aver : ver) {
				if (!aver.isSuccess()) {
					exceptions.add(new GeodatabaseEditError(relOid, relationGid,
							aver.getObjectId(), aver.getGlobalId(),
							EditOperation.DELETE, aver.getError(),
							layerIndex, getTableName()));
					resultOriginalUnsuccessfulIds.add(attachmentId);
				} else {
					resultLocalIds.add(attachmentId);
					resultServiceIds.add(aver.getObjectId());
				}
			}
		}
		return exceptions;
	}

	/**
	 * Sets the factor to use to expand the current extent. A value higher than
	 * 1.0 increases the fetched area in both width and height according to the
	 * factor.
	 * 
	 * @param factor
	 *            the factor to use when fetching features
	 */
	public void setBufferFactor(double factor) {
		// The factor is read when a fetch runs and also by isWithinExtent, so changing it also
		// changes which queries count as local.
		this.extentBufferFactor = factor;
	}

	/**
	 * Returns the factor used to increase the extent when loading features.
	 * 
	 * @return the buffer factor
	 */
	public double getBufferFactor() {
		return this.extentBufferFactor;
	}

	/**
	 * Removes all the features stored in the cache and fetches the features
	 * of the last requested extent again.
	 */
	public void refreshFeatures() {
		// Clears the store, then refetches the last extent without exclusion ids, so everything in
		// that extent is loaded again. Nothing is refetched if no extent was ever recorded.
		clearCache();
		synchronized (cachedExtent) {
			if (!cachedExtent.isEmpty()) {
				double[] extent = new double[] { cachedExtent.getXMin(),
						cachedExtent.getYMin(), cachedExtent.getXMax(),
						cachedExtent.getYMax() };
				fetchFeatures(null, extent, 0.0);
			}
		}
	}

	/**
	 * Sets the where clause of the table. Passing null would reset the filter.
	 * 
	 * @param definitionExpression
	 *            a SQL WHERE clause
	 */
	public void setDefinitionExpression(String definitionExpression) {
		// Affects later service fetches only; features that are already cached are not filtered
		// again.
		this.definitionExpression = definitionExpression;
	}

	/**
	 * Returns the where clause of the table.
	 * 
	 * @return the current WHERE clause; null would mean no filter clause
	 */
	public String getDefinitionExpression() {
		return definitionExpression;
	}

	/**
	 * Sets the fields for which to include values with the features. Passing
	 * null or and empty array would reset the selection to all fields.
	 * 
	 * @param outFields
	 *            array of field names
	 */
	public void setOutFields(final String[] outFields) {
		// Trims each name and appends the object id field unless it or "*" is already present. For
		// example, {" NAME ", "POP"} with field OBJECTID becomes {"NAME","POP","OBJECTID"}.
		if (status != Status.INITIALIZED) {
			throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
		}
		if (outFields == null || outFields.length == 0) {
			this.selectedFields = null;
		} else {
			List<String> fields = new ArrayList<String>();
			for (String field : outFields) {
				fields.add(field.trim());
			}
			String oid = this.getObjectIdField();
			if (StringUtil.isNotEmpty(oid)
					&& !fields.contains(oid)
					&& !fields.contains("*")) {
				fields.add(oid);
			}
			this.selectedFields = fields.toArray(new String[0]);
		}
	}

	/**
	 * Returns the current fields for which we return values. See setOutFields()
	 * for more information.
	 * 
	 * @return the array of field names
	 */
	public String[] getOutFields() {
		return this.selectedFields;
	}

	@Override
	public Future<FeatureResult> queryFeatures(
			final QueryParameters queryParameters,
			final CallbackListener<FeatureResult> callback) {
		if (status != Status.INITIALIZED) {
			throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
		}

		// The caller's out spatial reference is overwritten with the table's own before
		// dispatching on the mode.
		queryParameters.setOutSpatialReference(getSpatialReference());
		checkOutFields(queryParameters);
		
		switch (featureRequestMode) {
		case MANUAL_CACHE:
			return super.queryFeatures(queryParameters, callback);
		case ON_INTERACTION_CACHE:
			if (isLocalQuery(queryParameters)) {
				return super.queryFeatures(queryParameters, callback);
			} else {
				// On a cache miss the fetched features are added to the store without clearing it,
				// and the result is then read locally.
				return queryFeaturesRemote(queryParameters, false, false, callback);
			}
		case ON_INTERACTION_NO_CACHE:
			// Each query clears the store and forces the import, so only the latest result is
			// held.
			return queryFeaturesRemote(queryParameters, true, true, callback);
		default:
			throw new UnsupportedOperationException(String.format(
					UNSUPPORTED_MODE_MESSAGE, featureRequestMode));
		}
	}

	/**
	 * A query is local only when it has a geometry inside the expanded cached extent. With a where
	 * clause it is also local only when all fields are cached, that is, when no out-field
	 * selection is set. A query without geometry therefore always goes to the service.
	 */
	private boolean isLocalQuery(QueryParameters queryParameters) {
		if (queryParameters == null || !isWithinExtent(
				queryParameters.getGeometry(),
				queryParameters.getInSpatialReference())) {
			return false;
		}
		if (StringUtil.isNotEmpty(queryParameters.getWhere())) {
			return selectedFields == null || selectedFields.length == 0;
		}
		return true;
	}

	/**
	 * The query geometry is projected into the table's reference when the two differ, then tested
	 * against the buffered extent that was actually fetched.
	 */
	private boolean isWithinExtent(Geometry geometry, SpatialReference sr) {
		if (cachedExtent == null || cachedExtent.isEmpty() || geometry == null) {
			return false;
		}
		SpatialReference targetSR = getSpatialReference();
		if (sr != null && !sr.equals(targetSR)) {
			geometry = GeometryEngine.project(geometry, sr, targetSR);
		}
		return GeometryEngine.within(geometry, expandEnvelope(cachedExtent), targetSR);
	}

	/**
	 * Runs on the io pool: fetches and caches, then answers through the base class's local query,
	 * so the result always comes from the store. On failure onCallback receives null and the
	 * exception is rethrown into the future.
	 */
	private Future<FeatureResult> queryFeaturesRemote(
			final QueryParameters queryParameters,
			final boolean clearCache, final boolean forceLocal,
			final CallbackListener<FeatureResult> callback)  {
		return ThreadPools.ioPool.submit(new Callable<FeatureResult>() {
			@Override
			public FeatureResult call() throws Exception {
				FeatureResult result = null;
				try {
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException();
					}
					queryAndCache(queryParameters, clearCache, forceLocal);
					result = GeodatabaseFeatureServiceTable.super.queryFeaturesInner(queryParameters);
				} catch (Exception ex) {
					if (callback != null) {
						callback.onError(ex);
					}
					throw ex;
				} finally {
					if (callback != null) {
						callback.onCallback(result);
					}
				}
				return result;
			}
		});
	}

	/**
	 * Uses the same mode dispatch as queryFeatures, returning object ids instead of features.
	 */
	@Override
	public Future<long[]> queryIds(final QueryParameters queryParameters,
			final CallbackListener<long[]> callback) {
		if (status != Status.INITIALIZED) {
			throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
		}
		
		queryParameters.setOutSpatialReference(getSpatialReference());
		checkOutFields(queryParameters);

		switch (featureRequestMode) {
		case MANUAL_CACHE:
			return super.queryIds(queryParameters, callback);
		case ON_INTERACTION_CACHE:
			if (isLocalQuery(queryParameters)) {
				return super.queryIds(queryParameters, callback);
			} else {
				return queryIdsRemote(queryParameters, false, false, callback);
			}
		case ON_INTERACTION_NO_CACHE:
			return queryIdsRemote(queryParameters, true, true, callback);
		default:
			throw new UnsupportedOperationException(String.format(
					UNSUPPORTED_MODE_MESSAGE, featureRequestMode));
		}
	}

	private Future<long[]> queryIdsRemote(final QueryParameters queryParameters, 
			final boolean clearCache, final boolean forceLocal,
			final CallbackListener<long[]> callback) {
		return ThreadPools.ioPool.submit(new Callable<long[]>() {
			@Override
			public long[] call() throws Exception {
				long[] result = null;
				try {
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException();
					}
					queryAndCache(queryParameters, clearCache, forceLocal);
					// Ids are read from the native store after the import, not from the service
					// response.
					result = LocalGDBUtil.nativeQueryIds(getHandle(), layerIndex, queryParameters.toJSON());
				} catch (Exception ex) {
					if (callback != null) {
						callback.onError(ex);
					}
					throw ex;
				} finally {
					if (callback != null) {
						callback.onCallback(result);
					}
				}
				return result;
			}
		});
	}

	/**
	 * When the native store reports no attachments, an empty list is returned without a request.
	 * Otherwise local infos are used if present, and only a null local answer triggers a service
	 * fetch, an import and a second local read. Interruption yields null, and other failures reach
	 * onError followed by onCallback(null).
	 */
	@Override
	public Future<List<AttachmentInfo>> queryAttachmentInfos(final long objectId,
			final CallbackListener<List<AttachmentInfo>> callback) {
		Future<List<AttachmentInfo>> request = null;
		try {
			request = ThreadPools.ioPool.submit(new Callable<List<AttachmentInfo>>() {
				@Override
				public List<AttachmentInfo> call() throws Exception {
					try {
						List<AttachmentInfo> result;
						if (nativeFeatureHasNoAttachments(getHandle(), layerIndex, objectId)) {
							result =  new ArrayList<AttachmentInfo>();
						} else {
							// Calls the base class's blocking overload, not this method.
							result = queryAttachmentInfos(objectId);
						}
						if (result != null) {
							if (callback != null) {
								callback.onCallback(result);
							}
							return result;
						}
						AttachmentParams params = new AttachmentParams();
						params.setAttachmentId(objectId);
						InputStream attachmentsInfoStream;
						GetAttachmentStreamTask attachmentsInfoTask = new GetAttachmentStreamTask(
								params, getServiceUrl(), credentials);
						if (!Thread.currentThread().isInterrupted()) {
							attachmentsInfoStream = attachmentsInfoTask.execute();
							importAttachmentInfos(objectId, attachmentsInfoStream);
							result = queryAttachmentInfos(objectId);
							if (callback != null) {
								callback.onCallback(result);
							}
							return result;
						}
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					} catch (InterruptedIOException ioe) {
						if (ioe.getCause() instanceof InterruptedException) {
							Thread.currentThread().interrupt();
						}
					} catch (Exception ex) {
						if (callback != null) {
							callback.onError(ex);
							callback.onCallback(null);
						}
					}
					return null;
				}
			});
		} catch (RejectedExecutionException ex) {
			// Executor has been shut down
			// no op
		}
		return request;
	}

	/**
	 * Serves local bytes first. Otherwise it fetches
	 * <serviceUrl>/<objectId>/attachments/<attachmentId>, imports the bytes and reads them back.
	 * For base ".../FeatureServer", index 0, object 7 and attachment 3, the URL is
	 * ".../FeatureServer/0/7/attachments/3". Interruption yields null, and other failures reach
	 * onError followed by onCallback(null).
	 */
	@Override
	public Future<InputStream> retrieveAttachment(final long objectId,
			final long attachmentId, final CallbackListener<InputStream> callback) {
		Future<InputStream> request = null;
		try {
			request = ThreadPools.ioPool.submit(new Callable<InputStream>() {
				@Override
				public InputStream call() throws Exception {
					try {
						ByteArrayInputStream result;
						// Qualified with the outer instance so the two-argument local read is
						// called, not this asynchronous overload.
						result = GeodatabaseFeatureServiceTable.this.retrieveAttachment(objectId, attachmentId);
						if (result != null) {
							if (callback != null) {
								callback.onCallback(result);
							}
							return result;
						}
						StringBuilder attachmentsServiceUrl = new StringBuilder(
								getServiceUrl());
						attachmentsServiceUrl.append('/').append(objectId).append("/attachments/")
								.append(attachmentId);
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("f", "json");
						InputStream stream;
						if (!Thread.currentThread().isInterrupted()) {
							stream = ServiceFetcher.fetchStream2(
									attachmentsServiceUrl.toString(), params,
									RequestContext.create(getServiceUrl(),
											credentials));
							importAttachment(objectId, attachmentId, stream);
							result = retrieveAttachment(objectId, attachmentId);
							if (callback != null) {
								callback.onCallback(result);
							}
							return result;
						}
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					} catch (InterruptedIOException ioe) {
						if (ioe.getCause() instanceof InterruptedException) {
							Thread.currentThread().interrupt();
						}
					} catch (Exception ex) {
						if (callback != null) {
							callback.onError(ex);
							callback.onCallback(null);
						}
					}
					return null;
				}
			});
		} catch (RejectedExecutionException ex) {
			// Executor has been shut down
			// no op
		}
		return request;
	}

	/**
	 * Dispose the underlying native handle to the geodatabase this class uses
	 * to persist the features.
	 */
	public void dispose() {
		// Related tables built by createRelatedTables hold the same Geodatabase object, so
		// disposing this table also disposes their store.
		if (!disposed) {
			disposed = true;
			if(geodatabase != null) {
				geodatabase.dispose();
			}
		}
	}

	public String getServiceUrl() {
		return baseUrl + "/" + layerIndex;
	}

	/**
	 * The related table is resolved from the relationship id and initialized on first use on the
	 * worker thread; a table that fails to initialize stops the query.
	 */
	@Override
	public Future<Map<Long, FeatureResult>> queryRelated(final RelatedQueryParameters relatedQueryParameters,
			final CallbackListener<Map<Long, FeatureResult>> callback) {
		if (status != Status.INITIALIZED) {
			throw new IllegalStateException(NOT_INITIALIZED_MESSAGE);
		}
		
		ensureOutFields(relatedQueryParameters);

		return ThreadPools.ioPool.submit(new Callable<Map<Long, FeatureResult>>() {
			@Override
			public Map<Long, FeatureResult> call() throws Exception {
				Map<Long, FeatureResult> result = null;
				try {
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException();
					}
					Relationship relationship = getRelationship(relatedQueryParameters.getRelationshipId());
					GeodatabaseFeatureServiceTable relatedTable = null;
					if (relationship != null) {
						relatedTable = (GeodatabaseFeatureServiceTable) relationship.getRelatedTable();
					}
					if (relatedTable == null) {
						throw new IllegalStateException(RELATED_TABLE_MISSING_MESSAGE);
					}
					if (relatedTable.getStatus() == Status.UNINITIALIZED){
						relatedTable.initialize();
					}
					if (relatedTable.getStatus() != Status.INITIALIZED) {
						throw new IllegalStateException(RELATED_TABLE_INIT_FAILED_MESSAGE);
					}
					
					// Overwrites the caller's out reference with this table's, and the related
					// features are parsed in that reference.
					relatedQueryParameters.setOutSpatialReference(getSpatialReference());
					
					switch (relatedTable.getFeatureRequestMode()) {
					case MANUAL_CACHE:
					case ON_INTERACTION_CACHE:
					case ON_INTERACTION_NO_CACHE:
					{
						// The flag is true only in ON_INTERACTION_NO_CACHE and is passed as both
						// clearCache and forceLocal.
						boolean caching = relatedTable.getFeatureRequestMode() == FeatureRequestMode.ON_INTERACTION_NO_CACHE;
						result = queryRelatedAndCache(relatedQueryParameters,
								relatedTable, caching, caching);
						break;
					}
					default:
						throw new UnsupportedOperationException(String.format(
								UNSUPPORTED_MODE_MESSAGE, featureRequestMode));
					}
					
				} catch (Exception ex) {
					if (callback != null) {
						callback.onError(ex);
					}
					throw ex;
				} finally {
					if (callback != null) {
						callback.onCallback(result);
					}
				}
				return result;
			}
		});
	}
	
    /**
     * Disposal still runs for tables that were never disposed explicitly.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
    }

	/**
	 * Copies the stream into a file in the default temporary folder in 4 KB chunks. The stream is
	 * left open and the caller deletes the file; a null stream returns null.
	 */
	private File writeTempFile(InputStream stream, String prefix, String suffix) throws IOException {
		if (stream == null) {
			return null;
		}
		
		File file = File.createTempFile(prefix, suffix);
		OutputStream os = new FileOutputStream(file);

		try {
			byte[] buf = new byte[4096];
			int len;
			while ((len = stream.read(buf)) != -1) {
				os.write(buf, 0, len);
			}
		} finally {
			if (os != null) {
				os.close();
			}
		}
		return file;
	}

	/**
	 * Closes the stream and deletes the temporary file in every path. The import itself runs under
	 * fileLock, since pool threads may import at the same time.
	 */
	private void importFeatures(InputStream stream, int layerId,
			boolean clearCache, boolean forceLocal) throws IOException {
		if (stream == null) {
			return;
		}
		File tempFile = null;
		try {
			tempFile = writeTempFile(stream, "EsriFeatures", ".json");
			synchronized (fileLock) {
				this.importFeaturesByFilePath(tempFile.getAbsolutePath(),
						layerId, clearCache, forceLocal);
			}
		} finally {
			stream.close();
			if (tempFile != null) {
				tempFile.delete();
			}
		}
	}

	/**
	 * Same flow as importFeatures, loading the attachment info JSON for one feature.
	 */
	private void importAttachmentInfos(long objectId, InputStream stream)
			throws IOException {
		if (stream == null) {
			return;
		}
		File tempFile = null;
		try {
			tempFile = writeTempFile(stream, "EsriAttachmentInfos", ".json");
			synchronized (fileLock) {
				this.importAttachmentInfosByFilePath(objectId,
						tempFile.getAbsolutePath());
			}
		} finally {
			stream.close();
			if (tempFile != null) {
				tempFile.delete();
			}
		}
	}

	/**
	 * Same flow as importFeatures, loading the raw bytes of one attachment.
	 */
	private void importAttachment(long objectId, long attachmentId,
			InputStream stream) throws IOException {
		if (stream == null) {
			return;
		}
		File tempFile = null;
		try {
			tempFile = writeTempFile(stream, "EsriAttachment", ".byte");
			synchronized (fileLock) {
				this.importAttachmentByFilePath(objectId, attachmentId,
						tempFile.getAbsolutePath());
			}
		} finally {
			stream.close();
			if (tempFile != null) {
				tempFile.delete();
			}
		}
	}

	native void nativeImportFeaturesByFilePath(long geodatabaseHandle,
			int tableIndex, String path, boolean isReadOnly, boolean deleteExisting,
			boolean forceLocal);

	native void nativeImportAttachmentInfosByFilePath(long geodatabaseHandle,
			int tableIndex, long objectId, String path);

	native void nativeImportAttachmentByFilePath(long geodatabaseHandle,
			int tableIndex, long objectId, long attachmentId, String path);

	private void importFeaturesByFilePath(String path, int layerId,
			boolean clearCache, boolean forceLocal) throws IOException {
		// Passes true for the native isReadOnly flag on every import.
		this.nativeImportFeaturesByFilePath(getHandle(), layerId, path, true, clearCache, forceLocal);
	}

	private void importAttachmentInfosByFilePath(long objectId, String path)
			throws IOException {
		if (path != null) {
			this.nativeImportAttachmentInfosByFilePath(getHandle(),
					layerIndex, objectId, path);
		}
	}

	private void importAttachmentByFilePath(long objectId, long attachmentId,
			String path) {
		if (path != null) {
			this.nativeImportAttachmentByFilePath(getHandle(), layerIndex,
					objectId, attachmentId, path);
		}
	}

	/**
	 * Each of these three getters asks the native store for a JSON list of pending attachment
	 * edits and parses it into maps.
	 */
	protected List<Map<String, Object>> getAddedAttachments() {
		return parseAttachmentAttributes(nativeGetInsertedAttachmentJSONMap(getHandle(), layerIndex));
	}

	protected List<Map<String, Object>> getDeletedAttachments() {
		return parseAttachmentAttributes(nativeGetDeletedAttachmentJSONMap(getHandle(), layerIndex));
	}

	protected List<Map<String, Object>> getUpdatedAttachments() {
		return parseAttachmentAttributes(nativeGetUpdatedAttachmentJSONMap(getHandle(), layerIndex));
	}

	native boolean nativeFeatureHasNoAttachments(long geodatabaseHandle,
			int tableIndex, long objectId);

	native String nativeGetInsertedAttachmentJSONMap(long geodatabaseHandle,
			int tableIndex);

	native String nativeGetDeletedAttachmentJSONMap(long geodatabaseHandle,
			int tableIndex);

	native String nativeGetUpdatedAttachmentJSONMap(long geodatabaseHandle,
			int tableIndex);

	native void nativeDeleteAllRows(long geodatabaseHandle, int tableIndex,
			boolean removeLocalEdits);

	native long nativeStartUploadFeatures(long geodatabaseHandle, int tableIndex);

	native void nativeAcknowledgeServiceFeatureEdits(long geodatabaseHandle,
			int tableIndex, long handle, long[] localIds,
			long[] serverIds, long[] unsuccessfulIds);

	native long nativeStartUploadAttachments(long geodatabaseHandle, int tableIndex);

	native void nativeAcknowledgeServiceAttachmentEdits(long geodatabaseHandle,
			int tableIndex, long handle, long[] localIds,
			long[] serverIds, long[] unsuccessfulIds);

	/**
	 * Expects a shape such as {"attachmentattributes":[{"attachment":{...}}, ...]} and reads each
	 * attachment object into a typed map. Null input yields an empty list, input that is not an
	 * object yields null, and parse failures are wrapped in a RuntimeException.
	 */
	private List<Map<String, Object>> parseAttachmentAttributes(String jsonMap) {
		List<Map<String, Object>> attachmentAttributes = new ArrayList<Map<String, Object>>();
		try {
			if (jsonMap != null) {
				JsonParser parser = EsriJsonUtils.createParser(jsonMap);
				if (!EsriJsonUtils.atStartObject(parser)) {
					return null;
				}
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String fieldName = parser.getCurrentName();
					if ("attachmentattributes".equals(fieldName)) {
						while (parser.nextToken() != JsonToken.END_ARRAY) {
							fieldName = parser.getCurrentName();
							if ("attachment".equals(fieldName)) {
								parser.nextToken();
								attachmentAttributes.add(
										EsriJsonUtils.readTypedMap(parser));
							}
						}
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return attachmentAttributes;
	}

	/**
	 * Retrieves the Geodatabase object ID for the given server ID. Throws an
	 * IllegalArgumentException if no corresponding Geodatabase ID was found.
	 */
	public long lookupObjectID(long id) {
		// Sends one id to the native check and returns the first id it gives back; an empty or
		// null answer throws.
		long[] results = nativeCheckIDs(getHandle(), layerIndex,
				new long[] { id });
		if (results == null || results.length == 0) {
			throw new IllegalArgumentException("Object ID does not match a "
					+ "feature in the table.");
		}
		return results[0];
	}
}
