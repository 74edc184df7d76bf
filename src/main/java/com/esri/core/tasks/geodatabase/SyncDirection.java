package com.esri.core.tasks.geodatabase;

/**
 * Which way edits travel in a sync.
 */
public enum SyncDirection {
	DOWNLOAD("download"), UPLOAD("upload"), BIDIRECTIONAL("bidirectional");

	private final String value;

	SyncDirection(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The direction named by its service value; null for any other text.
	 */
	public static SyncDirection fromString(String s) {
		for (SyncDirection direction : values()) {
			// Matches in any case. Null text matches nothing, so it gives null.
			if (direction.value.equalsIgnoreCase(s))
				return direction;
		}
		return null;
	}
}
