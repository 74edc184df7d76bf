package com.esri.core.map;

import com.esri.core.internal.util.EsriJsonUtils;

import org.codehaus.jackson.JsonGenerator;

/**
 * An enum used for defining slope value types.
 */
public enum SlopeType {
	/**
	 * No Slope value type.
	 */
	NONE(0),
	/**
	 * Degree value type.
	 */
	DEGREE(1),
	/**
	 * Percent rise value type.
	 */
	PERCENT_RISE(2),
	/**
	 * Scaled value type.
	 */
	SCALED(3);
	
	private final int code;
    SlopeType(int code)
    {
         this.code = code;
    }
    
    /**
     * Writes only the "slopeType" field with the numeric code, e.g. PERCENT_RISE writes 2. The
     * caller must have an object open.
     */
    public void toJson(JsonGenerator generator) throws Exception{
    	EsriJsonUtils.writeInt(generator, "slopeType", code);
    }	
}
