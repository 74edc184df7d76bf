package com.esri.core.map;

/**
 * Defines how noData pixel component values are interpreted.
 */
public enum NoDataInterpretation {
	/**
	 * Possible enumerator value: esriNoDataMatchAny
	 * 
	 * <p>
	 * Considers any matching noData pixel component value a valid noData. When
	 * set on a multiband raster, any matching noData pixel component value is
	 * considered as valid noData and assigned to all output raster bands.
	 */
	NO_DATA_MATCH_ANY("esriNoDataMatchAny"),

	/**
	 * Possible enumerator value: esriNoDataMatchAll
	 * <p>
	 * Considers all matching noData pixel component values a valid noData. When
	 * set on a multiband raster, each output pixel might contain a mix of noData
	 * and valid pixel values.
	 */
	NO_DATA_MATCH_ALL("esriNoDataMatchAll");

	/**
	 * This is the name used in JSON. toString returns it, so fromString(x.toString()) gives x
	 * back.
	 */
	private final String wireName;

	private NoDataInterpretation(String wireName) {
		this.wireName = wireName;
	}

	/**
	 * Returns the enum value represented by a string. Returns
	 * <code>null</code> if <code>value</code> is <code>null</code> or not a
	 * known constant.
	 * 
	 * @param value
	 *            the string form of the value
	 * @return the matching value, or <code>null</code>
	 */
	public static NoDataInterpretation fromString(String value) {
		NoDataInterpretation ret = null;
		if (value != null) {
			// The match is exact and case-sensitive, so "esrinodatamatchany" gives null.
			for (NoDataInterpretation ui : NoDataInterpretation.values()) {
				if (value.equals(ui.wireName)) {
					ret = ui;
					break;
				}
			}
		}

		return ret;
	}

	@Override
	public String toString() {
		return wireName;
	}

}
