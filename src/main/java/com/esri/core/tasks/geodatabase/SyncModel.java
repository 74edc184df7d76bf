package com.esri.core.tasks.geodatabase;

/**
 * How a geodatabase syncs: as a whole (perReplica) or layer by layer (perLayer).
 */
public enum SyncModel {
	GEODATABASE("perReplica"), LAYER("perLayer");

	private final String value;

	SyncModel(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The model named by its service value or by its own name; null for any other text.
	 */
	public static SyncModel fromString(String s) {
		for (SyncModel model : values()) {
			// Accepts the service value or the constant's name in any case, for example "perLayer"
			// or "LAYER". Null gives null.
			if (model.value.equalsIgnoreCase(s) || model.name().equalsIgnoreCase(s))
				return model;
		}
		return null;
	}
}
