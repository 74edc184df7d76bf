package com.esri.core.renderer;

// used to describe the kind of normalization type for the data
// values being rendered by the renderer
public enum NormalizationType {
	/**
	 * None maps to the empty string. ClassBreaksRenderer never writes it, because it writes
	 * normalization only for the other types.
	 */
	None(""),
	ByField("esriNormalizeByField"),
	ByLog("esriNormalizeByLog"),
	ByPercentOfTotal("esriNormalizeByPercentOfTotal");
	
	String value;
	private NormalizationType(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return this.value;
	}
	
	public String toString() {
		return this.value;
	}
	public static NormalizationType fromString(String v) {
		// The match is case-sensitive. Null or any unrecognized string yields None, which turns
		// normalization off without error.
		return "esriNormalizeByField".equals(v) ? ByField :
			   "esriNormalizeByLog".equals(v) ? ByLog: 
				 "esriNormalizeByPercentOfTotal".equals(v) ? ByPercentOfTotal :
				 None;
									          
	}
}
