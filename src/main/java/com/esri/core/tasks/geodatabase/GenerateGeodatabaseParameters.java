package com.esri.core.tasks.geodatabase;

import com.esri.core.ags.FeatureServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.MultiPoint;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskInput;
import com.esri.core.internal.util.EsriJsonUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Parameters object used to generate a geodatabase from a feature service.
 * 
 */
public class GenerateGeodatabaseParameters extends TaskInput {
	private static final String REPLICA_OPTIONS_FIELD = "replicaOptions";
	private static final String SYNC_MODEL_FIELD = "syncModel";
	private static final String CLIENT_TIME_FIELD = "clientTime";
	private static final String TRANSPORT_TYPE_FIELD = "transportType";
	private static final String DATA_FORMAT_FIELD = "dataFormat";
	private static final String RETURN_ATTACHMENTS_DATA_BY_URL_FIELD = "returnAttachmentDatabyURL";
	private static final String GEOMETRY_TYPE_FIELD = "geometryType";
	private static final String IN_SR_FIELD = "inSR";
	private static final String REPLICA_SR_FIELD = "replicaSR";
	private static final String GEOMETRY_FIELD = "geometry";
	private static final String LAYER_QUERIES_FIELD = "layerQueries";
	private static final String ASYNC_FIELD = "async";
	private static final String LAYERS_FIELD = "layers";
	private static final String RETURN_ATTACHMENTS_FIELD = "returnAttachments";
	private static final String REPLICA_NAME_FIELD = "replicaName";

    private static final long serialVersionUID = 1L;

	private String _replicaName;

	private Geometry _replicaExtent;
	private int[] _layerIds;
	private LayerQueries _queries;
	private boolean _returnAttachments;
	private SpatialReference _inSpatialRef;
	private SpatialReference _outSpatialRef;
	/**
	 * Defaults to the per-geodatabase model until a constructor, setter or fromJson changes it.
	 */
	private SyncModel _syncModel = SyncModel.GEODATABASE;

	private String _replicaOptions;

	/**
	 * Chooses between the register-existing-data request and the normal generate request, both in
	 * serialization and in validation.
	 */
	private boolean _isForRegisterGeodatabase = false;

	/**
	 * Used only by fromJson, which fills the fields directly.
	 */
	private GenerateGeodatabaseParameters() {
	}

	/**
	 * Creates parameters for registering existing geodatabase data.
	 * 
	 * @param syncInfoJson
	 *          JSON describing the existing data; it is sent as the
	 *          registerExistingData replica option.
	 */
	public GenerateGeodatabaseParameters(String syncInfoJson) throws IOException {
		// syncInfoJson is spliced in without quoting, so it must already be a JSON value; for
		// example "{}" yields {"registerExistingData":{}}.
		_replicaOptions = "{\"registerExistingData\":" + syncInfoJson + "}";
		_isForRegisterGeodatabase = true;
	}

	/**
	 * Creates Generate Geodatabase Parameters object. The values are not
	 * validated here; see {@link #validate()}.
	 * 
	 * @param layerIds
	 *          The layer IDs to include.
	 * @param queries
	 *          Per-layer queries, may be null.
	 * @param geodatabaseExtent
	 *          The extent of the data the client wants to take offline.
	 * @param geodatabaseSpatialReference
	 *          Spatial reference of the extent.
	 * @param returnAttachments
	 *          Whether attachments are returned.
	 * @param syncModel
	 *          Layer or Geodatabase.
	 * @param outSpatialRef
	 *          Geodatabase output spatial reference, may be null.
	 */
	public GenerateGeodatabaseParameters(int[] layerIds, LayerQueries queries, Geometry geodatabaseExtent,
			SpatialReference geodatabaseSpatialReference, boolean returnAttachments, SyncModel syncModel,
			SpatialReference outSpatialRef) {
		_layerIds = layerIds;
		_queries = queries;
		_replicaExtent = geodatabaseExtent;
		_inSpatialRef = geodatabaseSpatialReference;
		_outSpatialRef = outSpatialRef;
		_returnAttachments = returnAttachments;
		_syncModel = syncModel;
	}

	/**
	 * Creates Generate Geodatabase Parameters object using the service's initial
	 * extent and spatial reference.
	 * 
	 * @param featureServerInfo
	 *          A FeatureServiceInfo object. Can not be null.
	 */
	public GenerateGeodatabaseParameters(FeatureServiceInfo featureServerInfo) {

		// Takes the extent and spatial reference from the service's initial extent.
		this(featureServerInfo, featureServerInfo.getInitialExtent(), featureServerInfo.getSpatialReference());

	}

	/**
	 * Creates Generate Geodatabase Parameters object.
	 * 
	 * @param featureServerInfo
	 *          A FeatureServiceInfo object. Can not be null.
	 * @param geodatabaseExtent
	 *          The extent of the data the client wants to take offline.
	 * @param geodatabaseSpatialReference
	 *          Spatial reference of the extent.
	 */
	public GenerateGeodatabaseParameters(FeatureServiceInfo featureServerInfo, Geometry geodatabaseExtent,
			SpatialReference geodatabaseSpatialReference) {
		this(featureServerInfo, geodatabaseExtent, geodatabaseSpatialReference, null, false);
	}

	/**
	 * Creates Generate Geodatabase Parameters object from a FeatureServiceInfo.
	 * 
	 * @param featureServerInfo
	 *          A FeatureServiceInfo object. Can not be null.
	 * @param geodatabaseExtent
	 *          The extent of the data the client wants to take offline.
	 * @param geodatabaseSpatialReference
	 *          Spatial reference of the extent.
	 * @param queries
	 *          Per-layer queries, may be null.
	 */
	public GenerateGeodatabaseParameters(FeatureServiceInfo featureServerInfo, Geometry geodatabaseExtent,
			SpatialReference geodatabaseSpatialReference, LayerQueries queries, boolean returnAttachments) {
		// The layer IDs come from the service, and the output spatial reference is left unset so
		// no replicaSR is sent.
		this(featureServerInfo.getLayerIds(), queries, geodatabaseExtent, geodatabaseSpatialReference,
				returnAttachments, determineSyncModel(featureServerInfo), null);
	}

	/**
	 * Creates Generate Geodatabase Parameters object.
	 * 
	 * @param layerIds
	 *          The layer IDs to include.
	 * @param geodatabaseExtent
	 *          The extent of the data the client wants to take offline.
	 * @param inSpatialRef
	 *          Spatial reference of the extent.
	 */
	public GenerateGeodatabaseParameters(int[] layerIds, Geometry geodatabaseExtent, SpatialReference inSpatialRef,
			boolean returnAttachments, SyncModel syncModel) {
		this(layerIds, null, geodatabaseExtent, inSpatialRef, returnAttachments, syncModel, null);
	}

	/**
	 * Creates Generate Geodatabase Parameters object.
	 * 
	 * @param layerIds
	 *          The layer IDs to include.
	 * @param geodatabaseExtent
	 *          The extent of the data the client wants to take offline.
	 * @param inSpatialRef
	 *          Spatial reference of the extent.
	 * @param outSpatialRef
	 *          Geodatabase output spatial reference.
	 */
	public GenerateGeodatabaseParameters(int[] layerIds, Geometry geodatabaseExtent, SpatialReference inSpatialRef,
			boolean returnAttachments, SyncModel syncModel, SpatialReference outSpatialRef) {
		this(layerIds, null, geodatabaseExtent, inSpatialRef, returnAttachments, syncModel, outSpatialRef);
	}

	/**
	 * For internal use. Generates the request parameters based on task input.
	 * 
	 * @throws Exception
	 * 
	 */
	@Override
	public Map<String, String> generateRequestParams() throws Exception {

		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("f", "json");
		if (_replicaName != null && _replicaName.length() > 0) {
			parameters.put(REPLICA_NAME_FIELD, _replicaName);
		}

		// In register mode only the replica options go out; layers, queries, extent, spatial
		// references and sync model are ignored even when set.
		if (!_isForRegisterGeodatabase) {
			if (_layerIds != null) {
				parameters.put(LAYERS_FIELD, EsriJsonUtils.joinIntArray(_layerIds));
			}

			if (_queries != null && _queries.size() > 0) {
				parameters.put(LAYER_QUERIES_FIELD, _queries.toJson());
			}

			if (_replicaExtent != null) {
				parameters.put(GEOMETRY_FIELD, GeometryEngine.geometryToJson(null, _replicaExtent));
			}

			parameters.put(GEOMETRY_TYPE_FIELD, EsriJsonUtils.geometryTypeToString(_replicaExtent.getType()));

			if (_inSpatialRef != null) {
				parameters.put(IN_SR_FIELD, new Integer(_inSpatialRef.getID()).toString());
			}

			if (_outSpatialRef != null) {
				parameters.put(REPLICA_SR_FIELD, new Integer(_outSpatialRef.getID()).toString());
			}

			parameters.put(RETURN_ATTACHMENTS_FIELD, _returnAttachments ? "true" : "false");
			parameters.put(SYNC_MODEL_FIELD, _syncModel.getValue());
			parameters.put(DATA_FORMAT_FIELD, "sqlite");
		} else {
			parameters.put(REPLICA_OPTIONS_FIELD, _replicaOptions);
			// Register mode asks for JSON output, while the normal path at the branch above asks
			// for sqlite.
			parameters.put(DATA_FORMAT_FIELD, "json");
		}

		parameters.put(TRANSPORT_TYPE_FIELD, "esriTransportTypeUrl");
		parameters.put(ASYNC_FIELD, "true");
		parameters.put(RETURN_ATTACHMENTS_DATA_BY_URL_FIELD, "false");
		// clientTime is the current time in epoch milliseconds, so two calls on the same object
		// never give identical maps.
		parameters.put(CLIENT_TIME_FIELD, new Long(System.currentTimeMillis()).toString());

		return parameters;
	}

	/**
	 * For internal use. Validates the input.
	 */
	@Override
	public boolean validate() {
		boolean isValid = true;
		if (!_isForRegisterGeodatabase) {
			// Which fields are required depends on the mode; an empty layer array fails here just
			// as a null one does.
			isValid = _replicaExtent != null && _layerIds != null && _layerIds.length > 0;
		} else {
			isValid = _replicaOptions != null && _replicaOptions.length() > 0;
		}
		return isValid;
	}

	/**
	 * Layer IDs to include in the geodatabase.
	 */
	public int[] getLayerIds() {
		return _layerIds;
	}

	/**
	 * Layer IDs to include in the geodatabase.
	 * 
	 * @param layerIds
	 *          Can't be null or empty
	 */
	public void setLayerIds(int[] layerIds) {
		// Null or empty arrays are rejected here, although the constructors accept them and leave
		// the check to validate().
		if (layerIds != null && layerIds.length >= 1) {
			_layerIds = layerIds;
		} else {
			throw new IllegalArgumentException("Layer IDs should contain at least one layer");
		}
	}

	/**
	 * Per-layer queries sent with the request.
	 */
	public LayerQueries getQueries() {
		return _queries;
	}

	/**
	 * Per-layer queries sent with the request.
	 * 
	 * @param queries
	 *          Can not be null
	 */
	public void setQueries(LayerQueries queries) {
		// Once set, queries cannot be cleared back to null through this setter.
		if (queries != null) {
			_queries = queries;
		} else {
			throw new IllegalArgumentException("Layer queries must be non-null");
		}
	}

	/**
	 * Geodatabase data extent.
	 */
	public Geometry getExtent() {
		return _replicaExtent;
	}

	/**
	 * @see #getExtent()
	 */
	public void setExtent(Geometry replicaExtent) {
		if (replicaExtent != null) {
			_replicaExtent = replicaExtent;
		} else {
			throw new IllegalArgumentException("Geodatabase data extent must be non-null");
		}
	}

	/**
	 * Geodatabase synchronization model information (per-layer or per-geodatabase)
	 */
	public SyncModel getSyncModel() {
		return _syncModel;
	}

	/**
	 * @see #getSyncModel()
	 * @param syncModel
	 *          Can't be null
	 */
	public void setSyncModel(SyncModel syncModel) {
		if (syncModel != null) {
			_syncModel = syncModel;
		} else {
			throw new IllegalArgumentException("Sync model must be either LAYER or REPLICA");
		}
	}

	/**
	 * Input spatial reference for the provided extent geometry
	 */
	public SpatialReference getInSpatialRef() {
		return _inSpatialRef;
	}

	/**
	 * Set the spatial reference of the extent
	 * 
	 * @param inSpatialRef
	 *          Any not null value
	 */
	public void setInSpatialRef(SpatialReference inSpatialRef) {
		if (inSpatialRef != null) {
			_inSpatialRef = inSpatialRef;
		} else {
			throw new IllegalArgumentException("Spatial reference for geodatabase extent must be non-null");
		}
	}

	/**
	 * Output spatial reference for the geodatabase that will be generated
	 */
	public SpatialReference getOutSpatialRef() {
		return _outSpatialRef;
	}

	/**
	 * @see #getOutSpatialRef()
	 */
	public void setOutSpatialRef(SpatialReference outSpatialRef) {
		// The output spatial reference is optional at construction, but once set it cannot be
		// cleared through this setter.
		if (outSpatialRef != null) {
			_outSpatialRef = outSpatialRef;
		} else {
			throw new IllegalArgumentException("Spatial reference for geodatabase extent must be non-null");
		}
	}

	/**
	 * Whether attachments are requested along with features
	 */
	public boolean isReturnAttachments() {
		return _returnAttachments;
	}

	/**
	 * @see #isReturnAttachments()
	 */
	public void setReturnAttachments(boolean returnAttachments) {
		_returnAttachments = returnAttachments;
	}

	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator gen = EsriJsonUtils.createGenerator(writer);
		gen.writeStartObject();
		if (_replicaName != null && _replicaName.length() > 0) {
			gen.writeStringField(REPLICA_NAME_FIELD, _replicaName);
		}
		if (!_isForRegisterGeodatabase) {
			gen.writeFieldName(LAYERS_FIELD);
			// Written raw, in brackets, so the joined IDs appear as a JSON array.
			gen.writeRawValue("[" + EsriJsonUtils.joinIntArray(_layerIds) + "]");
			if (_queries != null && _queries.size() > 0) {
				gen.writeStringField(LAYER_QUERIES_FIELD, _queries.toJson());
			}
			gen.writeFieldName(GEOMETRY_FIELD);
			// The extent is written together with _inSpatialRef, so fromJson recovers both the
			// geometry and inSR from this one field.
			gen.writeRawValue(GeometryEngine.geometryToJson(_inSpatialRef, _replicaExtent));
			if (_outSpatialRef != null) {
				gen.writeNumberField(REPLICA_SR_FIELD, _outSpatialRef.getID());
			}
			gen.writeBooleanField(RETURN_ATTACHMENTS_FIELD, _returnAttachments);
			gen.writeStringField(SYNC_MODEL_FIELD, _syncModel.getValue());
		} else {
			gen.writeStringField(REPLICA_OPTIONS_FIELD, _replicaOptions);
		}
		gen.writeEndObject();
		gen.close();
		return writer.toString();
	}

	public static GenerateGeodatabaseParameters fromJson(JsonParser parser) throws Exception {
		GenerateGeodatabaseParameters params = null;
		// Returns null when the parser is not at the start of an object.
		if (EsriJsonUtils.atStartObject(parser)) {
			params = new GenerateGeodatabaseParameters();

			// Each pass reads the field name, then advances to its value before dispatching on the
			// name.
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String currentName = parser.getCurrentName();
				parser.nextToken();
				if (currentName.equals(REPLICA_NAME_FIELD)) {
					params._replicaName = parser.getText();
				} else if (currentName.equals(REPLICA_OPTIONS_FIELD)) {
					params._replicaOptions = parser.getText();
					// The presence of replicaOptions alone switches the object into register mode.
					params._isForRegisterGeodatabase = true;
				} else if (currentName.equals(LAYERS_FIELD)) {
					List<Integer> layerIds = new ArrayList<Integer>();
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						layerIds.add(parser.getIntValue());
					}
					params._layerIds = new int[layerIds.size()];
					for (int i = 0; i < layerIds.size(); i++) {
						params._layerIds[i] = layerIds.get(i);
					}
				} else if (currentName.equals(LAYER_QUERIES_FIELD)) {
					params._queries = LayerQueries.fromJson(parser);
				} else if (currentName.equals(GEOMETRY_FIELD)) {
					MapGeometry geometry = GeometryEngine.jsonToGeometry(parser);
					params._replicaExtent = geometry.getGeometry();
					// The input spatial reference comes from the geometry's own JSON, not from a
					// separate inSR field.
					params._inSpatialRef = geometry.getSpatialReference();
				} else if (currentName.equals(REPLICA_SR_FIELD)) {
					params._outSpatialRef = SpatialReference.create(parser.getIntValue());
				} else if (currentName.equals(RETURN_ATTACHMENTS_FIELD)) {
					params._returnAttachments = parser.getBooleanValue();
				} else if (currentName.equals(SYNC_MODEL_FIELD)) {
					params._syncModel = SyncModel.fromString(parser.getText());
				} else {
					// Unknown fields are skipped whole, including any nested object or array they
					// hold.
					parser.skipChildren();
				}
			}
		}
		return params;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Spatial references contribute only their IDs, matching equals, which also compares IDs
		// only.
		result = prime * result + ((_inSpatialRef == null) ? 0 : _inSpatialRef.getID());
		result = prime * result + ((_outSpatialRef == null) ? 0 : _outSpatialRef.getID());
		result = prime * result + (_isForRegisterGeodatabase ? 1231 : 1237);
		result = prime * result + Arrays.hashCode(_layerIds);
		// Queries hash through their array form so that equal contents give equal hashes.
		result = prime * result + ((_queries == null) ? 0 : Arrays.hashCode(_queries.toArray()));
		result = prime * result + ((_replicaExtent == null) ? 0 : generateGeometryHashcode(_replicaExtent));
		result = prime * result + ((_replicaName == null) ? 0 : _replicaName.hashCode());
		result = prime * result + ((_replicaOptions == null) ? 0 : _replicaOptions.hashCode());
		result = prime * result + (_returnAttachments ? 1231 : 1237);
		// Hashing the sync model by its name keeps the value stable across runs, unlike the enum's
		// identity hash.
		result = prime * result + ((_syncModel != null) ? _syncModel.toString().hashCode() : 0);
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
		GenerateGeodatabaseParameters other = (GenerateGeodatabaseParameters) obj;
		if (_inSpatialRef == null) {
			if (other._inSpatialRef != null)
				return false;
		} else if (other._inSpatialRef == null || _inSpatialRef.getID() != other._inSpatialRef.getID())
			return false;
		if (_outSpatialRef == null) {
			if (other._outSpatialRef != null)
				return false;
		} else if (other._outSpatialRef == null || _outSpatialRef.getID() != other._outSpatialRef.getID())
			return false;
		if (_isForRegisterGeodatabase != other._isForRegisterGeodatabase)
			return false;
		if (!Arrays.equals(_layerIds, other._layerIds))
			return false;
		if (_queries == null) {
			if (other._queries != null)
				return false;
		} else if (!_queries.equals(other._queries))
			return false;
		if (_replicaExtent == null) {
			if (other._replicaExtent != null)
				return false;
		} else if (!GeometryEngine.equals(_replicaExtent, other._replicaExtent, _inSpatialRef))
			return false;
		if (_replicaName == null) {
			if (other._replicaName != null)
				return false;
		} else if (!_replicaName.equals(other._replicaName))
			return false;
		if (_replicaOptions == null) {
			if (other._replicaOptions != null)
				return false;
		} else if (!_replicaOptions.equals(other._replicaOptions))
			return false;
		if (_returnAttachments != other._returnAttachments)
			return false;
		// Identity comparison is enough here because SyncModel values are enum constants.
		if (_syncModel != other._syncModel)
			return false;
		return true;
	}

	private static SyncModel determineSyncModel(FeatureServiceInfo featureServerInfo) {
		// Per-layer sync is chosen whenever the service supports it; otherwise the whole
		// geodatabase is synced.
		return featureServerInfo.getSyncCapabilities().isPerLayerSyncSupported() ? SyncModel.LAYER : SyncModel.GEODATABASE;
	}

	private int generateGeometryHashcode(Geometry replicaExtent) {
		int result = 1;
		if (replicaExtent != null) {
			// Vertices are folded in order, so the same shape with its vertices listed in a
			// different order hashes differently.
			if (replicaExtent instanceof MultiPath) {
				MultiPath multiPath = (MultiPath) replicaExtent;
				for (int i = 0; i < multiPath.getPointCount(); i++) {
					result = generatePointHashCode(31, result, multiPath.getPoint(i));
				}
			} else if (replicaExtent instanceof MultiPoint) {
				MultiPoint multiPath = (MultiPoint) replicaExtent;
				for (int i = 0; i < multiPath.getPointCount(); i++) {
					result = generatePointHashCode(31, result, multiPath.getPoint(i));
				}
			} else if (replicaExtent instanceof Envelope) {
				Envelope envelope = (Envelope) replicaExtent;
				// Corners go in a fixed order, upper-left to lower-right, so equal envelopes
				// always give equal hashes.
				result = generatePointHashCode(31, result, envelope.getUpperLeft());
				result = generatePointHashCode(31, result, envelope.getUpperRight());
				result = generatePointHashCode(31, result, envelope.getLowerLeft());
				result = generatePointHashCode(31, result, envelope.getLowerRight());
			} else {
				// Any geometry that is not a multipath, multipoint or envelope is treated as a
				// Point.
				Point point = (Point) replicaExtent;
				result = generatePointHashCode(31, result, point);
			}
		}
		return result;
	}

	/**
	 * Worked example: prime 31, retVal 1 and coordinate hashes hx and hy give 31 + hx + hy; int
	 * overflow simply wraps around.
	 */
	private int generatePointHashCode(int prime, int retVal, Point curPoint) {
		retVal = prime * retVal + (Double.valueOf(curPoint.getX()).hashCode());
		retVal += Double.valueOf(curPoint.getY()).hashCode();
		return retVal;
	}
}
