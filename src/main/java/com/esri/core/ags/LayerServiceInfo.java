/*
 * Holds the description of one layer or table as read from a service's JSON, and serves it back
 * through getters and a few setters. fromJson walks one JSON object key by key and fills a new or
 * given instance; unknown keys are skipped. Fields are stored in a map keyed by lower-cased name.
 * After parsing, the displayField, globalIdField, typeIdField and objectIdField names are
 * rewritten to the exact spelling of the matching field. equals and hashCode compare the same set
 * of members, so equal instances hash alike.
 */
package com.esri.core.ags;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.DrawingInfo;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.LayerRelationship;
import com.esri.core.map.OwnershipBasedAccessControlForFeatures;
import com.esri.core.map.TimeInfo;
import com.esri.core.renderer.Renderer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * LayerServiceInfo of the dynamic layer returned from the server.
 * 
 */
public class LayerServiceInfo implements Serializable {

  private static final long serialVersionUID = 1L;
  /**
   * Starts as true in the no-argument constructor, so a layer whose JSON has no
   * allowGeometryUpdates key reports that geometry updates are allowed.
   */
  boolean allowGeometryUpdates;

  LayerServiceCapabilities capabilities;
  boolean defaultVisibility;
  String definitionExpression;
  String displayField;

  DrawingInfo drawingInfo;
  MapGeometry extent;

  /**
   * Keyed by each FeatureType's getId(). The constructor creates it empty and the "types" branch
   * of fromJson replaces it, so no shown path leaves it null and getSubTypes can always read it.
   */
  LinkedHashMap<String, FeatureType> subTypesById;

  List<LayerRelationship> relationships;

  List<FeatureTemplate> templates;
  EditFieldsInfo editFieldsInfo;

  OwnershipBasedAccessControlForFeatures ownershipBasedAccessControlForFeatures;

  /**
   * Keys are lower-cased field names and values keep the field's own spelling. LinkedHashMap keeps
   * server order, so getFields returns fields in that order. If a later field's name differs from
   * an earlier one only by case, it replaces the earlier field but keeps the earlier position.
   */
  LinkedHashMap<String, Field> fieldsByName;

  String geometryType;
  boolean hasAttachments;
  int id;
  double maxScale;
  double minScale;
  double effectiveMaxScale;
  double effectiveMinScale;
  String name;
  String objectIdField;
  /**
   * -1 marks a layer with no parent; it stays -1 unless the JSON holds a parentLayerId key.
   */
  int parentLayerId = -1;
  /**
   * fromJson never fills this; only setRenderer does. Drawing data from the JSON goes to
   * drawingInfo instead.
   */
  Renderer renderer = null;

  TimeInfo timeInfo;

  /**
   * Stays null unless the JSON holds a "subLayerIds" array; getSubLayerIds can therefore return
   * null.
   */
  List<Integer> subLayerIds;

  SpatialReference spatialReference;
  String type;

  boolean dataVersioned;

  boolean supportsRollbackOnFailureParameter;

  boolean supportsStatistics;

  boolean supportsAdvancedQueries;

  String serviceDescription;
  String description;
  String copyrightText;
  String version;
  int maxRecordCount;

  String supportedQueryFormats;

  /**
   * The z and m flags default to false and the default z to 0.0 until the JSON sets zDefault,
   * enableZDefaults, hasZ or hasM.
   */
  boolean defaultZEnabled = false;
  double defaultZ = 0.0;
  boolean hasZ = false;
  boolean hasM = false;

  /**
   * The field name of the global ID field. The value of the globalIdField is
   * used as an identifier of a row (together with the layer).
   */
  String globalIdField;

  /**
   * The field name of the type ID field. The typeIdField can be used to
   * determine the type of a feature. The actual type is determined by matching
   * the value of the type id field with the ID of the feature types defined for
   * this layer.
   */
  String typeIdField;

  /**
   * Not read from JSON. It is set only by the String constructor or setURL, and it takes part in
   * equals and hashCode.
   */
  String url;

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getVersion() {
    return version;
  }

  public int getMaxRecordCount() {
    return maxRecordCount;
  }

    public String getSupportedQueryFormats() {
        return supportedQueryFormats;
    }

    public LayerServiceCapabilities getCapabilities() {
        return capabilities;
    }
    
    /**
     * Builds a new capabilities object from the given string and drops whatever fromJson parsed
     * from the "capabilities" key.
     */
    public void setCapabilities(String capabilitiesOverride) {
        this.capabilities = new LayerServiceCapabilities(capabilitiesOverride);
    }
  /**
   * Package-private, so outside callers get instances through fromJson. The two maps start empty
   * rather than null, so getFields and getSubTypes return empty arrays for a layer with no fields
   * or types.
   */
  LayerServiceInfo() {
    this.minScale = 0.0d;
    this.maxScale = 0.0d;
    renderer = null;
    this.fieldsByName = new LinkedHashMap<String, Field>();
    this.subTypesById = new LinkedHashMap<String, FeatureType>();
    this.allowGeometryUpdates = true;
    defaultZEnabled = false;
    defaultZ = 0.0;
    hasZ = false;
    hasM = false;
  }

  /**
   * Calls this() first so all defaults, including the empty maps, are in place before the URL is
   * stored.
   */
  LayerServiceInfo(String url) {
    this();
    this.url = url;
  }

    /**
     * Same as the two-argument form with no target, so a fresh instance is always created.
     */
    public static LayerServiceInfo fromJson(JsonParser parser) throws Exception {
        return fromJson(parser, null);
    }

    /**
     * With a non-null target, parsed keys overwrite the target's values and keys absent from the
     * JSON leave its existing values untouched. Returns null when the parser is not at the start
     * of an object. In that case nothing is created and the target is not returned.
     */
    public static LayerServiceInfo fromJson(JsonParser jsonParser, LayerServiceInfo layerServiceInfo) throws Exception {
    LayerServiceInfo layerInfo = null;
        // Parsing only runs when EsriJsonUtils.atStartObject reports true. Otherwise the method
        // falls through and returns the null layerInfo.
        if (EsriJsonUtils.atStartObject(jsonParser)) {
            // Collected locally and stored only when a "fields" key is seen. The case fix-up after
            // the loop then runs only if this call parsed at least one field, never on fields from
            // an earlier call.
            LinkedHashMap<String, Field> fieldsByName = new LinkedHashMap<String, Field>();

            layerInfo = layerServiceInfo != null ? layerServiceInfo : new LayerServiceInfo();
            Field field;
            // Each pass starts on a field-name token; the loop ends at the END_OBJECT that closes
            // this layer object.
            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                String key = jsonParser.getCurrentName();
                // Moves from the key to its value, so every branch below reads the value token, or
                // the START_ARRAY or START_OBJECT of a nested value.
                jsonParser.nextToken();
                if ("currentVersion".equals(key)) {
                    layerInfo.version = jsonParser.getText();
                } else if ("serviceDescription".equals(key)) {
                    layerInfo.serviceDescription = jsonParser.getText();
                } else if ("id".equals(key)) {
                    layerInfo.id = jsonParser.getIntValue();
                } else if ("type".equals(key)) {
                    layerInfo.type = jsonParser.getText();
                } else if ("name".equals(key)) {
                    layerInfo.name = jsonParser.getText();
                } else if ("definitionExpression".equals(key)) {
                    layerInfo.definitionExpression = jsonParser.getText();
                } else if ("defaultVisibility".equals(key)) {
                    layerInfo.defaultVisibility = jsonParser.getBooleanValue();
                } else if ("parentLayerId".equals(key)) {
                    layerInfo.parentLayerId = jsonParser.getIntValue();
                } else if ("maxRecordCount".equals(key)) {
                    layerInfo.maxRecordCount = jsonParser.getIntValue();
                } else if ("supportedQueryFormats".equals(key)) {
                    layerInfo.supportedQueryFormats = jsonParser.getText();
                } else if ("capabilities".equals(key)) {
                    // Stores the raw capabilities string wrapped in LayerServiceCapabilities;
                    // setCapabilities can later replace it.
                    layerInfo.capabilities = new LayerServiceCapabilities(jsonParser.getText());
                } else if ("subLayerIds".equals(key)) {
                    // A value that is not an array, such as null, is not consumed, and subLayerIds
                    // keeps its previous value. For [2, 5] the list becomes [2, 5] in JSON order.
                    if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                        layerInfo.subLayerIds = new ArrayList<Integer>();
                        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                            layerInfo.subLayerIds.add(jsonParser.getIntValue());
                        }
                    }
                } else if ("extent".equals(key)) {
                    // Reading the extent is delegated to EsriJsonUtils.readMapGeometry, which
                    // receives the parser at the extent value.
                    layerInfo.extent = EsriJsonUtils.readMapGeometry(jsonParser);
                } else if ("minScale".equals(key)) {
                    layerInfo.minScale = jsonParser.getDoubleValue();
                } else if ("maxScale".equals(key)) {
                    layerInfo.maxScale = jsonParser.getDoubleValue();
                } else if ("effectiveMinScale".equals(key)) {
                    layerInfo.effectiveMinScale = jsonParser.getDoubleValue();
                } else if ("effectiveMaxScale".equals(key)) {
                    layerInfo.effectiveMaxScale = jsonParser.getDoubleValue();
                } else if ("displayField".equals(key)) {
                    layerInfo.displayField = jsonParser.getText();
                } else if ("drawingInfo".equals(key)) {
                    // The drawingInfo object is parsed as a whole by DrawingInfo.fromJson. The
                    // renderer field is not touched here.
                    layerInfo.drawingInfo = DrawingInfo.fromJson(jsonParser);

                } else if ("geometryType".equals(key)) {
                    layerInfo.geometryType = jsonParser.getText();
                } else if ("objectIdField".equals(key)) {
                    layerInfo.objectIdField = jsonParser.getText();

                } else if ("globalIdField".equals(key)) {
                    layerInfo.globalIdField = jsonParser.getText();

                } else if ("typeIdField".equals(key)) {
                    layerInfo.typeIdField = jsonParser.getText();

                } else if ("allowGeometryUpdates".equals(key)) {
                    layerInfo.allowGeometryUpdates = jsonParser.getBooleanValue();
                } else if ("isDataVersioned".equals(key)) {
                    layerInfo.dataVersioned = jsonParser.getBooleanValue();
                } else if ("supportsRollbackOnFailureParameter".equals(key)) {
                    layerInfo.supportsRollbackOnFailureParameter = jsonParser.getBooleanValue();
                } else if ("supportsStatistics".equals(key)) {
                    layerInfo.supportsStatistics = jsonParser.getBooleanValue();
                } else if ("supportsAdvancedQueries".equals(key)) {
                    layerInfo.supportsAdvancedQueries = jsonParser.getBooleanValue();

                } else if ("hasAttachments".equals(key)) {
                    layerInfo.hasAttachments = jsonParser.getBooleanValue();
                } else if ("fields".equals(key)) {
                    // Each element is parsed by Field.fromJson. Because the field loop can set
                    // objectIdField, key order matters. If "objectIdField" comes before "fields",
                    // a field of type 80 overwrites it; if it comes after, the explicit key wins.
                    if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                            field = Field.fromJson(jsonParser);
                            // 80 is the object id field type
                            if (80 == field.getFieldType()) {
                                layerInfo.objectIdField = field.getName();
                            }
                            // Lower-casing the key lets later look-ups ignore case. For example,
                            // "ObjectID" is stored under "objectid".
                            fieldsByName.put(field.getName().toLowerCase(), field);
                        }
                    }
                    // The map is assigned even when the value was not an array; in that case it
                    // stays empty.
                    layerInfo.fieldsByName = fieldsByName;

                    if (!fieldsByName.isEmpty()) {
                    }
                } else if ("types".equals(key)) {
                    // The old map is replaced before the array check. A non-array value therefore
                    // leaves an empty subtype map, unlike subLayerIds, templates and
                    // relationships, which keep their old values.
                    layerInfo.subTypesById = new LinkedHashMap<String, FeatureType>();
                    if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                            FeatureType featureType = FeatureType.fromJson(jsonParser);
                            // Two types with the same id keep only the later one, in the position
                            // of the first.
                            layerInfo.subTypesById.put(featureType.getId(), featureType);
                        }
                    }
                } else if ("templates".equals(key)) {
                    if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                        layerInfo.templates = new ArrayList<FeatureTemplate>();
                        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                            layerInfo.templates.add(FeatureTemplate.fromJson(jsonParser));
                        }
                    }
                } else if ("editFieldsInfo".equals(key)) {
                    layerInfo.editFieldsInfo = EditFieldsInfo.fromJson(jsonParser);

                } else if ("ownershipBasedAccessControlForFeatures".equals(key)) {
                    layerInfo.ownershipBasedAccessControlForFeatures = OwnershipBasedAccessControlForFeatures.fromJson(jsonParser);
                } else if ("relationships".equals(key)) {
                    if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                        layerInfo.relationships = new ArrayList<LayerRelationship>();
                        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                            layerInfo.relationships.add(LayerRelationship.fromJson(jsonParser));
                        }
                    }
                } else if ("timeInfo".equals(key)) {
                    layerInfo.timeInfo = TimeInfo.fromJson(jsonParser);
                } else if ("zDefault".equals(key)) {
                    layerInfo.defaultZ = jsonParser.getDoubleValue();
                } else if ("enableZDefaults".equals(key)) {
                    layerInfo.defaultZEnabled = jsonParser.getBooleanValue();
                } else if ("hasZ".equals(key)) {
                    layerInfo.hasZ = jsonParser.getBooleanValue();
                } else if ("hasM".equals(key)) {
                    layerInfo.hasM = jsonParser.getBooleanValue();
                } else if ("copyrightText".equals(key)) {
                  layerInfo.copyrightText = jsonParser.getText();
                } else if ("description".equals(key)) {
                  layerInfo.description = jsonParser.getText();
                } else {
                    // Skips the whole nested object or array under an unknown key, so the next
                    // nextToken lands on the following key. For a scalar value it does nothing,
                    // and the loop's own nextToken steps past it.
                    jsonParser.skipChildren();
                }
            }
            // Each named field (display, global id, type id, object id) is looked up
            // case-insensitively and replaced by the field's exact name. For example, displayField
            // "name" with a field named "NAME" becomes "NAME". A name with no matching field is
            // kept as written.
            if (!fieldsByName.isEmpty()) {
                if (layerInfo.displayField != null) {
                    field = fieldsByName.get(layerInfo.displayField.toLowerCase());
                    if (null != field)
                        layerInfo.displayField = field.getName();
                }
                if (layerInfo.globalIdField != null) {
                    field = fieldsByName.get(layerInfo.globalIdField.toLowerCase());
                    if (null != field)
                        layerInfo.globalIdField = field.getName();
                }
                if (layerInfo.typeIdField != null) {
                    field = fieldsByName.get(layerInfo.typeIdField.toLowerCase());
                    if (null != field)
                        layerInfo.typeIdField = field.getName();
                }
                // This also covers an objectIdField taken from a type-80 field, which already has
                // the exact spelling, so it maps back to itself.
                if (layerInfo.objectIdField != null) {
                    field = fieldsByName.get(layerInfo.objectIdField.toLowerCase());
                    if (null != field)
                        layerInfo.objectIdField = field.getName();
                }

            }
        }
    // Null only when the parser was not at the start of an object.
    return layerInfo;

  }

    public String getCopyrightText() {
        return this.copyrightText;
    }

    public String getDescription() {
        return this.description;
    }

    public String getServiceDescription() {
        return this.serviceDescription;
    }

  /**
   * Returns the field name of the display field.
   * 
   * @return
   */
  public String getDisplayField() {
    return this.displayField;
  }

    public MapGeometry getExtent() {
        return extent;
    }

    public void setExtent(MapGeometry extent) {
        this.extent = extent;
    }

  /**
   * Returns a Boolean indicating whether the geometry column of the table or
   * layer can be updated.
   * 
   * @return
   */
  public boolean isAllowGeometryUpdates() {
    return this.allowGeometryUpdates;
  }

  /**
   * Returns a Boolean indicating whether the versioning is enabled.
   * 
   * @return
   */
  public boolean isDataVersioned() {
    return this.dataVersioned;
  }

  /**
   * Returns a Boolean indicating whether the services supports the
   * rollbackOnFailure parameter of the applyEdits operation.
   * 
   * @return
   */
  public boolean isSupportsRollbackOnFailureParameter() {
    return this.supportsRollbackOnFailureParameter;
  }

  /**
   * Returns a Boolean indicating whether the service layer supports statistical
   * queries.
   * 
   * @return
   */
  public boolean isSupportsStatistics() {
    return this.supportsStatistics;
  }

  /**
   * Returns a Boolean indicating whether the service layer supports advanced
   * queries.
   * 
   * @return
   */
  public boolean isSupportsAdvancedQueries() {
    return this.supportsAdvancedQueries;
  }

  /**
   * Returns the fields of the service.
   * 
   * @return
   */
  public Field[] getFields() {
    // Built from the map values in insertion order, so it holds one entry per lower-cased name.
    return fieldsByName.values().toArray(new Field[fieldsByName.values().size()]);
  }

  /**
   * Returns the field for the name.
   * 
   * @return
   */
  public Field getField(String fieldName) {
    // Parsed fields are keyed by lower-cased name, so the name is lower-cased before the lookup.
    // "OBJECTID" and "objectid" find the same field.
    return fieldsByName.get(fieldName == null ? null : fieldName.toLowerCase());
  }

  /**
   * Returns the geometry type of features contained in the layer resource.
   * 
   * @return
   */
  public Geometry.Type getGeometryType() {
    // Converts the stored geometry type string on every call through
    // EsriJsonUtils.parseGeometryType; the string itself is what equals compares.
    return EsriJsonUtils.parseGeometryType(geometryType);
  }

  /**
   * The field name of the global ID field. The value of the globalIdField is
   * used as an identifier of a row (together with the layer).
   * 
   * @return
   */
  public String getGlobalIdField() {
    return this.globalIdField;
  }

  /**
   * Returns the list of templates.
   * 
   * @return
   */
  public List<FeatureTemplate> getTemplates() {
    return this.templates;
  }

  /**
   * Sets the field templates; useful for default values.
   * 
   * @param featuretemplates
   */
  public void setTemplates(List<FeatureTemplate> featuretemplates) {
    // Stores the given list reference as is, and null is accepted. fromJson replaces it when a
    // "templates" array is parsed.
    this.templates = featuretemplates;
  }

  /**
   * Returns an array of the feature subtypes. If this is not a specialized
   * layer, the list will be empty.
   * 
   * @return
   */
  public FeatureType[] getSubTypes() {
    // The map is never null on shown paths, so a layer without types gives an empty array.
    return subTypesById.values().toArray(new FeatureType[0]);
  }

  /**
   * Returns the subtype of this layer for the ID.
   * 
   * @param subTypeId
   * @return
   */
  public FeatureType getSubType(String subTypeId) {
    // Returns null both when no subtypes exist and when the id is absent. The lookup is exact and
    // case-sensitive, unlike getField.
    return subTypesById.isEmpty() ? null : subTypesById.get(subTypeId);
  }

  /**
   * Adds the feature sub-types.
   * 
   * @param featureSubtypes
   */
  public void setSubTypes(FeatureType[] featureSubtypes) {
    // Merges into the existing map rather than replacing it, so an id already present is
    // overwritten. Passing null makes the for-each loop throw a NullPointerException.
    for (FeatureType featureType : featureSubtypes) {
      subTypesById.put(featureType.getId(), featureType);
    }
  }

  /**
   * Returns the id of the layer.
   * 
   * @return
   */
  public int getId() {
    return id;
  }

  /**
   * Returns the name of the layer.
   * 
   * @return
   */
  public String getName() {
    return this.name;
  }

  /**
   * Returns the minimum scale.
   * 
   * @return
   */
  public double getMinScale() {
    return minScale;
  }

  /**
   * Returns the maximum scale.
   * 
   * @return
   */
  public double getMaxScale() {
    return maxScale;
  }
  
  /**
   * Returns effective minimum scale, which takes into account scale overrides
   * on map service layers
   * 
   * @return
   */
    public double getEffectiveMinScale() {
        return effectiveMinScale;
    }
    
    /**
     * Returns effective maximum scale, which takes into account scale overrides
     * on map service layers
     * 
     * @return
     */
    public double getEffectiveMaxScale() {
        return effectiveMaxScale;
    }

  /**
   * Returns the name of the objectID field of the layer resource.
   * 
   * @return
   */
  public String getObjectIdField() {
    return this.objectIdField;
  }

  /**
   * Returns the parent layer id of the layer. If there is no parent, the parent
   * layer id is -1.
   * 
   * @return
   */
  public int getParentLayerId() {
    return parentLayerId;
  }

  /**
   * The default renderer associated with this layer.
   * 
   * @return
   */
  public Renderer getRenderer() {
    // Null unless setRenderer was called, because fromJson does not set it.
    return renderer;
  }

  /**
   * Returns the list of sub layer ids.
   * 
   * @return
   */
  public List<Integer> getSubLayerIds() {
    return subLayerIds;
  }

  public boolean hasZ() {
    return hasZ;
  }

  public boolean hasM() {
    return hasM;
  }

  public double getDefaultZ() {
    return defaultZ;
  }

  public boolean isDefaultZEnabled() {
    return defaultZEnabled;
  }

  public String getTypeIdField() {
    return this.typeIdField;
  }

  /**
   * Returns the URL given to the constructor or setURL. fromJson does not set it.
   */
  public String getURL() {
    return this.url;
  }

  public List<LayerRelationship> getRelationShips() {
    return relationships;
  }

  public TimeInfo getTimeInfo() {
    return timeInfo;
  }

  /**
   * Returns a boolean indicating whether the default layer visibility is true.
   * 
   * @return
   */
  public boolean isDefaultVisibility() {
    return this.defaultVisibility;
  }

  /**
   * Returns a Boolean indicating whether the layer has attachments.
   * 
   * @return
   */
  public boolean isHasAttachments() {
    return this.hasAttachments;
  }

  /**
   * Returns the drawing information associated with this layer.
   * 
   * @return
   */
  public DrawingInfo getDrawingInfo() {
    return this.drawingInfo;
  }

  public void setDrawingInfo(DrawingInfo drawingInfo) {
    this.drawingInfo = drawingInfo;
  }

  public void setURL(String url) {
    this.url = url;
  }

  /**
   * Returns the definition expression that is used to filter data features that
   * appear in the client application.
   * 
   * @return
   */
  public String getDefinitionExpression() {
    return this.definitionExpression;
  }

  @Override
  public String toString() {
    // Lists only a subset of members, and the fields and feature types are written as the literal
    // text null.
    return "Layers [id=" + id + ", name=" + name + ", defaultVisibility=" + defaultVisibility + ", parentLayerId=" + parentLayerId + ", \n subLayerIds=" + subLayerIds + ",\n geometryType=" + geometryType + ",\n fields=" + null
        + ",\n objectIdField=" + objectIdField + ", globalIdField=" + globalIdField + ", typeIdField=" + typeIdField + ",\n featureTypes=" + null + ",\n hasAttachments=" + hasAttachments + ",\n definitionExpression="
        + definitionExpression + "]";
  }

  @Override
  public int hashCode() {
    // Members are folded one at a time as result = 31 * result + hash. Null references add 0, and
    // booleans add 1231 for true and 1237 for false, the same values as Boolean.hashCode.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((capabilities == null) ? 0 : capabilities.hashCode());
    result = prime * result + (defaultVisibility ? 1231 : 1237);
    result = prime * result + ((definitionExpression == null) ? 0 : definitionExpression.hashCode());
    result = prime * result + ((displayField == null) ? 0 : displayField.hashCode());
    result = prime * result + ((drawingInfo == null) ? 0 : drawingInfo.hashCode());
    result = prime * result + ((extent == null) ? 0 : extent.hashCode());
    result = prime * result + ((subTypesById == null) ? 0 : subTypesById.hashCode());
    result = prime * result + ((fieldsByName == null) ? 0 : fieldsByName.hashCode());
    result = prime * result + ((geometryType == null) ? 0 : geometryType.hashCode());
    result = prime * result + ((globalIdField == null) ? 0 : globalIdField.hashCode());
    result = prime * result + (hasAttachments ? 1231 : 1237);
    result = prime * result + (allowGeometryUpdates ? 1231 : 1237);
    result = prime * result + (dataVersioned ? 1231 : 1237);
    result = prime * result + (supportsAdvancedQueries ? 1231 : 1237);
    result = prime * result + (supportsRollbackOnFailureParameter ? 1231 : 1237);
    result = prime * result + (supportsStatistics ? 1231 : 1237);
    result = prime * result + id;
    long temp;
    // Doubles are hashed like Double.hashCode, by XOR-ing the high and low 32 bits of their bit
    // pattern, which stays consistent with the bit-based comparison in equals.
    temp = Double.doubleToLongBits(maxScale);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(minScale);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    result = prime * result + ((objectIdField == null) ? 0 : objectIdField.hashCode());
    result = prime * result + parentLayerId;
    result = prime * result + ((renderer == null) ? 0 : renderer.hashCode());
    result = prime * result + ((spatialReference == null) ? 0 : spatialReference.hashCode());
    result = prime * result + ((subLayerIds == null) ? 0 : subLayerIds.hashCode());
    result = prime * result + ((templates == null) ? 0 : templates.hashCode());
    result = prime * result + ((type == null) ? 0 : type.hashCode());
    result = prime * result + ((typeIdField == null) ? 0 : typeIdField.hashCode());
    result = prime * result + ((url == null) ? 0 : url.hashCode());
    result = prime * result + ((timeInfo == null) ? 0 : timeInfo.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Comparing exact classes means an instance of a subclass is never equal to a plain
    // LayerServiceInfo, even with the same values.
    if (getClass() != obj.getClass())
      return false;
    LayerServiceInfo other = (LayerServiceInfo) obj;
    if (capabilities == null) {
        if (other.capabilities != null)
            return false;
    } else if (!capabilities.equals(other.capabilities))
        return false;
    if (defaultVisibility != other.defaultVisibility)
      return false;
    if (allowGeometryUpdates != other.allowGeometryUpdates)
      return false;
    if (dataVersioned != other.dataVersioned)
      return false;
    if (supportsAdvancedQueries != other.supportsAdvancedQueries)
      return false;
    if (supportsRollbackOnFailureParameter != other.supportsRollbackOnFailureParameter)
      return false;
    if (supportsStatistics != other.supportsStatistics)
      return false;
    if (definitionExpression == null) {
      if (other.definitionExpression != null)
        return false;
    } else if (!definitionExpression.equals(other.definitionExpression))
      return false;
    if (displayField == null) {
      if (other.displayField != null)
        return false;
    } else if (!displayField.equals(other.displayField))
      return false;
    if (drawingInfo == null) {
      if (other.drawingInfo != null)
        return false;
    } else if (!drawingInfo.equals(other.drawingInfo))
      return false;
    if (extent == null) {
      if (other.extent != null)
        return false;
    } else if (!extent.equals(other.extent))
      return false;
    if (subTypesById == null) {
      if (other.subTypesById != null)
        return false;
    } else if (!subTypesById.equals(other.subTypesById))
      return false;
    if (fieldsByName == null) {
      if (other.fieldsByName != null)
        return false;
    } else if (!fieldsByName.equals(other.fieldsByName))
      return false;
    if (geometryType == null) {
      if (other.geometryType != null)
        return false;
    } else if (!geometryType.equals(other.geometryType))
      return false;
    if (globalIdField == null) {
      if (other.globalIdField != null)
        return false;
    } else if (!globalIdField.equals(other.globalIdField))
      return false;
    if (hasAttachments != other.hasAttachments)
      return false;
    if (id != other.id)
      return false;
    // Comparing bit patterns makes NaN equal to NaN, while 0.0 and -0.0 count as different scales.
    if (Double.doubleToLongBits(maxScale) != Double.doubleToLongBits(other.maxScale))
      return false;
    if (Double.doubleToLongBits(minScale) != Double.doubleToLongBits(other.minScale))
      return false;
    if (name == null) {
      if (other.name != null)
        return false;
    } else if (!name.equals(other.name))
      return false;
    if (objectIdField == null) {
      if (other.objectIdField != null)
        return false;
    } else if (!objectIdField.equals(other.objectIdField))
      return false;
    if (parentLayerId != other.parentLayerId)
      return false;
    if (renderer == null) {
      if (other.renderer != null)
        return false;
    } else if (!renderer.equals(other.renderer))
      return false;
    if (spatialReference == null) {
      if (other.spatialReference != null)
        return false;
    } else if (!spatialReference.equals(other.spatialReference))
      return false;
    if (subLayerIds == null) {
      if (other.subLayerIds != null)
        return false;
    } else if (!subLayerIds.equals(other.subLayerIds))
      return false;
    if (templates == null) {
      if (other.templates != null)
        return false;
    } else if (!templates.equals(other.templates))
      return false;
    if (type == null) {
      if (other.type != null)
        return false;
    } else if (!type.equals(other.type))
      return false;
    if (typeIdField == null) {
      if (other.typeIdField != null)
        return false;
    } else if (!typeIdField.equals(other.typeIdField))
      return false;
    if (url == null) {
      if (other.url != null)
        return false;
    } else if (!url.equals(other.url))
      return false;
    if (timeInfo == null) {
      if (other.timeInfo != null)
        return false;
    } else if (!timeInfo.equals(other.timeInfo))
      return false;

    return true;
  }

  public void setDefinitionExpression(String definitionExpression) {
    this.definitionExpression = definitionExpression;
  }
  
  public void setRenderer(Renderer renderer) {
      this.renderer = renderer;
  }
  
  public void setMinScale(double minScale) {
      this.minScale = minScale;
  }
  
  public void setMaxScale(double maxScale) {
      this.maxScale = maxScale;
  }

  /**
   * Edit fields info - area and length calculation fields for the feature
   * layers.
   * 
   * @return EditFieldsInfo
   */
  public EditFieldsInfo getEditFieldsInfo() {
    return editFieldsInfo;
  }

  /**
   * Replaces the edit fields info that fromJson read from the "editFieldsInfo" key.
   */
  public void setEditFieldInfo(EditFieldsInfo editFieldInfo) {
    this.editFieldsInfo = editFieldInfo;
  }

  public OwnershipBasedAccessControlForFeatures getOwnershipBasedAccessControlForFeatures() {
    return ownershipBasedAccessControlForFeatures;
  }

  public void setOwnershipBasedAccessControlForFeatures(OwnershipBasedAccessControlForFeatures ownershipBasedAccessControlForFeatures) {
    this.ownershipBasedAccessControlForFeatures = ownershipBasedAccessControlForFeatures;
  }

}
