/*
 * Maps each raster pixel type to a text label and an integer code, and finds a constant by either
 * one, scanning the constants in declaration order.
 */
package com.esri.core.map;

public enum PixelType {
	C128("C128", -3), 
	C64("C64", -2), 
	F32("F32", 9), 
	F64("F64", 10), 
	S16("S16", 6), 
	S32("S32", 8), 
	S8("S8", 4), 
	U1("U1", 0), 
	U16("U16", 5), 
	U2("U2", 1), 
	U32("U32", 7), 
	U4("U4", 2), 
	U8("U8", 3), 
	UNKNOWN("Unknown", -1);

	private final String label;
	private final int code;

	private PixelType(String label, int code) {
		this.label = label;
		this.code = code;
	}
	
	@Override
	public String toString(){
		return label;
	}
	
	public int toInt(){
		return code;
	}
	
	/**
	 * An unmatched code, such as 11, returns null rather than UNKNOWN, whose code is -1.
	 */
	public static PixelType fromValue(int code){
		for(PixelType pixelType : PixelType.values()){
			if(code == pixelType.code)
				return pixelType;
		}
		return null;
	}

	/**
	 * Matching is case-sensitive, so "unknown" gives null while "Unknown" gives UNKNOWN.
	 */
	public static PixelType fromString(String value) {
		PixelType ret = null;
		if (value != null) {
			for (PixelType ui : PixelType.values()) {
				if (value.equals(ui.label)) {
					ret = ui;
					break;
				}
			}
		}

		return ret;
	}
}
