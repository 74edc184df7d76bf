package com.esri.core.tasks.ags.query;

import com.esri.core.internal.util.ArrayUtils;
import com.esri.core.internal.util.EsriJsonUtils;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;

public class OutStatistics {

	public enum Type {
		COUNT, SUM, MIN, MAX, AVG, STDDEV, VAR;
	}

	Type type;
	/**
	 * The field to calculate statistics on.
	 */
	String onStatisticField;
	/**
	 * The name of the output statistics field.
	 */
	String outStatisticFieldName;
	/**
	 * Creates {@code OutStatistics} instance. For ArcGIS query operation the statistics arguments, which include three parameters: {@code onStatisticField}, {@code outStatisticFieldName}, and {@code statisticType}.
	 * @param type statistical operation to apply.Supported values are shown in {@link com.esri.core.tasks.ags.query.OutStatistics.Type}.
	 * @param onStatisticField the field to calculate statistics on.
	 * @param outStatisticFieldName the name to give to the output statistics field.
	 */
	public OutStatistics(Type type, String onStatisticField,
			String outStatisticFieldName) {
		super();
		this.type = type;
		this.onStatisticField = onStatisticField;
		this.outStatisticFieldName = outStatisticFieldName;
	}
	
	/**
	 * Gets the type of the statistics.
	 * 
	 * @return the type
	 */
	public Type getType() {
		return type;
	}
	/**
	 * Sets the type of the statistics.
	 * 
	 * @param type the new type
	 */
	public void setType(Type type) {
		this.type = type;
	}
	/**
	 * Gets the on statistic field.
	 * 
	 * @return the on statistic field
	 */
	public String getOnStatisticField() {
		return onStatisticField;
	}
	/**
	 * Sets the on statistic field.
	 * 
	 * @param onStatisticField the new on statistic field
	 */
	public void setOnStatisticField(String onStatisticField) {
		this.onStatisticField = onStatisticField;
	}
	/**
	 * Gets the out statistic field name.
	 * 
	 * @return the out statistic field name
	 */
	public String getOutStatisticFieldName() {
		return outStatisticFieldName;
	}
	/**
	 * Sets the out statistic field name.
	 * 
	 * @param outStatisticFieldName the new out statistic field name
	 */
	public void setOutStatisticFieldName(String outStatisticFieldName) {
		this.outStatisticFieldName = outStatisticFieldName;
	}
	
	/**
	 * Checks if is empty.
	 * 
	 * @return true, if is empty
	 */
	public boolean isEmpty(){
		// An instance counts as empty only when all three parts are unset; a blank string counts
		// the same as null here, so any one set value makes it non-empty.
		return (type == null && ArrayUtils.isBlank(onStatisticField) && ArrayUtils.isBlank(outStatisticFieldName));
	}
  
  /**
 * To json.
 * 
 * @return the string
 */
public String toJson() {
	  // An empty instance yields null rather than an empty JSON object.
	  if (isEmpty()) {
	      return null;
	    }
	    String ret = null;
	    StringWriter str = new StringWriter();
	    JsonGenerator generator;
	    try {
	      generator = EsriJsonUtils.createGenerator(str);
	      generator.writeStartObject();
	      if (type != null) {
	        // The enum name is written in lower case, so STDDEV is sent as "stddev".
	        generator.writeStringField("statisticType", type.toString().toLowerCase());
	      }

	      // Blank field names are left out of the object rather than written as empty strings.
	      if(!ArrayUtils.isBlank(onStatisticField) ){
	        generator.writeStringField("onStatisticField", onStatisticField);
	      }

	      if(!ArrayUtils.isBlank(outStatisticFieldName) ){
	        generator.writeStringField("outStatisticFieldName", outStatisticFieldName);
	      }

	      generator.writeEndObject();
	      generator.close();
	    } catch (JsonGenerationException e) {
	      e.printStackTrace();
	    } catch (IOException e) {
	      e.printStackTrace();
	    }
	    // The buffer is read whether or not generation threw, so the returned text is whatever was
	    // written before any failure.
	    ret = str.toString();
	    return ret;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Hashes the same three fields that equals compares, so equal instances get equal hash codes;
    // null fields add 0.
    result = prime * result + ((onStatisticField == null) ? 0 : onStatisticField.hashCode());
    result = prime * result + ((outStatisticFieldName == null) ? 0 : outStatisticFieldName.hashCode());
    result = prime * result + ((type == null) ? 0 : type.hashCode());
    return result;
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
    // Enum constants are singletons, so comparing by identity is enough.
    if (type != other.type)
      return false;
    return true;
  }
  
}
