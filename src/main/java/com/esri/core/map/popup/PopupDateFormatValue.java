/*
 * Formats dates for popup fields with a SimpleDateFormat whose pattern is picked from a fixed set
 * of named formats. The enum name chosen is also kept, because it is what gets written back out
 * when the format is serialized to JSON.
 */
package com.esri.core.map.popup;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PopupDateFormatValue extends PopupFormatValue {
	public static enum DATE_FORMAT {
		SHORTDATE, SHORTDATELE, LONGMONTHDAYYEAR, DAYSHORTMONTHYEAR, LONGDATE, SHORTDATELONGTIME, SHORTDATELELONGTIME, SHORTDATESHORTTIME, SHORTDATELESHORTTIME, SHORTDATESHORTTIME24, SHORTDATELESHORTTIME24, SHORTMONTHYEAR, LONGMONTHYEAR, YEAR;
		
		/**
		 * Matches the constant names ignoring case, so "shortDate" gives SHORTDATE; null input or
		 * an unknown name returns null.
		 */
		public static DATE_FORMAT fromString(String s){
			if(s != null){
				for (DATE_FORMAT dateFormat : DATE_FORMAT.values()) {
					if(s.equalsIgnoreCase(dateFormat.toString())){
						return dateFormat;
					}
				}
			}
			return null;
		}
	}

	/**
	 * Starts with the JVM's default locale pattern; setFormat(DATE_FORMAT) changes the pattern of
	 * this same object rather than replacing it.
	 */
	SimpleDateFormat formatter = null;
	DATE_FORMAT dateFormat = null;

	public PopupDateFormatValue() {
		formatter = new SimpleDateFormat();
	}

	public PopupDateFormatValue(DATE_FORMAT format) {
		this();
		setFormat(format);
	}

	public SimpleDateFormat getFormat() {
		return formatter;
	}

	/**
	 * Replaces the formatter but leaves dateFormat as it was, so the JSON output still names the
	 * last enum that was applied.
	 */
	public void setFormat(SimpleDateFormat format) {
		this.formatter = format;
	}

	public void setFormat(DATE_FORMAT format) {
		// Switching on a null enum throws NullPointerException, so callers must pass a non-null
		// format.
		switch (format) {
		case SHORTDATE:
			formatter.applyPattern("MM/dd/yyyy");
			break;
		case SHORTDATELE:
			formatter.applyPattern("dd/MM/yyyy");
			break;
		case LONGMONTHDAYYEAR:
			formatter.applyPattern("MMMM dd, yyyy");
			break;
		case DAYSHORTMONTHYEAR:
			formatter.applyPattern("dd MMM yyyy");
			break;
		case LONGDATE:
			formatter.applyPattern("EEEE, MMMM dd, yyyy");
			break;
		case SHORTDATELONGTIME:
			// The h and a letters give a 12-hour clock with a marker, for example 3:05:09 PM; the
			// HH patterns further down give 15:05 instead.
			formatter.applyPattern("MM/dd/yyyy h:mm:ss a");
			break;
		case SHORTDATELELONGTIME:
			formatter.applyPattern("dd/MM/yyyy h:mm:ss a");
			break;
		case SHORTDATESHORTTIME:
			formatter.applyPattern("MM/dd/yyyy h:mm a");
			break;
		case SHORTDATELESHORTTIME:
			formatter.applyPattern("dd/MM/yyyy h:mm a");
			break;
		case SHORTDATESHORTTIME24:
			formatter.applyPattern("MM/dd/yyyy HH:mm");
			break;
		case SHORTDATELESHORTTIME24:
			formatter.applyPattern("dd/MM/yyyy HH:mm");
			break;
		case SHORTMONTHYEAR:
			formatter.applyPattern("MMM yyyy");
			break;
		case LONGMONTHYEAR:
			formatter.applyPattern("MMMM yyyy");
			break;
		case YEAR:
			formatter.applyPattern("yyyy");
			break;
		}
		this.dateFormat = format;
	}

	@Override
	public String formattedValue(Object value) {
		String result = "";
		if (value == null) {
			result = "";
		} else if (value instanceof Long) {
			result = formatter.format(new Date(((Long) value).longValue()));
		} else if (value instanceof Date) {
			result = formatter.format((Date) value);
		} else {
			result = value.toString();
		}
		return result;
	}
}
