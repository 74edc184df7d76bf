package com.esri.core.map;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * This class contains information about the time properties of a time enabled
 * layer.
 */
public class TimeInfo {
	private String startTimeField;
	private String endTimeField;
	private String trackIdField;
	private TimeExtent timeExtent;
	private TimeReference timeReference;
	private int timeInterval;
	/**
	 * The Unknown default can become null when the parsed unit text is not recognised. hashCode
	 * allows for that.
	 */
	private TimeOptions.Units timeIntervalUnits = TimeOptions.Units.Unknown;
	private TimeOptions exportOptions;
	
	
  	/**
  	 * Gets the name of the field contains the start of the time interval.
  	 * @return the startTimeField.
  	 */
  	public String getStartTimeField() {
  		return startTimeField;
  	}

  	/**
  	 * Gets the name of the field contains the end of the time interval.
  	 * @return the endTimeField.
  	 */
  	public String getEndTimeField() {
  		return endTimeField;
  	}

  	/**
  	 * Gets the name of the field that contains the track id.
  	 * @return the trackIdField, or null if none was given.
  	 */
  	public String getTrackIdField() {
  		return trackIdField;
  	}
  	
  	/**
  	 * Gets The extent of the time extent.
  	 * @return The extent of the time extent.
  	 */
  	public TimeExtent getTimeExtent() {
  		return timeExtent;
  	}
  	
  	/**
  	 * Gets the time reference.
  	 * @return timeReference. The time zone reference.
  	 */
  	public TimeReference getTimeReference() {
  		return timeReference;
  	}

  	/**
  	 * Gets a time interval.
  	 * @return timeInterval. A time interval.
  	 */
  	public int getTimeInterval() {
  		return timeInterval;
  	}

  	/**
  	 * Gets the time units for timeInterval. Default is {@link TimeOptions.Units#Unknown}
  	 * @return timeIntervalUnits. the time units for timeInterval.
  	 */
  	public TimeOptions.Units getTimeIntervalUnits() {
  		return timeIntervalUnits;
  	}

  	/**
  	 * Gets the TimeOptions instance which specifies how to use time when working with exported images from this map service layer.
  	 * @return exportOptions.
  	 */
  	public TimeOptions getExportOptions() {
  		return exportOptions;
  	}
  	
  	/**
  	 * Parse a layer time info information from a JsonParser.
  	 * @param parser A JsonParser that contains the layer time info information. Must not be null.
  	 * @return A layer time info with information parsed from the JsonParser. Null if the JsonParser is not at the beginning of 
  	 * an layer time info information.
  	 */
  	public static TimeInfo fromJson(final JsonParser parser) throws JsonParseException,IOException {
  		
  		// The parser must sit on the object's START_OBJECT. Otherwise null is returned and no
  		// token is consumed.
  		if (parser.getCurrentToken() != JsonToken.START_OBJECT)
  			return null;
  		
  		TimeInfo timeInfo = new TimeInfo();
  		// When the loop ends, the parser sits on this object's END_OBJECT, ready for the caller to
  		// continue.
  		while(parser.nextToken() != JsonToken.END_OBJECT) {
  			// get the current token
  			String name = parser.getCurrentName();  			
  			// move from field name to field value
  			parser.nextToken();
  			// A JSON null leaves the field at its prior value (null here). A non-string value is
  			// kept in its textual form.
  			if ("startTimeField".equals(name)) {
  				if(parser.getCurrentToken() != JsonToken.VALUE_NULL)
  					timeInfo.startTimeField = parser.getText();
  			} else if ("endTimeField".equals(name)) {
  				if(parser.getCurrentToken() != JsonToken.VALUE_NULL)
  					timeInfo.endTimeField = parser.getText();
  			} else if ("trackIdField".equals(name)) {
  				if(parser.getCurrentToken() != JsonToken.VALUE_NULL)
  					timeInfo.trackIdField = parser.getText();
  			} else if ("timeExtent".equals(name)) {
  				// Only a two-element array of epoch milliseconds is used; other lengths leave
  				// timeExtent null. The Calendars take the JVM's default time zone, not
  				// timeReference.
  				long minMax[] = EsriJsonUtils.readLongArray(parser);
  				if (minMax != null && minMax.length == 2) {
  					Calendar minCal = new GregorianCalendar();
  					Calendar maxCal = new GregorianCalendar();
  					minCal.setTimeInMillis(minMax[0]);
  					maxCal.setTimeInMillis(minMax[1]);
  					timeInfo.timeExtent = new TimeExtent(minCal,maxCal);
  				}
  	  		} else if ("timeReference".equals(name)) {
  	  			if(parser.getCurrentToken() != JsonToken.VALUE_NULL)
  	  				timeInfo.timeReference = TimeReference.fromJson(parser);
  	  		} else if ("timeInterval".equals(name)) {
  	  			// Stays 0 when the field is absent or null.
  	  			if(parser.getCurrentToken() != JsonToken.VALUE_NULL)
  	  				timeInfo.timeInterval = parser.getIntValue();
  	  		} else if ("timeIntervalUnits".equals(name)) {
  	  			// An unrecognised string gives null, not Unknown.
  	  			if(parser.getCurrentToken() != JsonToken.VALUE_NULL)
  	  				timeInfo.timeIntervalUnits = TimeOptions.Units.fromString(parser.getText());
  	  		} else if ("exportOptions".equals(name)) {
  	  			// A JSON null needs no check here, because TimeOptions.fromJson returns null for
  	  			// any token other than START_OBJECT.
  	  			timeInfo.exportOptions = TimeOptions.fromJson(parser);
  	  		} else {
  				// skipChildren passes over a nested object or array of an unknown field. For a
  				// scalar it does nothing.
  				parser.skipChildren();
  			}
  		}
  		return timeInfo;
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
  		TimeInfo other = (TimeInfo) obj;
  		if (startTimeField == null) {
  			if (other.startTimeField != null)
  				return false;
  		} else if (!startTimeField.equals(other.startTimeField))
  			return false;
  		if (endTimeField == null) {
  			if (other.endTimeField != null)
  				return false;
  		} else if (!endTimeField.equals(other.endTimeField))
  			return false;
  		if (trackIdField == null) {
  			if (other.trackIdField != null)
  				return false;
  		} else if (!trackIdField.equals(other.trackIdField))
  			return false;
  		// TimeExtent equality uses Calendar.equals, so time zones count as well as instants.
  		if (timeExtent == null) {
  			if (other.timeExtent != null)
  				return false;
  		} else if (!timeExtent.equals(other.timeExtent)) {
			return false;
  		}
  		if (timeReference == null) {
  			if (other.timeReference != null)
  				return false;
  		} else if (!timeReference.equals(other.timeReference)) {
  			return false;
  		}
  			
  		if (timeInterval != other.timeInterval)
			return false;
  		if (timeIntervalUnits != other.timeIntervalUnits)
			return false;
  		if (exportOptions == null) {
			if (other.exportOptions != null)
				return false;
  		} else if (!exportOptions.equals(other.exportOptions)) {
  			return false;
  		}
  		return true;
  	}

  	/* (non-Javadoc)
  	 * @see java.lang.Object#hashCode()
  	 */
  	@Override
  	public int hashCode() {
  		final int prime = 31;
  		int result = 1;
  		result = prime * result + (startTimeField == null ? 0 : startTimeField.hashCode());
  		result = prime * result + (endTimeField == null ? 0 : endTimeField.hashCode());
  		result = prime * result + (trackIdField == null ? 0 : trackIdField.hashCode());
  		result = prime * result + (timeExtent == null ? 0 : timeExtent.hashCode());
  		result = prime * result + (timeReference == null ? 0 : timeReference.hashCode());
  		result = prime * result + (timeInterval);
  		result = prime * result + (timeIntervalUnits == null ? 0 : timeIntervalUnits.hashCode());
  		result = prime * result + (exportOptions == null ? 0 : exportOptions.hashCode());
  		return result;
  	}

	/**
	 * Get time info information as a string
	 * @return A string describing the layer time info.
	 */
  	@Override
  	public String toString() {
  		// timeExtent prints as millisecond values, and exportOptions prints as its JSON text.
  		String jsonString = "TimeInfo [startTimeField="
				+ startTimeField + ", endTimeField=" + endTimeField	+ ", trackIdField="
				+ trackIdField + ", timeExtent=" + timeExtent + ", timeReference="
				+ timeReference	+ ", timeInterval=" + timeInterval + ", timeIntervalUnits="
				+ timeIntervalUnits + ", exportOptions=" + exportOptions;
  		return jsonString;
  	}

  	
}
