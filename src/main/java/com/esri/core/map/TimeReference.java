package com.esri.core.map;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * This class specifies the time zone reference for the time extent
 */
public class TimeReference {
	/**
	 * The zone identifier is kept as the raw text from the JSON and is not checked.
	 */
	private String timeZone;
	private boolean respectsDaylightSaving;

	
	/**
	 * Get time zone identifier
	 * @return The time zone identifier.
	 */
	public String getTimeZone() {
		return timeZone;
	}

	/**
	 * @return the respectsDaylightSaving
	 */
	public boolean respectsDaylightSaving() {
		return respectsDaylightSaving;
	}

  	/**
  	 * Parse a TimeReference information from a JsonParser.
  	 * @param parser A JsonParser that contains the TimeReference information. Must not be null.
  	 * @return A TimeReference with information parsed from the JsonParser. Null if the JsonParser is not at 
  	 * the beginning of a TimeReference information.
  	 */
  	public static TimeReference fromJson(JsonParser parser) throws JsonParseException,IOException {
  		
  		// Returns null without consuming anything when the parser is not on START_OBJECT. No
  		// equals or hashCode is defined, so TimeInfo compares references by identity.
  		if (parser.getCurrentToken() != JsonToken.START_OBJECT)
  			return null;
  		
  		TimeReference timeReference = new TimeReference();
  		while(parser.nextToken() != JsonToken.END_OBJECT) {
  			// get the current token
  			String name = parser.getCurrentName();
  			name = parser.getCurrentName();  			
  			// move from field name to field value
  			parser.nextToken();
  			// A JSON null reads as the text "null".
  			if ("timeZone".equals(name)) {
  				timeReference.timeZone = parser.getText();
  			} else if ("respectsDaylightSaving".equals(name)) {
  				timeReference.respectsDaylightSaving = parser.getBooleanValue();
  			} else {
				parser.skipChildren();
  			}
  		}
  		return timeReference;
  	}
}
