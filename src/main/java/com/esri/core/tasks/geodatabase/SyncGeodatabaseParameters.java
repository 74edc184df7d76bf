/*
 * Builds the request of a sync, per replica or per layer, and the JSON form the geodatabase
 * stores. generateRequestParams picks fields by sync model, adds the upload id when one is set,
 * and always adds the same fixed settings. toJson and fromJson convert to and from the stored
 * form; fromJson skips unknown fields. equals and hashCode compare the id, model, direction,
 * server generation and layers, but not uploadId.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.tasks.TaskInput;
import com.esri.core.internal.util.EsriJsonUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * What a sync of a registered geodatabase sends: its id on the server (replicaID), the sync
 * model, and the server generation reached, for the whole geodatabase (replicaServerGen and
 * syncDirection) or per layer (syncLayers). The geodatabase stores them as the JSON of toJson.
 */
public class SyncGeodatabaseParameters extends TaskInput {
	private static final long serialVersionUID = 1L;

	private static final String REPLICA_ID_FIELD = "replicaID";
	private static final String SYNC_MODEL_FIELD = "syncModel";
	private static final String SYNC_DIRECTION_FIELD = "syncDirection";
	private static final String REPLICA_SERVER_GEN_FIELD = "replicaServerGen";
	private static final String SYNC_LAYERS_FIELD = "syncLayers";

	private String geodatabaseId;

	/**
	 * No setter exists, so only fromJson changes the model; a new instance always syncs per
	 * replica.
	 */
	private SyncModel syncModel = SyncModel.GEODATABASE;

	private SyncDirection syncDirection = SyncDirection.BIDIRECTIONAL;

	/**
	 * Defaults to 0; requests send it only in the per-replica model, but toJson always stores it.
	 */
	private long geodatabaseServerGen;

	/**
	 * getSyncLayers returns this live list, so callers add layers to it directly; fromJson
	 * replaces it.
	 */
	private List<LayerSyncInfo> syncLayers = new ArrayList<LayerSyncInfo>();

	/**
	 * Sent in requests only; toJson, equals and hashCode leave it out.
	 */
	private String uploadId;

	public String getGeodatabaseId() {
		return geodatabaseId;
	}

	public void setGeodatabaseId(String geodatabaseId) {
		this.geodatabaseId = geodatabaseId;
	}

	public SyncModel getSyncModel() {
		return syncModel;
	}

	public SyncDirection getSyncDirection() {
		return syncDirection;
	}

	public void setSyncDirection(SyncDirection syncDirection) {
		this.syncDirection = syncDirection;
	}

	public void setGeodatabaseServerGen(long geodatabaseServerGen) {
		this.geodatabaseServerGen = geodatabaseServerGen;
	}

	public List<LayerSyncInfo> getSyncLayers() {
		return syncLayers;
	}

	/**
	 * The id of the uploaded client delta that this sync applies; null when nothing was uploaded.
	 */
	public void setUploadId(String uploadId) {
		this.uploadId = uploadId;
	}

	@Override
	public boolean validate() {
		// Checks only the id, so a per-layer sync with no layers still passes.
		return geodatabaseId != null && geodatabaseId.length() > 0;
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put(REPLICA_ID_FIELD, geodatabaseId);
		params.put(SYNC_MODEL_FIELD, syncModel.getValue());
		// Per replica, one direction and one generation cover the whole geodatabase: BIDIRECTIONAL
		// with generation 42 sends syncDirection=bidirectional and replicaServerGen=42. Per layer,
		// these go inside each syncLayers entry.
		if (syncModel == SyncModel.GEODATABASE) {
			params.put(SYNC_DIRECTION_FIELD, syncDirection.getValue());
			params.put(REPLICA_SERVER_GEN_FIELD, String.valueOf(geodatabaseServerGen));
		} else {
			StringWriter writer = new StringWriter();
			JsonGenerator gen = EsriJsonUtils.createGenerator(writer);
			writeSyncLayers(gen);
			gen.close();
			params.put(SYNC_LAYERS_FIELD, writer.toString());
		}
		// The upload format is sent only together with an upload id.
		if (uploadId != null) {
			params.put("editsUploadID", uploadId);
			params.put("editsUploadFormat", "sqlite");
		}
		// These values are the same for every sync request.
		params.put("dataFormat", "sqlite");
		params.put("transportType", "esriTransportTypeUrl");
		params.put("rollbackOnFailure", "true");
		params.put("closeReplica", "false");
		params.put("returnIdsForAdds", "false");
		params.put("async", "true");
		return params;
	}

	/**
	 * The stored form. For registering, the id is left out: the server gives a new one.
	 */
	public String toJson(boolean forRegistration) throws IOException {
		StringWriter writer = new StringWriter();
		JsonGenerator gen = EsriJsonUtils.createGenerator(writer);
		gen.writeStartObject();
		// The id is also left out when it is null.
		if (!forRegistration && geodatabaseId != null)
			gen.writeStringField(REPLICA_ID_FIELD, geodatabaseId);
		gen.writeStringField(SYNC_MODEL_FIELD, syncModel.getValue());
		gen.writeStringField(SYNC_DIRECTION_FIELD, syncDirection.getValue());
		// Both the whole-geodatabase fields and the layer list are written whatever the model, so
		// the stored form keeps both.
		gen.writeNumberField(REPLICA_SERVER_GEN_FIELD, geodatabaseServerGen);
		gen.writeFieldName(SYNC_LAYERS_FIELD);
		writeSyncLayers(gen);
		gen.writeEndObject();
		gen.close();
		return writer.toString();
	}

	private void writeSyncLayers(JsonGenerator gen) throws IOException {
		gen.writeStartArray();
		for (LayerSyncInfo layer : syncLayers) {
			gen.writeStartObject();
			// Each entry always has its id; serverGen and syncDirection appear only when set, e.g.
			// {"id":3,"serverGen":10}.
			gen.writeNumberField("id", layer.getLayerId());
			if (layer.getServerGen() != null)
				gen.writeNumberField("serverGen", layer.getServerGen());
			if (layer.getSyncDirection() != null)
				gen.writeStringField(SYNC_DIRECTION_FIELD, layer.getSyncDirection().getValue());
			gen.writeEndObject();
		}
		gen.writeEndArray();
	}

	public static SyncGeodatabaseParameters fromJson(JsonParser parser) throws Exception {
		if (!EsriJsonUtils.atStartObject(parser))
			return null;
		SyncGeodatabaseParameters params = new SyncGeodatabaseParameters();
		// Each step reads a field name, then moves to its value. Fields that are absent keep their
		// defaults, and unrecognised model or direction text becomes null.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if (REPLICA_ID_FIELD.equals(name)) {
				params.geodatabaseId = parser.getText();
			} else if (SYNC_MODEL_FIELD.equals(name)) {
				params.syncModel = SyncModel.fromString(parser.getText());
			} else if (SYNC_DIRECTION_FIELD.equals(name)) {
				params.syncDirection = SyncDirection.fromString(parser.getText());
			} else if (REPLICA_SERVER_GEN_FIELD.equals(name)) {
				params.geodatabaseServerGen = parser.getLongValue();
			} else if (SYNC_LAYERS_FIELD.equals(name) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
				params.syncLayers = LayerSyncInfo.listFromJson(parser);
			} else {
				parser.skipChildren();
			}
		}
		return params;
	}

	@Override
	public int hashCode() {
		// The enums are hashed by their service strings, which gives the same hash in every run,
		// as equals needs.
		int result = geodatabaseId == null ? 0 : geodatabaseId.hashCode();
		result = 31 * result + (syncModel == null ? 0 : syncModel.getValue().hashCode());
		result = 31 * result + (syncDirection == null ? 0 : syncDirection.getValue().hashCode());
		// Folds the long into an int the way Long.hashCode does.
		result = 31 * result + (int) (geodatabaseServerGen ^ (geodatabaseServerGen >>> 32));
		return 31 * result + syncLayers.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SyncGeodatabaseParameters))
			return false;
		SyncGeodatabaseParameters other = (SyncGeodatabaseParameters) obj;
		// Enums are compared by identity; two nulls are equal.
		return (geodatabaseId == null ? other.geodatabaseId == null : geodatabaseId.equals(other.geodatabaseId))
				&& syncModel == other.syncModel && syncDirection == other.syncDirection
				&& geodatabaseServerGen == other.geodatabaseServerGen && syncLayers.equals(other.syncLayers);
	}
}
