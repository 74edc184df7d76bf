package com.esri.core.map;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * CodeValueDomain represents a domain with discrete set of values. The values in the domain can represent actual values
 * (e.g. TRUE, FALSE), or they can represent placeholders for other values (e.g. 0=Unsuitable, 1=Partially
 * Suitable, 2=Suitable). The name of the domain is that of the name property inherited from
 * {@link com.esri.core.map.Domain}. It consists of a property for the name of the domain and a map of code, value
 * pairs.
 */
public class CodedValueDomain extends Domain {

  private static final long serialVersionUID = 1L;

  /**
   * Maps code to name; the map passed to the constructor is stored as given, not copied.
   */
  private Map<String, String> codedValues;

  /**
   * Constructor of coded value domain class.
   * 
   * @param domainName the name of the domain
   * @param codedValues the coded values as a Map
   */
  public CodedValueDomain(String domainName, Map<String, String> codedValues) {
    this.domainName = domainName;
    this.codedValues = codedValues;
  }

  public CodedValueDomain() {
  }

  /**
   * Gets the coded values of the domain as a Map.
   * 
   * @return the coded values as a Map
   */
  public Map<String, String> getCodedValues() {
    return codedValues;
  }

  @Override
  public String toString() {
    return "CodedValueDomain: [ domainName:" + domainName + " codedValues:" + codedValues + " ]";
  }

  /**
   * Returns a CodedValueDomain instance created from the supplied JSON. Precondition: The jp JsonParser object must be
   * set to the correct token.
   * 
   * @param jp The JsonParser used to parse the JSON. This instance must already be set to the correct token.
   * @return the CodeValueDomain instance created from the JSON, null if no JSON is available to parse
   * @throws Exception if an error occurs in the JSON parsing
   */
  public static CodedValueDomain fromJson(JsonParser jp) throws Exception {
    CodedValueDomain o = null;
    CodedValueDomain o1 = new CodedValueDomain();
    o1.codedValues = new LinkedHashMap<String, String>();

    if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
      // return null as no domain values exists
    }
    else {
      o = o1;
      while (jp.nextToken() != JsonToken.END_ARRAY) {
        String name = null;
        String code = null;
        // Nested values inside an item are not skipped, so each item must hold only scalar fields.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
          String fn = jp.getCurrentName();
          jp.nextToken();
          if (fn.equals("name")) {
            name = jp.getText();
          }
          else if (fn.equals("code")) {
            code = jp.getText();
          }
        }
        // Missing fields are stored as null; for an item without a code, null becomes the key.
        o1.codedValues.put(code, name);
      }
    }
    return o;
  }

  /*
   * (non-Javadoc)
   * @see com.esri.core.map.Domain#hashCode()
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((codedValues == null) ? 0 : codedValues.hashCode());
    return result;
  }

  /*
   * (non-Javadoc)
   * @see com.esri.core.map.Domain#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // The superclass check also rejects null and compares domainName.
    if (!super.equals(obj)) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    CodedValueDomain other = (CodedValueDomain) obj;
    if (codedValues == null) {
      if (other.codedValues != null) {
        return false;
      }
    }
    else if (!codedValues.equals(other.codedValues)) {
      return false;
    }
    return true;
  }

}
