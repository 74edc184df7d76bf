package com.esri.core.map;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Defines the set of valid values contained in a field either as a discrete set of values (coded value domain) or a
 * range of valid values (range domain).
 */
public abstract class Domain implements Serializable {

  private static final long serialVersionUID = 1L;

  protected String domainName = null;

  /**
   * Gets the name of the domain.
   * 
   * @return the domain name
   */
  public String getDomainName() {
    return this.domainName;
  }

  /**
   * Sets the name of the domain;
   * 
   * @param domainName
   */
  public void setDomainName(String domainName) {
    this.domainName = domainName;
  }

  /**
   * Returns Domain instances or a instance of the descendant classes like {@link CodedValueDomain},
   * {@link RangeDomain}, {@link InheritedDomain}.
   * 
   * @param jp The JsonParser used to parse the JSON. This instance must already be set to the correct token.
   * @return The Domain instance represented in the JSON, null if no JSON is available to parse
   * @throws Exception
   */
  public static Domain fromJson(JsonParser jp) throws Exception {
    String name = null;
    Domain o = null;

    if (EsriJsonUtils.atStartObject(jp)) {
      // we have the start element
      while (jp.nextToken() != JsonToken.END_OBJECT) {
        String fn = jp.getCurrentName();
        jp.nextToken();
        if (fn.equals("name")) {
          name = jp.getText();
        }
        else if (fn.equals("type")) {
          String typeValue = jp.getText();
          if (typeValue != null) {
            if ("inherited".equals(typeValue)) {
              o = new InheritedDomain();
            }
          }
        }
        else if (fn.equals("codedValues")) {
          // The domain kind comes from which payload key is present, so a later "codedValues" or
          // "range" key replaces an InheritedDomain chosen from "type".
          o = CodedValueDomain.fromJson(jp);
        }
        else if (fn.equals("range")) {
          o = RangeDomain.fromJson(jp);
        }
        else {
          jp.skipChildren();

        }
      }
      // on the last step as we now have read the name from Json (if
      // there is one), set it on the result object
      if (o != null) {
        o.domainName = name;
      }
    }
    return o;
  }

  /**
   * Returns domain instance to Json
   * 
   * @param domain The domain instance
   * @return The domain Json
   * @throws Exception
   */
  public static String toJson(Domain domain) throws Exception {
    StringWriter writer = new StringWriter();
    JsonGenerator jsonGen = EsriJsonUtils.createGenerator(writer);
    jsonGen.writeStartObject();

    jsonGen.writeStringField("name", domain.domainName);

    if (domain instanceof RangeDomain) {
      jsonGen.writeStringField("type", "range");
      jsonGen.writeFieldName("range");
      jsonGen.writeStartObject();
      jsonGen.writeNumberField("minValue", ((RangeDomain) domain).getMinValue());
      jsonGen.writeNumberField("maxValue", ((RangeDomain) domain).getMaxValue());
      jsonGen.writeEndObject();
    }
    else if (domain instanceof CodedValueDomain) {
      jsonGen.writeStringField("type", "codedValues");
      jsonGen.writeFieldName("codedValues");
      // Each code/value pair is written as its own object in an array, matching the form fromJson reads.
      jsonGen.writeStartArray();
      Map<String, String> codeValues = ((CodedValueDomain) domain).getCodedValues();
      for (Map.Entry<String, String> codeValue : codeValues.entrySet()) {
        jsonGen.writeStartObject();
        jsonGen.writeStringField("code", codeValue.getKey());
        jsonGen.writeStringField("name", codeValue.getValue());
        jsonGen.writeEndObject();
      }
      jsonGen.writeEndArray();
    }

    jsonGen.writeEndObject();
    // Closing flushes the generator into the writer before its text is read.
    jsonGen.close();
    String jsonStr = writer.toString();
    return jsonStr;
  }

  @Override
  public String toString() {
    return "Domain [domainName=" + domainName + "]";
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((domainName == null) ? 0 : domainName.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if ((obj == null) || (getClass() != obj.getClass())) {
      return false;
    }
    Domain other = (Domain) obj;
    if (domainName == null) {
      if (other.domainName != null) {
        return false;
      }
    }
    else if (!domainName.equals(other.domainName)) {
      return false;
    }
    return true;
  }

}
