package com.esri.android.map;

import android.util.Log;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.popup.FeatureTablePopupInfo;
import com.esri.android.map.popup.PopupLayer;
import com.esri.core.geodatabase.GeodatabaseFeatureServiceTable;
import com.esri.core.geodatabase.GeodatabaseFeatureTable;
import com.esri.core.geodatabase.GeopackageFeatureTable;
import com.esri.core.geodatabase.ShapefileFeatureTable;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;
import com.esri.core.map.GraphicsUtil;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.renderer.Renderer;
import com.esri.core.table.FeatureTable;
import com.esri.core.table.TableException;
import com.esri.core.tasks.query.QueryParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonParser;

/**
 * 
 * FeatureLayer is a layer type that builds upon the {@link FeatureTable}
 * 
 */
public class FeatureLayer extends Layer implements PopupLayer {

	/**
	 * Indicates the mode to merge queried features in to the selection
	 */
	public static enum SelectionMode {
		ADD, NEW, SUBTRACT
	}

	private static final String MSG_NOT_INITIALIZED = "The layer is not initialized or initialization failed.";
	private static final String MSG_NULL_TABLE = "The argument featureTable cannot be null.";
	private static final String MSG_GEODATABASE_NOT_INITIALIZED = "The associated geodatabase is not initialized yet.";
	private static final String MSG_INVALID_OID = "The argument oid has to be greater or equal zero.";
	private static final String MSG_NULL_OIDS = "The argument oids cannot be null.";
	private static final String MSG_INVALID_TABLE = "FeatureTable is invalid";

	private static final String TAG = FeatureLayer.class.getSimpleName();

	// The renderer of current layer.
	private Renderer renderer;

	// Indicates if layer labels are enabled
	private boolean labelsEnabled = false;

	// The definition expression applied to this layer.
	private String definitionExpression;

	private Future<Void> fetchTask = null;

	private final FeatureTable featureTable;

	/**
	 * Creates a FeatureLayer for the given FeatureTable.
	 * 
	 * @param featureTable
	 *            the feature table backing this layer
	 */
	public FeatureLayer(FeatureTable featureTable) {

		super(false);

		if (featureTable == null) {

			throw new IllegalArgumentException(MSG_NULL_TABLE);

		} else {

			this.featureTable = featureTable;
		}

		// Geodatabase tables first set the layer URL from the service or file path, then run
		// initLayer; other tables go straight to initLayer with no URL set.
		if (featureTable instanceof GeodatabaseFeatureTable) {

			// Assigned before initFromGeodatabase because initLayer, which it calls, picks the
			// native init path from this flag.
			this.isGeodatabaseTable = true;

			this.initFromGeodatabase((GeodatabaseFeatureTable) featureTable);

		} else {
			this.isGeodatabaseTable = false;

			initLayer();
		}

		// Update popup information for this FeatureLayer
		Map<Integer, ArcGISPopupInfo> popupInfo = new HashMap<Integer, ArcGISPopupInfo>();
		// Runs after initialization so the popup picks up the scale range and table name already
		// applied to the layer.
		FeatureTablePopupInfo featureTablePopupInfo = this.createPopupInfo();
		popupInfo.put(0, featureTablePopupInfo);
		this.setPopupInfos(popupInfo);
	}

	/**
	 * Creates the default Popup Info from the FeatureTable attached to the
	 * FeatureLayer. Each field of the FeatureTable gets a field info; fields
	 * of type 100 and 80 are hidden and not editable.
	 * 
	 * @return the created FeatureTablePopupInfo object.
	 */
	public FeatureTablePopupInfo createPopupInfo() {
		PopupInfo popupInfo = new PopupInfo();
		popupInfo.setMaxScale(getMaxScale());
		popupInfo.setMinScale(getMinScale());

		LinkedHashMap<String, PopupFieldInfo> popupFieldInfos = new LinkedHashMap<String, PopupFieldInfo>();

		for (Field field : featureTable.getFields()) {

			PopupFieldInfo fieldInfo = new PopupFieldInfo();

			fieldInfo.setFieldName(field.getName());
			fieldInfo.setLabel(field.getAlias());
			// Fields of these types are hidden by default

			if (field.getFieldType() == 100
					|| field.getFieldType() == 80) {
				fieldInfo.setEditable(false);
				fieldInfo.setVisible(false);
			} else {
				fieldInfo.setEditable(field.isEditable());
			}

			popupFieldInfos.put(field.getName(), fieldInfo);
		}
		popupInfo.setFieldInfos(popupFieldInfos);
		popupInfo.setTitle(featureTable.getTableName());

		if (featureTable instanceof GeodatabaseFeatureTable) {
			GeodatabaseFeatureTable geodatabaseFeatureTable = (GeodatabaseFeatureTable) featureTable;
			popupInfo.setShowAttachments(geodatabaseFeatureTable
					.hasAttachments());
		}
		FeatureTablePopupInfo featureTablePopupInfo = new FeatureTablePopupInfo(
				popupInfo, this.getFeatureTable());

		if (featureTable instanceof GeodatabaseFeatureTable) {
			GeodatabaseFeatureTable geodatabaseFeatureTable = (GeodatabaseFeatureTable) featureTable;
			featureTablePopupInfo.setLayer(geodatabaseFeatureTable
					.getLayerServiceInfo());
		}

		return featureTablePopupInfo;
	}

	private void initFromGeodatabase(GeodatabaseFeatureTable geotable) {

		// A zero handle means the geodatabase has no live native object, so the layer cannot bind
		// to it and construction fails with an exception rather than a failed status.
		if ((geotable.getGeodatabase() == null)
				|| (geotable.getGeodatabase().getHandle() == 0)) {
			// Geodatabase is not initialized
			throw new IllegalStateException(MSG_GEODATABASE_NOT_INITIALIZED);

		} else if (geotable instanceof GeodatabaseFeatureServiceTable) {

			GeodatabaseFeatureServiceTable serviceTable = (GeodatabaseFeatureServiceTable) geotable;

			setUrl(serviceTable.getServiceUrl());

		}else{	
			setUrl(geotable.getGeodatabase().getPath());
		}
			
		initLayer();
	}

	/**
	 * Initializes this layer. This method is called by the constructor.
	 * 
	 */
	@Override
	protected void initLayer() {
		// create() runs only when no native layer exists yet, so calling initLayer again reuses
		// the existing handle instead of allocating a second one.
		if (nativeHandle == 0) {
			nativeHandle = create();
		}

		// A zero handle after create() only sets an error status here; the following native init
		// calls still run with that handle.
		if (nativeHandle == 0) {
			changeStatus(OnStatusChangedListener.STATUS.fromInt(-1000));
		}

		// Any exception from native init or from reading the table's extent is logged and turned
		// into a failed status, so the constructor never throws for these.
		try {
			boolean initialized = false;

			// isGeodatabaseTable is read here, so the constructor must assign it before calling
			// initFromGeodatabase or initLayer; a final field read before assignment would still
			// hold false.
			if (isGeodatabaseTable) {

				initialized = initNativeFromGeodatabase((GeodatabaseFeatureTable) featureTable);

			} else if (featureTable instanceof GeopackageFeatureTable) {

				initialized = initNativeFromGeopackage((GeopackageFeatureTable) featureTable);

			} else if (featureTable instanceof ShapefileFeatureTable) {

				initialized = initNativeFromShapefile((ShapefileFeatureTable) featureTable);
			}

			// A table of a type not matched above leaves initialized false and ends in the failed
			// status.
			if (initialized) {

				Envelope envelope = new Envelope();
				Geometry geometry = featureTable.getExtent();
				// A table without an extent leaves the full extent unset instead of storing an
				// empty envelope.
				if (geometry != null) {
					geometry.queryEnvelope(envelope);
					setFullExtent(envelope);
				}

				setDefaultSpatialReference(featureTable.getSpatialReference());
				setName(featureTable.getTableName());

				// Runs only after a successful native init, because the callback is enabled on the
				// native handle.
				createStatusHandler();

				changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
			} else {

				Log.e("ArcGIS", "url =" + getUrl() + " is invalid path.");
				changeStatus(OnStatusChangedListener.STATUS.fromInt(-1004));
			}

		} catch (Exception e) {

			Log.e("ArcGIS", "url =" + getUrl(), e);

			changeStatus(OnStatusChangedListener.STATUS.fromInt(-1004));
		}

	}

	private boolean initNativeFromGeodatabase(GeodatabaseFeatureTable geodatabaseTable) {

		long handle = (geodatabaseTable.getGeodatabase()).getHandle();
		int layerId = geodatabaseTable.getFeatureServiceLayerId();

		return nativeInitializeFromGDB(nativeHandle, handle, layerId);
	}

	private boolean initNativeFromGeopackage(
			GeopackageFeatureTable geopackageTable) {

		if ((geopackageTable.getGeopackage() == null)
				|| (geopackageTable.getGeopackage().getHandle() == 0)) {
			throw new IllegalStateException(MSG_INVALID_TABLE);
		}

		long handle = (geopackageTable.getGeopackage()).getHandle();

		String tableName = geopackageTable.getTableName();

		return nativeInitializeFromGpkg(nativeHandle, handle, tableName);
	}

	private boolean initNativeFromShapefile(ShapefileFeatureTable shapefileTable) {

		if (shapefileTable.getHandle() == 0) {
			throw new IllegalStateException(MSG_INVALID_TABLE);
		}

		// Shapefiles go through the GDB initializer with layer id -1, passing the shapefile's own
		// handle in place of a geodatabase handle.
		return nativeInitializeFromGDB(nativeHandle, shapefileTable.getHandle(), -1);
	}

	/**
	 * If the FeatureTable associated to this layer is of type
	 * GeodatabaseFeatureServiceTable (feature-service-based) the native
	 * callback gets enabled, unless FeatureRequestMode.MANUAL_CACHE is set.
	 */
	private void createStatusHandler() {
		// Only feature-service tables get native callbacks; in MANUAL_CACHE mode features are
		// fetched by the caller, so no callback is enabled.
		if (featureTable instanceof GeodatabaseFeatureServiceTable) {

			GeodatabaseFeatureServiceTable serviceTable = (GeodatabaseFeatureServiceTable) featureTable;
			if (serviceTable.getFeatureRequestMode() != GeodatabaseFeatureServiceTable.FeatureRequestMode.MANUAL_CACHE) {
				nativeEnableCallback(nativeHandle, true);
			}
		}

	}

	/**
	 * Create native layer
	 * 
	 * @return The created layer handle
	 */
	@Override
	protected long create() {
		return nativeCreateLayer();
	}

	/**
	 * Access the feature by the specified id for this layer. The feature
	 * contains geometry and attribute information.
	 * 
	 * @param oid
	 *            - The id of the feature.
	 * @return The feature for the specified id.
	 */
	public Feature getFeature(long oid) {
		try {
			return featureTable.getFeature(oid);
		} catch (TableException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Find the identifiers of features in the layer that intersect the
	 * specified location within the given tolerance.
	 * 
	 * @param screenX
	 *            the x location
	 * @param screenY
	 *            the y location
	 * @param tolerance
	 *            the tolerance in pixel
	 * @return an array of feature identifiers.
	 */
	public long[] getFeatureIDs(float screenX, float screenY, int tolerance) {
		// A maxFeatures of -1 is passed through to the native search as the limit.
		return this.getFeatureIDs(screenX, screenY, tolerance, -1);
	}

	/**
	 * Find the identifiers of features in the layer that intersect the
	 * specified location within the given tolerance.
	 * 
	 * @param screenX
	 *            the x location
	 * @param screenY
	 *            the y location
	 * @param tolerance
	 *            the tolerance in pixel
	 * @param maxFeatures
	 *            the max number of features to return
	 * @return an array of feature identifiers.
	 */
	public long[] getFeatureIDs(float screenX, float screenY, int tolerance,
			int maxFeatures) {
		if (nativeHandle == 0) {
			throw new IllegalStateException(MSG_NOT_INITIALIZED);
		}

		// The native call receives tolerance + 1, so a tolerance of 5 pixels is searched as 6; the
		// display callback handle is always 0 here.
		long[] ids = nativeGetFeaturesAt(nativeHandle, 0, screenX, screenY,
				tolerance + 1, maxFeatures);
		return ids;
	}

	/**
	 * Set label on or off. If true, it will turn on showing labels;
	 * 
	 * @param enable
	 *            - Enable or disable labels.
	 */
	public void setEnableLabels(boolean enable) {

		if (nativeHandle == 0) {
			throw new IllegalStateException(MSG_NOT_INITIALIZED);
		}

		labelsEnabled = enable;

		nativeEnableLabels(nativeHandle, labelsEnabled);
	}

	/**
	 * Get if the labels is currently enabled
	 * 
	 * @return true if labels are enabled
	 */
	public boolean isEnabledLabels() {
		return labelsEnabled;
	}

	/**
	 * Get the type of geometry of this layer derived from the underlying feature table.
	 *
	 * @return the geometry type.
	 */
	public com.esri.core.geometry.Geometry.Type getGeometryType() {
		if (nativeHandle == 0 || !isInitialized()) {
			throw new IllegalStateException(MSG_NOT_INITIALIZED);
		}

		int gt = nativeGetGeometryType(nativeHandle);

		Geometry.Type type = Geometry.Type.UNKNOWN;

		// Codes returned by the native layer are mapped to geometry types; any code not listed
		// yields UNKNOWN rather than an exception.
		switch (gt) {
		case 513:
			type = Geometry.Type.POINT;
			break;
		case 8710:
			type = Geometry.Type.MULTIPOINT;
			break;
		case 25607:
			type = Geometry.Type.POLYLINE;
			break;
		case 27656:
			type = Geometry.Type.POLYGON;
			break;
		case 3077:
			type = Geometry.Type.ENVELOPE;
			break;
		default:
			break;
		}

		return type;

	}

	/**
	 * Set the visibility of the feature specified by the given OID.
	 * 
	 * @param oid
	 *            - The id of the feature.
	 * @param visible
	 *            - The visibility of the feature.
	 */
	public void setFeatureVisible(long oid, boolean visible) {
		if (nativeHandle == 0) {
			throw new IllegalStateException(MSG_NOT_INITIALIZED);
		}
		// Only the OID sign is checked; an OID that does not exist is passed on to the native
		// layer unchanged.
		if (oid < 0) {
			throw new IllegalArgumentException(MSG_INVALID_OID);
		}

		nativeSetFeaturesVisible(nativeHandle, new long[] { oid }, visible);
	}

	/**
	 * Select the collection of features.
	 * 
	 * @param oids
	 *            - The ids of features.
	 * @param append
	 *            - The selection flag passed to the native layer.
	 */
	public void selectFeatures(long[] oids, boolean append) {
		if (nativeHandle == 0) {
			throw new IllegalStateException(MSG_NOT_INITIALIZED);
		}
		if (oids == null) {
			throw new IllegalArgumentException(MSG_NULL_OIDS);
		}

		nativeSetSelectionIDs(nativeHandle, oids, append);

	}

	/**
	 * Select a feature.
	 * 
	 * @param oid
	 *            - The id of the feature needed to be selected.
	 */
	public void selectFeature(long oid) {
		if (nativeHandle == 0) {
			throw new IllegalStateException(MSG_NOT_INITIALIZED);
		}
		// Always appends, so selecting one feature never clears an existing selection.
		selectFeatures(new long[] { oid }, true);
	}

	/**
	 * Unselect a collection of features.
	 * 
	 * @param featureResult
	 *            - The collection of feature to be unselected.
	 */
	public void unselectFeatures(FeatureResult featureResult) {
		long[] oids = toFeatureIds(featureResult);
		unselectFeatures(oids);
	}

	/**
	 * Unselect a collection of features.
	 * 
	 * @param oids
	 *            - The ids of feature to be unselected.
	 */
	public void unselectFeatures(long[] oids) {
		if (nativeHandle == 0) {
			throw new IllegalStateException(MSG_NOT_INITIALIZED);
		}

		nativeUnselectFeatures(nativeHandle, oids);
	}
	
	private static long[] toFeatureIds(FeatureResult featureResult) {
		ArrayList<Long> ids = new ArrayList<Long>();

		// The raw-type cast lets a FeatureResult be iterated as Feature; an empty result yields an
		// empty array.
		for (Feature feature : (Iterable<Feature>) (Iterable) featureResult) {
			ids.add(feature.getId());
		}

		// Boxed ids are copied into a primitive array because the native calls take long[].
		long[] oids = new long[ids.size()];
		int i = 0;
		for (Long id : ids) {
			oids[i++] = id;
		}
		
		return oids;
	}

	/**
	 * Unselect a feature.
	 * 
	 * @param oid
	 *            - The id of feature to be unselected.
	 */
	public void unselectFeature(long oid) {
		if (nativeHandle == 0) {
			throw new IllegalStateException(MSG_NOT_INITIALIZED);
		}

		nativeUnselectFeature(nativeHandle, oid);
	}

	/**
	 * Unselect all features currently in the selection
	 */
	public void clearSelection() {
		if (nativeHandle == 0) {
			throw new IllegalStateException(MSG_NOT_INITIALIZED);
		}

		nativeRemoveAllSelection(nativeHandle);
	}

	/**
	 * Get the renderer for this layer.
	 * 
	 * @return The renderer
	 */
	public Renderer getRenderer() {

		Renderer renderer = this.renderer;
		JsonParser jsonParser = null;

		try {

			// The native renderer is read only when none was set from Java; a renderer passed to
			// setRenderer is returned as is without asking the native layer.
			if (nativeHandle != 0 && this.renderer == null) {
				jsonParser = EsriJsonUtils.createParser(nativeGetRenderer(nativeHandle));

				if (jsonParser != null) {
					renderer = EsriJsonUtils.readFeatureRenderer(jsonParser);
				}
			}

		} catch (Exception e) {
			throw new RuntimeException(e);

		} finally {
			if (jsonParser != null) {
				try {
					jsonParser.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return renderer;
	}

	/**
	 * Set the renderer for this layer.
	 * 
	 * @param renderer
	 *            - The renderer used for displaying features in this layer.
	 */
	public void setRenderer(Renderer renderer) {
		try {
			// The field is stored even before initialization, so getRenderer returns it; a null
			// renderer is sent to the native layer as a null JSON string.
			this.renderer = renderer;

			if (nativeHandle != 0) {
				String json = renderer == null ? null : renderer.toJson();
				nativeSetRenderer(nativeHandle, json);
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Get all features in the collection of selected features.
	 * 
	 * @return List of Feature instances representing the selection in this
	 *         layer. If no features are currently in the selection, an empty
	 *         list is returned.
	 */
	public List<Feature> getSelectedFeatures() {

		List<Feature> result = new ArrayList<Feature>();
		long[] oids = this.getSelectionIDs();
		if (oids != null) {
			// Each id is looked up in the table one by one; an id the table rejects raises a
			// RuntimeException from getFeature.
			for (long oid : oids) {
				result.add(getFeature(oid));
			}
		}
		return result;
	}

	/**
	 * Get the identifiers of the selected features
	 * 
	 * @return a sorted array of object ids, or null
	 */
	public long[] getSelectionIDs() {
		// Returns null, not an empty array, when the layer has no native handle or the native side
		// returns null.
		long[] oids = null;
		if (nativeHandle != 0) {
			oids = nativeGetSelectionIDs(nativeHandle);
			if (oids != null) {
				// Sorted in place so callers always see ascending OIDs regardless of native order.
				Arrays.sort(oids);
			}
		}
		return oids;
	}

	/**
	 * Get the feature table used in this layer.
	 * 
	 * @return The feature table used in this layer.
	 */
	public FeatureTable getFeatureTable() {
		return featureTable;
	}

	/**
	 * Check if the feature is in the selection
	 * 
	 * @param oid
	 *            the id of the object
	 * @return True if the feature is in the selection.
	 */
	public boolean isFeatureSelected(long oid) {
		// Returns false instead of throwing when the layer has no native handle.
		if (nativeHandle != 0) {
			boolean result = nativeIsFeatureSelected(nativeHandle, oid);
			return result;
		}
		return false;
	}

	/**
	 * Select a collection of features in this layer from a query.
	 * 
	 * @param queryParams
	 *            The query parameters for the features.
	 * @param selectionMode
	 *            How the queried features are merged into the selection.
	 * @param callback
	 *            The callback listener which will be used to return the result
	 *            to the caller.
	 * @return The future for the query task
	 */
	public Future<FeatureResult> selectFeatures(QueryParameters queryParams,
			final SelectionMode selectionMode,
			final CallbackListener<FeatureResult> callback) {
		CallbackListener<FeatureResult> listener = new CallbackListener<FeatureResult>() {
			@Override
			public void onCallback(FeatureResult result) {
				// A null result skips the selection update but is still passed to the caller's
				// callback.
				if (result != null) {
					switch (selectionMode) {
					// NEW clears first and then appends, which replaces the current selection with
					// the query result.
					case NEW:
						clearSelection();
						selectResult(result);
						break;
					case ADD:
						selectResult(result);
						break;
					case SUBTRACT:
						unselectFeatures(result);
						break;
					default:
						// nothing
						break;
					}
				}

				// The caller is notified after the selection is updated, so its callback sees the
				// new selection.
				callback.onCallback(result);
			}

			@Override
			public void onError(Throwable e) {
				callback.onError(e);
			}

		};
		// The query runs asynchronously on the table; selection changes happen in the callback,
		// not before this returns.
		return this.featureTable.queryFeatures(queryParams, listener);
	}

	private void selectResult(FeatureResult result) {
		long[] oids = toFeatureIds(result);
		this.selectFeatures(oids, true);
	}

	/**
	 * Gets the color of the selection.
	 */
	public int getSelectionColor() {
		if (nativeHandle != 0) {
			return GraphicsUtil.abgrToColor(nativeGetSelectionColor(nativeHandle));
		}
		// Returns 0 before initialization instead of throwing.
		return 0;
	}

	/**
	 * Sets the width of the selection color of the layer.
	 * 
	 * @param highlightWidth
	 *            the width
	 */
	public void setSelectionColorWidth(int highlightWidth) {
		if (nativeHandle != 0)
			nativeSetSelectionColorWidth(nativeHandle, highlightWidth);
	}

	/**
	 * Sets the color of the selection.
	 * 
	 * @param selectionColor
	 *            The highlight color
	 */
	public void setSelectionColor(int selectionColor) {
		if (nativeHandle == 0) {
			throw new IllegalStateException(MSG_NOT_INITIALIZED);
		}
		nativeSetSelectionColor(nativeHandle, GraphicsUtil.colorToAbgr(selectionColor));
	}

    @Override
	public void recycle() {
		// A pending fetch is cancelled before the native layer is released so it does not complete
		// against a recycled layer.
		if (fetchTask != null) {
			fetchTask.cancel(true);
		}
		super.recycle();
	}

	@Override
	public boolean isPopupEditable(Feature feature) {

		boolean popupEditable = false;

		if (featureTable instanceof GeodatabaseFeatureTable) {

			GeodatabaseFeatureTable geodatabaseFeatureTable = (GeodatabaseFeatureTable) featureTable;
			String capabilities = geodatabaseFeatureTable.getCapabilities();

			// Editing needs a popup info and a capabilities string; without either the popup is
			// never editable.
			if (getPopupInfo(0) != null && capabilities != null) {

				popupEditable = true;

				// Capabilities are matched by substring. With Editing present but not Update, the
				// popup is still editable if neither Create nor Delete is listed.
				if (!capabilities.contains("Editing")) {
					popupEditable = false;
				} else if (!capabilities.contains("Update")
						&& (capabilities.contains("Create") || capabilities
								.contains("Delete"))) {
					popupEditable = false;
				} else if (feature != null) {
					popupEditable = geodatabaseFeatureTable.canUpdate(feature.getId());
				}
			}
		}
		return popupEditable;
	}

	@Override
	public boolean isPopupDeletable(Feature feature) {

		boolean popupDeletable = false;
		if (featureTable instanceof GeodatabaseFeatureTable) {

			GeodatabaseFeatureTable geodatabaseFeatureTable = (GeodatabaseFeatureTable) featureTable;
			String capabilities = geodatabaseFeatureTable.getCapabilities();

			if (getPopupInfo(0) != null && capabilities != null) {

				popupDeletable = true;

				// Same rules as isPopupEditable but keyed on Delete; with Editing present but not
				// Delete, the popup is still deletable if neither Create nor Update is listed.
				if (!capabilities.contains("Editing")) {
					popupDeletable = false;
				} else if (!capabilities.contains("Delete")
						&& (capabilities.contains("Create") || capabilities
								.contains("Update"))) {
					popupDeletable = false;
				} else if (feature != null && geodatabaseFeatureTable.getOwnershipBasedAccessControlForFeatures() != null) {
					popupDeletable = geodatabaseFeatureTable.canDelete(feature.getId());
				}
			}

		}
		return popupDeletable;
	}

	@Override
	public boolean isPopupAllowGeometryUpdate(Feature feature) {
		// Tables that are not geodatabase tables never allow geometry updates from a popup.
		return (featureTable instanceof GeodatabaseFeatureTable ? ((GeodatabaseFeatureTable) featureTable).canUpdateGeometry()
				: false);

	}

	/**
	 * The FeatureLayer Search Definition Expression
	 * 
	 * @param expression
	 *            the definition expression to apply
	 */
	public final void setDefinitionExpression(String expression) {
		// Stored even before initialization, so getDefinitionExpression returns it; it is sent to
		// the native layer only when a handle exists.
		definitionExpression = expression;
		if (nativeHandle != 0) {
			nativeSetDefinitionExpression(nativeHandle, expression);
		}
	}

	public String getDefinitionExpression() {
		return definitionExpression;
	}

	/**
	 * Request fetch new features from server for the given extent.
	 * 
	 * @param oids
	 *            the ids of the features already present
	 * @param envelope
	 *            xmin,ymin,xmax,ymax
	 * @param coordSys
	 *            the map scale
	 */
	protected void fetchFeatures(final long[] oids, final double[] envelope,
			final double coordSys) {
		FeatureTable table = this.featureTable;
		// Only feature-service tables fetch from a server; for other tables this does nothing.
		if (table instanceof GeodatabaseFeatureServiceTable) {
			GeodatabaseFeatureServiceTable serviceTable = (GeodatabaseFeatureServiceTable) table;

			// cancel previous task if it is running
			if (this.fetchTask != null) {
				this.fetchTask.cancel(true);
			}

			this.fetchTask = serviceTable.fetchFeatures(oids, envelope,
					coordSys);

		}
	}

	// / native methods
	private final boolean isGeodatabaseTable;

	/** Native function to create the layer */
	native long nativeCreateLayer();

	/** Native function to set enable callback */
	native void nativeEnableCallback(long nativeHandle, boolean enable);

	/** Native function to set labels on */
	native void nativeEnableLabels(long nativeHandle, boolean enable);

	/** Native function to get the feature IDs at a location */
	native long[] nativeGetFeaturesAt(long nativeHandle,
			long displayCallbackHandle, double screenX, double screenY,
			int tolerance, int maxFeatures);

	native int nativeGetGeometryType(long nativeHandle);

	/** Native function to get the renderer JSON */
	native byte[] nativeGetRenderer(long nativeHandle);

	/** Native function to get the selection color */
	native int nativeGetSelectionColor(long nativeHandle);

	/** Native function to get all selected features */
	native long[] nativeGetSelectionIDs(long nativeHandle);

	/** Native function to init FeatureLayer with native GDB */
	native boolean nativeInitializeFromGDB(long nativeHandle,
			long nativeLocalGeoDatabaseHandle, int layerId);

    /** Native function to init FeatureLayer with a native geopackage */
    native boolean nativeInitializeFromGpkg(long nativeHandle,
            long nativeLocalGeopackageHandle, String tableName);

    /** Native function to determine if a feature is selected */
	native boolean nativeIsFeatureSelected(long nativeHandle, long oid);

	/** Native function to remove all selection */
	native boolean nativeRemoveAllSelection(long nativeHandle);

	/** Native function to set the definition expression */
	native void nativeSetDefinitionExpression(long nativeHandle,
			String defExpression);

	/** Native function to set features' visiblity */
	native void nativeSetFeaturesVisible(long nativeHandle, long[] oids,
			boolean visible);

	/** Native function to set JSONRenderer */
	native boolean nativeSetRenderer(long nativeHandle, String json);

	/** Native function to set the selection color */
	native void nativeSetSelectionColor(long nativeHandle, int selectionColor);

	native void nativeSetSelectionColorWidth(long nativeHandle, int width);

	/**
	 * 
	 * Sets the identifiers of the features contained in the selection
	 * 
	 * @param nativeHandle
	 *            the pointer to the native representation of this layer
	 * @param oids
	 *            identifiers of the features to select
	 * @param append
	 *            the selection flag
	 * 
	 * @return true or false depending on if the features were selected
	 */
	native boolean nativeSetSelectionIDs(long nativeHandle, long[] oids,
			boolean append);

	/**
	 * 
	 * Unselects a feature with the given identifier contained in the selection
	 * 
	 * @param nativeHandle
	 *            the pointer to the native representation of this layer
	 * @param oid
	 *            the identifier of the feature to unselect
	 * 
	 * @return true or false depending on if the feature was unselected
	 */
	native boolean nativeUnselectFeature(long nativeHandle, long oid);

	/**
	 * 
	 * Unselects the features with the given identifiers contained in the
	 * selection
	 * 
	 * @param nativeHandle
	 *            the pointer to the native representation of this layer
	 * @param oids
	 *            the identifiers of the feature to unselect
	 * 
	 * @return true or false depending on if the features were unselected
	 */
	native boolean nativeUnselectFeatures(long nativeHandle, long[] oids);
}
