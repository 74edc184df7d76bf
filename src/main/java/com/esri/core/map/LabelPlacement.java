package com.esri.core.map;

/**
 * This contains arrays of values used to indicate the cartographic placement of
 * feature labels.
 */
public enum LabelPlacement {
	/** Place feature label above the center of the geometry. */
	POINT_ABOVE_CENTER("esriServerPointLabelPlacementAboveCenter"),
	/**
	 * Place feature label above the left of the geometry.
	 */
	POINT_ABOVE_LEFT("esriServerPointLabelPlacementAboveLeft"),
	/**
	 * Place feature label above the right of the geometry.
	 */
	POINT_ABOVE_RIGHT("esriServerPointLabelPlacementAboveRight"),
	/**
	 * Place feature label below the center of the geometry.
	 */
	POINT_BELOW_CENTER("esriServerPointLabelPlacementBelowCenter"),
	/**
	 * Place feature label below the left of the geometry.
	 */
	POINT_BELOW_LEFT("esriServerPointLabelPlacementBelowLeft"),
	/**
	 * Place feature label below the right of the geometry.
	 */
	POINT_BELOW_RIGHT("esriServerPointLabelPlacementBelowRight"),
	/**
	 * Place feature label at center of the geometry.
	 */
	POINT_CENTER_CENTER("esriServerPointLabelPlacementCenterCenter"),
	/**
	 * Place feature label at left of the geometry.
	 */
	POINT_CENTER_LEFT("esriServerPointLabelPlacementCenterLeft"),
	/**
	 * Place feature label at right of the geometry.
	 */
	POINT_CENTER_RIGHT("esriServerPointLabelPlacementCenterRight"),
	/** Place feature label above and after the line. */
	LINE_ABOVE_AFTER("esriServerLinePlacementAboveAfter"),
	/** Place feature label above and along the line. */
	LINE_ABOVE_ALONG("esriServerLinePlacementAboveAlong"),
	/** Place feature label above and before the line. */
	LINE_ABOVE_BEFORE("esriServerLinePlacementAboveBefore"),
	/** Place feature label above and at the start of the line. */
	LINE_ABOVE_START("esriServerLinePlacementAboveStart"),
	/** Place feature label above and at the end of the line. */
	LINE_ABOVE_END("esriServerLinePlacementAboveEnd"),
	/** Place feature label below and after the line. */
	LINE_BELOW_AFTER("esriServerLinePlacementBelowAfter"),
	/** Place feature label below and along the line. */
	LINE_BELOW_ALONG("esriServerLinePlacementBelowAlong"),
	/** Place feature label below and before the line. */
	LINE_BELOW_BEFORE("esriServerLinePlacementBelowBefore"),
	/** Place feature label below and at the start of the line. */
	LINE_BELOW_START("esriServerLinePlacementBelowStart"),
	/** Place feature label below and at the end of the line. */
	LINE_BELOW_END("esriServerLinePlacementBelowEnd"),
	/** Place feature label at the center and after the line. */
	LINE_CENTER_AFTER("esriServerLinePlacementCenterAfter"),
	/** Place feature label at the center and along the line. */
	LINE_CENTER_ALONG("esriServerLinePlacementCenterAlong"),
	/** Place feature label at the center and before the line. */
	LINE_CENTER_BEFORE("esriServerLinePlacementCenterBefore"),
	/** Place feature label at the center and at the start of the line. */
	LINE_CENTER_START("esriServerLinePlacementCenterStart"),
	/** Place feature label at the center and at the end of the line. */
	LINE_CENTER_END("esriServerLinePlacementCenterEnd"),
	/** Place feature label above the center of the geometry. */
	POLYGON_ABOVE_CENTER("esriServerPolygonPlacementAlwaysHorizontal");

	/**
	 * The server string written to and read from JSON for this placement.
	 */
	private String value;

	/**
	 * Values must stay distinct, because getLabelPlacement returns the first constant whose value
	 * matches.
	 */
	private LabelPlacement(String value) {
		this.value = value;
	}

	/**
	 * 
	 * Returns string value
	 * 
	 * @return string represets label placement
	 */
	public String getValue() {
		// This is the text toJson writes under "labelPlacement".
		return value;
	}

	/**
	 * Gets the enumeration that matches the given JSON input string, or null
	 * if none matches.
	 * 
	 * @param labelPlacement
	 *            JSON input string
	 * @return Label placement enum.
	 */
	public static LabelPlacement getLabelPlacement(String labelPlacement) {
		// A linear scan with an exact, case-sensitive comparison. The stored value is the receiver
		// of equals, so null or an unknown string returns null rather than throwing. For example,
		// "esriServerLinePlacementAboveAlong" gives LINE_ABOVE_ALONG, and "ABOVEALONG" gives null.
		for (LabelPlacement value : values())
			if (value.getValue().equals(labelPlacement))
				return value;
		return null;
	}
}
