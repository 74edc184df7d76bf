/*
 * Holds one statistic request for a query: which aggregate to compute, the field it reads, and the
 * name of the output field. toJson writes only the members that are set, and returns null when
 * isEmpty finds all three unset. equals and hashCode use the same three fields, so instances with
 * equal values match as map keys or set entries.
 */
package com.esri.core.tasks.query;

import com.esri.core.internal.util.ArrayUtils;
import com.esri.core.internal.util.EsriJsonUtils;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

/**
 * 
 *  Defines the statistical attributes to be calculated as part of a query. 
 *
 */
public class OutStatistics {
	
	public enum Type {COUNT, SUM, MIN, MAX, AVG, STDDEV, VAR };
	
	Type type;
	String onStatisticField;
	String outStatisticFieldName;
	
	public OutStatistics(Type type, String onStatisticField, String outStatisticFieldName) {
		super();
		this.type = type;
		this.onStatisticField = onStatisticField;
		this.outStatisticFieldName = outStatisticFieldName;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getOnStatisticField() {
		return onStatisticField;
	}

	public void setOnStatisticField(String onStatisticField) {
		this.onStatisticField = onStatisticField;
	}
	
	public String getOutStatisticFieldName() {
		return outStatisticFieldName;
	}

	public void setOutStatisticFieldName(String outStatisticFieldName) {
		this.outStatisticFieldName = outStatisticFieldName;
	}

	/**
	 * True only when the type is null and both names are blank as judged by ArrayUtils.isBlank, so
	 * a single set member makes the statistic non-empty.
	 */
	public boolean isEmpty(){
		return type == null && ArrayUtils.isBlank(onStatisticField) && ArrayUtils.isBlank(outStatisticFieldName);
	}
	
	/**
	 * 
	 * @return A JSON representation of the OutStatistics class, or null if it is empty.
	 */
	public String toJson() {
		if (isEmpty()){
			return null;
		}
		StringWriter s = new StringWriter();
		try {
			JsonGenerator gen = EsriJsonUtils.createGenerator(s);
			gen.writeStartObject();
			if (type != null) {
				// The enum constant name is lowercased for the JSON value, so STDDEV is written as
				// "stddev".
				gen.writeStringField("statisticType", type.toString().toLowerCase());
			}
			// Blank names are left out rather than written as empty strings, so an object with
			// only a type yields just the statisticType field.
			if (!ArrayUtils.isBlank(onStatisticField)) {
				gen.writeStringField("onStatisticField", onStatisticField);
			}
			if (!ArrayUtils.isBlank(outStatisticFieldName)) {
				gen.writeStringField("outStatisticFieldName", outStatisticFieldName);
			}
			gen.writeEndObject();
			// Closing the generator flushes its buffered output into the StringWriter, which must
			// happen before the text is read below.
			gen.close();
		} catch (JsonGenerationException e) {
			// Not expected
			e.printStackTrace();
		} catch (IOException e) {
			// Not expected
			e.printStackTrace();
		}
		return s.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((onStatisticField == null) ? 0 : onStatisticField.hashCode());
		result = prime * result + ((outStatisticFieldName == null) ? 0 : outStatisticFieldName.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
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
		OutStatistics other = (OutStatistics) obj;
		if (onStatisticField == null) {
			if (other.onStatisticField != null)
				return false;
		} else if (!onStatisticField.equals(other.onStatisticField))
			return false;
		if (outStatisticFieldName == null) {
			if (other.outStatisticFieldName != null)
				return false;
		} else if (!outStatisticFieldName.equals(other.outStatisticFieldName))
			return false;
		// Enum constants are singletons, so comparing by identity also covers the case where both
		// types are null.
		if (type != other.type)
			return false;
		return true;
	}
	
	
}
