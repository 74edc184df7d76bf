package com.esri.core.tasks;

/**
 * The spatial relationships a query can test between its filter geometry and the features; each
 * is tied to the code the service uses for it.
 */
public enum SpatialRelationship {
	/**
	 * Requests carry the string given here, not the constant name, so renaming a constant is
	 * harmless but changing its string is not.
	 */
	INTERSECTS("esriSpatialRelIntersects"),
	CONTAINS("esriSpatialRelContains"),
	CROSSES("esriSpatialRelCrosses"),
	ENVELOPE_INTERSECTS("esriSpatialRelEnvelopeIntersects"),
	INDEX_INTERSECTS("esriSpatialRelIndexIntersects"),
	OVERLAPS("esriSpatialRelOverlaps"),
	TOUCHES("esriSpatialRelTouches"),
	WITHIN("esriSpatialRelWithin");

	String mValue;

	private SpatialRelationship(String value) {
		mValue = value;
	}

	/**
	 * Returns the service code, not the constant name.
	 */
	@Override
	public String toString() {
		return mValue;
	}
}
