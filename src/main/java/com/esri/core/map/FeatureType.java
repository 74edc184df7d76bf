package com.esri.core.map;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents a feature type. Feature types allow for users of the feature
 * service to group features into logical types and apply different
 * attribute-level rules and defaults in their applications. Each type has an
 * id, a name, a map of domains keyed by field name, and a list of feature
 * templates.
 */
public class FeatureType implements Serializable {
  private static final long serialVersionUID = 1L;
  private String id;
  private String name;
  private HashMap<String, Domain> domains;
  private List<FeatureTemplate> templates;

  public FeatureType() {
  }

  /**
   * Constructor.
   * 
   * @param id
   *          - Layer ID the type.
   * @param name
   *          - Layer name the type.
   * @param domains
   *          - Domains the type.
   */
  public FeatureType(String id, String name, HashMap<String, Domain> domains) {
    this.id = id;
    this.name = name;
    this.domains = domains;
  }

  /**
   * Constructor.
   * 
   * @param id
   *          - Layer ID the type.
   * @param name
   *          - Layer name the type.
   * @param templates
   *          - Feature templates the type.
   */
  public FeatureType(String id, String name, List<FeatureTemplate> templates) {
    this.id = id;
    this.name = name;
    this.templates = templates;
  }

  public HashMap<String, Domain> getDomains() {
    return domains;
  }

  /**
   * Gets the id of the type.
   * 
   * @return the id of the type.
   */
  public String getId() {
    return id;
  }

  /**
   * Gets the name of the type.
   * 
   * @return the name of the type.
   */
  public String getName() {
    return name;
  }

  /**
   * Gets a list of feature templates for this type. Feature templates specify
   * default attribute and symbology settings to be used when creating a new
   * feature.
   * 
   * @return array of FeatureTemplate objects.
   */
  public FeatureTemplate[] getTemplates() {
    return templates == null ? null : templates.toArray(new FeatureTemplate[0]);
  }

  void setTemplates(List<FeatureTemplate> templates) {
    this.templates = templates;
  }

  /**
   * Gets Feature type as a string.
   */
  public String toString() {
    // Templates are left out of the text.
    return "Type: [ id: " + id + ", name: " + name + ", domains: " + domains + "]";
  }

  /**
   * Creates a FeatureType from Json value.
   * 
   * @param jp
   *          The Jackson JsonParser.
   * @return FeatureType
   * @throws Exception
   */
  public static FeatureType fromJson(JsonParser jp) throws Exception {
    if (!EsriJsonUtils.atStartObject(jp)) {
      return null;
    }

    FeatureType type = new FeatureType();
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String currentFieldName = jp.getCurrentName();
      jp.nextToken();

      if ("id".equals(currentFieldName)) {
        type.id = jp.getText();
      } else if ("name".equals(currentFieldName)) {
        type.name = jp.getText();
      } else if ("domains".equals(currentFieldName)) {
        type.domains = parseDomains(jp);
      } else if ("templates".equals(currentFieldName)) {
        // A non-array "templates" value is not skipped here; the array case is the only one
        // handled.
        if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
          type.templates = new ArrayList<FeatureTemplate>();

          while (jp.nextToken() != JsonToken.END_ARRAY) {
            // A template entry that is not an object is added as null.
            type.templates.add(FeatureTemplate.fromJson(jp));
          }

        }
      } else {
        jp.skipChildren();
      }
    }

    return type;
  }

  private static HashMap<String, Domain> parseDomains(JsonParser jp) throws Exception {
    // Returns null when the value is not an object, so type.domains may be null after parsing.
    HashMap<String, Domain> domains = new HashMap<String, Domain>();
    if (!EsriJsonUtils.atStartObject(jp)) {
      return null;
    }

    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String key = jp.getCurrentName();
      jp.nextToken();
      // A repeated key keeps the last domain read.
      domains.put(key, Domain.fromJson(jp));
    }

    return domains;
  }
}
