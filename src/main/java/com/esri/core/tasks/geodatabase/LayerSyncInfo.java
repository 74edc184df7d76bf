/*
 * Holds one layer's sync state for a per-layer sync: the layer id, the server generation it has
 * reached and its sync direction. listFromJson builds these from an array of layer objects, and
 * GeodatabaseStatusInfo.fromJson keeps each layer's generation in its map. equals and hashCode
 * compare all three fields.
 */
package com.esri.core.tasks.geodatabase;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The sync state of one layer in a per-layer sync: its id, the server generation it has reached
 * and its direction.
 */
public class LayerSyncInfo {

	private final int layerId;

	/**
	 * Null when the answer gives no serverGen; the status parser leaves such layers out of its
	 * generation map.
	 */
	private Long serverGen;

	private SyncDirection syncDirection;

	public LayerSyncInfo(int layerId, Long serverGen, SyncDirection syncDirection) {
		this.layerId = layerId;
		this.serverGen = serverGen;
		this.syncDirection = syncDirection;
	}

	public int getLayerId() {
		return layerId;
	}

	public Long getServerGen() {
		return serverGen;
	}

	public void setServerGen(Long serverGen) {
		this.serverGen = serverGen;
	}

	public SyncDirection getSyncDirection() {
		return syncDirection;
	}

	@Override
	public int hashCode() {
		// Combines the fields as (id × 31 + generation hash) × 31 + hash of the direction's value,
		// with 0 for a null field; layer 2 with no generation and no direction gives (62 + 0) × 31
		// + 0 = 1922.
		return (layerId * 31 + (serverGen == null ? 0 : serverGen.hashCode())) * 31
				+ (syncDirection == null ? 0 : syncDirection.getValue().hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LayerSyncInfo))
			return false;
		LayerSyncInfo other = (LayerSyncInfo) obj;
		// Generations are compared by value, and two null generations count as equal.
		return layerId == other.layerId && syncDirection == other.syncDirection
				&& (serverGen == null ? other.serverGen == null : serverGen.equals(other.serverGen));
	}
	/**
	 * Reads an array of {"id", "serverGen", "syncDirection"} objects; the parser is on its start.
	 */
	static List<LayerSyncInfo> listFromJson(JsonParser parser) throws Exception {
		List<LayerSyncInfo> layers = new ArrayList<LayerSyncInfo>();
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			// If the object has no "id" field, the id stays -1 and the layer is still added with
			// that id.
			int id = -1;
			Long serverGen = null;
			SyncDirection direction = null;
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String field = parser.getCurrentName();
				parser.nextToken();
				if ("id".equals(field))
					id = parser.getIntValue();
				else if ("serverGen".equals(field))
					serverGen = parser.getLongValue();
				else if ("syncDirection".equals(field))
					direction = SyncDirection.fromString(parser.getText());
				else
					parser.skipChildren();
			}
			layers.add(new LayerSyncInfo(id, serverGen, direction));
		}
		return layers;
	}
}
