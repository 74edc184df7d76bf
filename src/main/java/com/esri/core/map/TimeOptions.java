package com.esri.core.map;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * This class specifies how to use time when working with exported images from this map service layer.
 */
public class TimeOptions {
	/**
	 * These are the defaults: use time, not cumulative, offset 0, units Years. Fields absent from
	 * the JSON keep them.
	 */
	private boolean useTime =true;
	private boolean timeDataCumulative = false;
	private int timeOffset;
	private Units timeOffsetUnits = Units.Years;
	
	/**
	 * Each constant carries its JSON string form. toString returns that form, so string
	 * concatenation gives the form written to JSON.
	 */
	public enum Units {
    	/**
    	 * Unknown
    	 */
		Unknown("esriTimeUnitsUnknown"), 
    	/**
    	 * Centuries
    	 */
		Centuries("esriTimeUnitsCenturies"), 
    	/**
    	 * Decades
    	 */
		Decades("esriTimeUnitsDecades"), 
    	/**
    	 * Years
    	 */
		Years("esriTimeUnitsYears"), 
    	/**
    	 * Months
    	 */
		Months("esriTimeUnitsMonths"), 
    	/**
    	 * Weeks
    	 */
		Weeks("esriTimeUnitsWeeks"), 
    	/**
    	 * Days
    	 */
		Days("esriTimeUnitsDays"), 
    	/**
    	 * Hours
    	 */
		Hours("esriTimeUnitsHours"), 
    	/**
    	 * Minutes
    	 */
		Minutes("esriTimeUnitsMinutes"),
    	/**
    	 * Seconds
    	 */
		Seconds("esriTimeUnitsSeconds"),
    	/**
    	 * Milliseconds
    	 */
		Milliseconds("esriTimeUnitsMilliseconds");;
    	private String value;
    	
    	private Units(String value) {
    		this.value = value;
    	}
    	
    	public String getValue() {
    		return value;
    	}
    	
    	@Override
    	public String toString() {
    		return value;
    	}
    	
    	/**
    	 * Matching is exact and case-sensitive. Null or unknown input gives null, not Unknown. A
    	 * new constant needs its own branch here.
    	 */
    	static public Units fromString(String v) {
    		Units eVal = null;
    		if ("esriTimeUnitsUnknown".equals(v)) {
    			eVal = Units.Unknown;
    		} else if ("esriTimeUnitsCenturies".equals(v)) {
    			eVal = Units.Centuries;
    		} else if ("esriTimeUnitsDecades".equals(v)) {
    			eVal = Units.Decades;
    		} else if ("esriTimeUnitsYears".equals(v)) {
    			eVal = Units.Years;
    		} else if ("esriTimeUnitsMonths".equals(v)) {
    			eVal = Units.Months;
    		} else if ("esriTimeUnitsWeeks".equals(v)) {
    			eVal = Units.Weeks;
    		} else if ("esriTimeUnitsDays".equals(v)) {
    			eVal = Units.Days;
    		} else if ("esriTimeUnitsHours".equals(v)) {
    			eVal = Units.Hours;
    		} else if ("esriTimeUnitsMinutes".equals(v)) {
    			eVal = Units.Minutes;
    		} else if ("esriTimeUnitsSeconds".equals(v)) {
    			eVal = Units.Seconds;
    		} else if ("esriTimeUnitsMilliseconds".equals(v)) {
    			eVal = Units.Milliseconds;
    		}
    		return eVal;
    	}
    }

	
	/**
	 * The value is true when time information is used to export map images.
	 * @return useTime The value when time information is used to export map images.
	 */
	public boolean isUseTime() {
		return useTime;
	}

	/**
	 * True when time data are to be accumulated into the exported map image.
	 * @return timeDataCumulative. The property when time data are to be accumulation into the exported map image.
	 */
	public boolean isTimeDataCumulative() {
		return timeDataCumulative;
	}

	/**
	 * The time offset for the exported image.
	 * @return The time offset for the exported image.
	 */
	public int getTimeOffset() {
		return timeOffset;
	}

	/**
	 * The time offset units for the exported image.
	 * @return The time offset units for the exported image.
	 */
	public Units getTimeOffsetUnits() {
		return timeOffsetUnits;
	}

	/**
	 * Set use time on or off
	 * @param useTime. The value when set to true for time information is used to export map images.
	 */
	public void setUseTime(boolean useTime) {
		this.useTime = useTime;
	}

	/**
	 * Set use time data accumulation on or off
	 * @param timeDataCumulative. The value when set to true time data are to be accumulated into the exported map image.
	 */
	public void setTimeDataCumulative(boolean timeDataCumulative) {
		this.timeDataCumulative = timeDataCumulative;
	}

	/**
	 * Set time offset for the image
	 * @param timeOffset. The time offset for the exported image.
	 */
	public void setTimeOffset(int timeOffset) {
		this.timeOffset = timeOffset;
	}

	/**
	 * Set time offset units 
	 * @param timeOffsetUnits. The time offset units for the exported image.
	 */
	public void setTimeOffsetUnits(Units timeOffsetUnits) {
		this.timeOffsetUnits = timeOffsetUnits;
	}
	
  	/**
  	 * Parse a TimeOptions information from a JsonParser.
  	 * @param parser A JsonParser that contains the TimeOptions information. Must not be null.
  	 * @return A TimeOptions with information parsed from the JsonParser. Null if the JsonParser is not at 
  	 * the beginning of a TimeOptions information.
  	 */
  	public static TimeOptions fromJson(JsonParser parser) throws JsonParseException,IOException {
  		
  		if (parser.getCurrentToken() != JsonToken.START_OBJECT)
  			return null;
  		
  		TimeOptions timeOptions = new TimeOptions();
  		while(parser.nextToken() != JsonToken.END_OBJECT) {
  			// get the current token
  			String name = parser.getCurrentName();  			
  			// move from field name to field value
  			parser.nextToken();
  			if ("useTime".equals(name)) {
  				// Unlike timeOffset, a JSON null is not handled here. Jackson's getBooleanValue
  				// throws on a non-boolean token.
  				timeOptions.useTime = parser.getBooleanValue();
  			} else if ("timeDataCumulative".equals(name)) {
  				timeOptions.timeDataCumulative = parser.getBooleanValue();
  			} else if ("timeOffset".equals(name)) {
  				// A JSON null offset becomes 0, the same as an absent one.
  				if(parser.getCurrentToken() == JsonToken.VALUE_NULL)
  					timeOptions.timeOffset=0;
  				else
  					timeOptions.timeOffset = parser.getIntValue();
  	  		} else if ("timeOffsetUnits".equals(name)) {
  	  			// A JSON null reads as the text "null", which matches no unit, so the units become
  	  			// null.
  	  			timeOptions.timeOffsetUnits = Units.fromString(parser.getText());
  	  		} else {
  				parser.skipChildren();
  			}
  		}
  		return timeOptions;
  	}
  	
  	public String toJson() throws Exception {
  		StringWriter writer = new StringWriter();
  		JsonGenerator json = EsriJsonUtils.createGenerator(writer);
  		json.writeStartObject();
  		
  		json.writeBooleanField("useTime", useTime);
    	json.writeBooleanField("timeDataCumulative", timeDataCumulative);
    	json.writeNumberField("timeOffset", timeOffset);
    	// Null units are left out. On parsing back, the Years default applies, so null does not
    	// survive a round trip.
    	if (timeOffsetUnits !=null)
    		json.writeStringField("timeOffsetUnits", timeOffsetUnits.getValue());
    		
    	
  		json.writeEndObject();
  		// Closing flushes the generator into the writer, which must happen before the writer is
  		// read.
  		json.close();
  		return writer.toString();
  	}

  	
  	/* (non-Javadoc)
  	 * @see java.lang.Object#equals(java.lang.Object)
  	 */
  	@Override
  	public boolean equals(Object obj) {
  		if (this == obj)
  			return true;
  		if (obj == null)
  			return false;
  		if (getClass() != obj.getClass())
  			return false;
  		TimeOptions other = (TimeOptions) obj;
  		if (useTime != other.useTime)
  			return false;
  		if (timeDataCumulative != other.timeDataCumulative)
  			return false;
  		if (timeOffset != other.timeOffset)
  			return false;
  		if (timeOffsetUnits != other.timeOffsetUnits)
  			return false;
  		return true;
  	}

  	/* (non-Javadoc)
  	 * @see java.lang.Object#hashCode()
  	 */
  	@Override
  	public int hashCode() {
  		final int prime = 31;
  		int result = 1;
  		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
  		result = prime * result + (useTime ? 1231 : 1237);
  		result = prime * result+ (timeDataCumulative ? 1231 : 1237);
  		result = prime * result + (timeOffset);
  		// The string value is hashed instead of the enum's identity hash, so the result stays the
  		// same from run to run. This still agrees with equals, because each constant has one
  		// value.
  		result = prime * result + (timeOffsetUnits == null ? 0 : timeOffsetUnits.getValue().hashCode());
  		return result;
  	}

  	
  	/*
  	 * Returns the time options as a String.
  	 * @return The JSON representation of the time options, or an empty string if it could not be written.
  	 * @see java.lang.Object#toString()
  	 */
  	@Override
  	public String toString() {
  		// Any failure while writing is swallowed and an empty string is returned.
  		String str="";
  		try {
  			str = toJson();
  		} catch(Exception e) {
  		}
  		return str;
  	}
  	
}
