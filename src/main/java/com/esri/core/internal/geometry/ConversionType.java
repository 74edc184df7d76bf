package com.esri.core.internal.geometry;

/**
 * The type of geographic coordinate conversion.
 */
public enum ConversionType
{
	/**
	 * Degrees decimal minutes to points
	 */
	DEGREES_DECIMAL_MINUTES_TO_POINTS(1),
	
	/**
	 * Decimal degrees to points
	 */
	DECIMAL_DEGREES_TO_POINTS(2),
	
	/**
	 * Degrees minutes seconds to point
	 */
	DEGREES_MINUTUES_SECONDS_TO_POINT(3),
	
	/**
	 * GARS to points
	 */
	GARS_TO_POINTS(4),

	/**
	 * GEOREF to points
	 */
	GEOREF_TO_POINTS(5),

	/**
	 * MGRS to points
	 */
	MGRS_TO_POINTS(6),

	/**
	 * USNG to points
	 */
	USNG_TO_POINTS(7),

	/**
	 * UTM to points
	 */
	UTM_TO_POINTS(8),
	
	/**
	 * Points to degrees decimal minutes
	 */
	POINTS_TO_DEGREES_DECIMAL_MINUTES(21),
	
	/**
	 * Points to decimal degrees
	 */
	POINTS_TO_DECIMAL_DEGREES(22),
	
	/**
	 * Points to degrees minutes seconds
	 */
	POINTS_TO_DEGREES_MINUTES_SECONDS(23),
	
	/**
	 * Points to gars
	 */
	POINTS_TO_GARS(24),
	
	/**
	 * Points to Georef
	 */
	POINTS_TO_GEOREF(25),
	
	/**
	 * Points to mgrs
	 */
	POINTS_TO_MGRS(26),
	
	/**
	* Points to usng
	*/
	POINTS_TO_USNG(27),
	
	/**
	 * Points to utm
	 */
	POINTS_TO_UTM(28),
	/**
	 * Codes are not contiguous: values to points use 1 to 8, points to values use 21 to 28.
	 */
	;

	private int code;

	private ConversionType(int code_)
	{
		code = code_;
	}

	public int getCode()
	{
		return code;
	}

	/** 
	* Converts a code into a ConversionType. If no ConversionType has the given code,
	* null is returned.
	*/
	public static ConversionType fromCode(int code_)
	{
		// Linear scan over all constants; an unknown code such as 9 or 0 returns null rather than
		// throwing.
		for (ConversionType it: values() ) 
			if (it.getCode() == code_)
				return it;

		return null;
	}

}
