package com.esri.core.portal;

/**
 * The type of a {@link PortalItem}. Each constant prints as the type name the portal uses in the
 * item's "type" field and in search queries, for example "Web Map".
 */
public enum PortalItemType {

	WEBMAP("Web Map"),
	WEB_MAPPING_APPLICATION("Web Mapping Application"),
	FEATURE_COLLECTION("Feature Collection"),
	FEATURE_COLLECTION_TEMPLATE("Feature Collection Template");

	/**
	 * Search queries and item JSON depend on this exact text.
	 */
	private final String label;

	PortalItemType(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}

	/**
	 * Returns the type whose portal name equals the given text, ignoring case, or null for any
	 * other type.
	 */
	static PortalItemType fromString(String label) {
		// A null label matches nothing and gives null; "web map" and "Web Map" both give WEBMAP.
		for (PortalItemType type : values()) {
			if (type.label.equalsIgnoreCase(label)) {
				return type;
			}
		}
		return null;
	}
}
