/*
 * Base for the popup value formatters. Its fromJson reads a format object and decides which
 * subclass to build, date or number, from the keys it finds. Its toJson writes those same keys
 * back. It also hands out two shared number formatters, one for object IDs and one for general
 * numbers. Both are created on first request and reused from then on.
 */
package com.esri.core.map.popup;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import java.io.StringWriter;
import java.text.ParseException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Base class PopupFormatValue used by PopupInfo for formatting content.
 */
public abstract class PopupFormatValue {
	/**
	 * Both defaults are built lazily and shared: each caller gets the same instance, so a change
	 * made through one reference is seen by all callers.
	 */
	private static PopupNumberFormatValue defaultObjectIdFormatter = null;
    private static PopupNumberFormatValue defaultNumericFormatter = null;
	
    public static PopupNumberFormatValue getDefaultObjectIDFormatter() {
        PopupNumberFormatValue result;
        
        if (defaultObjectIdFormatter!= null) {
            result = defaultObjectIdFormatter;
        } else {
            // Turning the digit separator off is the only difference from the default numeric
            // formatter.
            defaultObjectIdFormatter = new PopupNumberFormatValue();
            defaultObjectIdFormatter.setDigitSeparator(false);
            result = defaultObjectIdFormatter;
        }
        return result;
    }
    
    public static PopupNumberFormatValue getDefaultNumericFormatter() {
        PopupNumberFormatValue result;
        
        if (defaultNumericFormatter!= null) {
            result = defaultNumericFormatter;
        } else {
            defaultNumericFormatter = new PopupNumberFormatValue();
            result = defaultNumericFormatter;
        }
        return result;
    }
    
	/**
	 * Gets the formatted string value.
	 * 
	 * @param value
	 *            The date or number as Object.
	 * @return The formatted string value.
	 */
	public abstract String formattedValue(Object value) throws ParseException;

	/**
	 * The first recognized key fixes the subclass. A dateFormat key after a number key is ignored,
	 * and number keys after dateFormat fail the instanceof checks and are dropped. An object with
	 * none of these keys, such as {}, returns null.
	 */
	public static PopupFormatValue fromJson(JsonParser parser) throws Exception {
		if (!EsriJsonUtils.atStartObject(parser)) {
			throw new EsriServiceException("This response cannot be parsed.");
		}

		PopupFormatValue formatValue = null;
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = parser.getCurrentName();
			parser.nextToken();
			if ("dateFormat".equals(fieldname)) {
				if (formatValue == null) {
					// SHORTDATE is the fallback when the name does not match a constant. For
					// example, "longDate" upper-cases to LONGDATE, while "foo" prints a stack
					// trace and keeps SHORTDATE.
					PopupDateFormatValue.DATE_FORMAT dateformat = PopupDateFormatValue.DATE_FORMAT.SHORTDATE;
					try {
						dateformat = PopupDateFormatValue.DATE_FORMAT.valueOf(parser.getText().toUpperCase());
					} catch (IllegalArgumentException iae) {
						iae.printStackTrace();
					}
					formatValue = new PopupDateFormatValue(dateformat);
				}
			} else if ("places".equals(fieldname)) {
				if (formatValue == null) {
					formatValue = new PopupNumberFormatValue();
				}
				// Places may come as a JSON integer or as text holding digits, such as "2".
				// Non-numeric text makes Integer.parseInt throw NumberFormatException out of
				// fromJson, and a JSON null leaves places unchanged.
				if (formatValue instanceof PopupNumberFormatValue && parser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
					((PopupNumberFormatValue) formatValue).setPlaces(parser.getIntValue());
				} else if (formatValue instanceof PopupNumberFormatValue && parser.getCurrentToken() != JsonToken.VALUE_NULL) {
					((PopupNumberFormatValue) formatValue).setPlaces(Integer.parseInt(parser.getText()));
				}
			} else if ("digitSeparator".equals(fieldname)) {
				if (formatValue == null) {
					formatValue = new PopupNumberFormatValue();
				}
				if (formatValue instanceof PopupNumberFormatValue) {
					((PopupNumberFormatValue) formatValue).setDigitSeparator(parser.getBooleanValue());
				}				
			} else {
				// Skipping a nested object or array value leaves the parser on its closing token,
				// so the loop resumes at the next key.
				parser.skipChildren(); // unknown, ignore
			}
		}
		return formatValue;
	}

	/**
	 * Writes the keys that fromJson reads back. A subclass that is neither a date nor a number
	 * format serializes as {}.
	 */
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator generator = EsriJsonUtils.createGenerator(writer);

		generator.writeStartObject();

		if (this instanceof PopupDateFormatValue) {
			PopupDateFormatValue datevalue = (PopupDateFormatValue) this;
			if (datevalue.formatter != null) {
				// The enum name is lower-cased here, so SHORTDATE becomes "shortdate", which
				// fromJson upper-cases back to the same constant.
				generator.writeStringField("dateFormat", datevalue.dateFormat.toString().toLowerCase());
			}
		} else if (this instanceof PopupNumberFormatValue) {
			PopupNumberFormatValue numbervalue = (PopupNumberFormatValue) this;
			if (numbervalue.formatter != null) {
				generator.writeNumberField("places", numbervalue.getPlaces());
				generator.writeBooleanField("digitSeparator", numbervalue.getDigitSeparator());
			}
		}

		generator.writeEndObject();
		generator.close();
		return writer.toString();
	}
}
