/*
 * Holds the settings for a chart shown in a popup: an array of field names and an optional field
 * to normalize by, and reports its media type as CHART. Equality and hash code compare the array
 * element by element and treat a null normalize field as a value of its own, so two instances with
 * the same contents are interchangeable as hash keys.
 */
package com.esri.core.map.popup;

import java.util.Arrays;

public class PopupChartMediaValue extends PopupMediaValue {

	String[] fields;
	String normalizeField;

	public String[] getFields() {
		return fields;
	}

	public void setFields(String[] fields) {
		this.fields = fields;
	}

	public String getNormalizeField() {
		return normalizeField;
	}

	public void setNormalizeField(String normalizeField) {
		this.normalizeField = normalizeField;
	}

	@Override
	public VALUE_TYPE getType() {
		return PopupMediaValue.VALUE_TYPE.CHART;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Arrays.hashCode gives 0 for a null array, so a null fields array hashes without
		// throwing.
		result = prime * result + Arrays.hashCode(fields);
		result = prime * result + ((normalizeField == null) ? 0 : normalizeField.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PopupChartMediaValue other = (PopupChartMediaValue) obj;
		if (!Arrays.equals(fields, other.fields))
			return false;
		if (normalizeField == null) {
			if (other.normalizeField != null)
				return false;
		} else if (!normalizeField.equals(other.normalizeField))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Only the fields array is printed, so two values that differ only in normalizeField print
		// the same text.
		return "PopupChartMediaValue [Fields=" + Arrays.toString(fields) + "]";
	}
}
