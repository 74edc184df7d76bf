package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.EsriJsonUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The FeatureSet class holds a list of graphic objects and other information
 * about the features such as the geometryType, displayFieldName, and
 * spatialReference.
 */
public class FeatureSet implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * A list of graphic objects representing the result features.
   */
  List<Graphic> graphics;
  List<Field> fields;
  Integer[] objectIds;
  String objectIdFieldName;
  /**
   * the spatial reference used by the features.
   */
  SpatialReference spatialReference;
  Geometry.Type geometryType;
  String displayFieldName;
  /**
   * a dictionary of field alias names. The key is the field name and value is
   * the alias name.
   */
  transient Map<String, Object> fieldAliases;

  boolean exceededTransferLimit;

  /**
   * Get the object id's available in the feature set. If none were set, they
   * are collected from the graphics' object id attribute.
   * 
   * @return A list of Integer array containing Object IDs.
   */
  public Integer[] getObjectIds() {
    // The ids are collected once and cached in objectIds, so graphics added or changed afterwards
    // are not reflected in later calls.
    if (objectIds == null && objectIdFieldName != null && graphics != null) {
      ArrayList<Integer> ids = new ArrayList<Integer>();
      for (Graphic graphic : graphics) {
        Map<String, Object> attrMap = graphic.getAttributes();
        if (attrMap != null) {
          Object oidValue = attrMap.get(objectIdFieldName);
          // Only Integer values are kept; a Long or String object id is skipped, so the result can
          // be shorter than the number of graphics.
          if (oidValue != null && oidValue instanceof Integer) {
            ids.add((Integer) oidValue);
          }
        }
      }

      objectIds = ids.toArray(new Integer[0]);
    }
    return objectIds;
  }

  /**
   * Gets the name of the field containing OBJECTID.
   * 
   * @return The object id field name.
   */
  public String getObjectIdFieldName() {
    return objectIdFieldName;
  }

  /**
   * A boolean indicating whether the maximum number of records supported by the
   * service has been exceeded.
   * 
   * @return A boolean indicating whether the maximum number of records has been
   *         exceeded limit.
   */
  public boolean isExceededTransferLimit() {
    return exceededTransferLimit;
  }

  /**
   * Gets an array of graphics, or null if there are none.
   * 
   * @return Array of Graphic.
   */
  public Graphic[] getGraphics() {
    return graphics == null ? null : graphics.toArray(new Graphic[0]);
  }

  public void setGraphics(Graphic[] graphics) {
    // Arrays.asList returns a fixed-size view backed by the passed array, so later writes to that
    // array show up here and add or remove on the list throws.
    this.graphics = Arrays.asList(graphics);
  }

  /**
   * Gets the spatial reference used by the features.
   * 
   * @return The spatial reference.
   */
  public SpatialReference getSpatialReference() {
    return spatialReference;
  }

  public void setSpatialReference(SpatialReference sr) {
    this.spatialReference = sr;
  }

  /**
   * Gets the geometry type of the feature set.
   * 
   * @return The geometry type.
   */
  public Geometry.Type getGeometryType() {
    return geometryType;
  }

  /**
   * Gets the display field name.
   * 
   * @return The display field name.
   */
  public String getDisplayFieldName() {
    return displayFieldName;
  }

  public Map<String, Object> getFieldAliases() {
    return fieldAliases;
  }

  /**
   * Gets a list of the fields groups.
   * 
   * @return The list of fields.
   */
  public List<Field> getFields() {
    return fields;
  }

  public void setFields(List<Field> fields) {

    // Attribute conversion runs only on the first non-null assignment; replacing existing fields
    // does not convert again, and graphics set after this call are not converted.
    if (fields != null && this.fields == null) {
      convertAttributeTypes(this, fields);
    }
    this.fields = fields;
  }

  void setGeometryType(Geometry.Type geometryType) {
    this.geometryType = geometryType;
  }

  /**
   * Creates a FeatureSet from Json value.
   * 
   * @param jp
   *          The Jackson JsonParser.
   * @param maxResultsReturned
   *          Maximum number of features to read; negative for no limit.
   * @return FeatureSet
   * @throws Exception
   */
  public static FeatureSet fromJson(JsonParser jp, int maxResultsReturned) throws Exception {
    return fromJson(jp, false, maxResultsReturned);
  }

  /**
   * Creates a FeatureSet from Json value.
   * 
   * @param jp
   *          The Jackson JsonParser.
   * @return FeatureSet
   * @throws Exception
   */
  public static FeatureSet fromJson(JsonParser jp) throws Exception {
    return fromJson(jp, false, -1);
  }

  /**
   * Creates a FeatureSet from Json value.
   * 
   * @param jp
   *          The Jackson JsonParser.
   * @param JsonHasGraphicGeometry
   *          Indicates whether Json has graphic geometry.
   * @return FeatureSet
   * @throws Exception
   */
  public static FeatureSet fromJson(JsonParser jp, boolean JsonHasGraphicGeometry) throws Exception {
    return fromJson(jp, JsonHasGraphicGeometry, -1);
  }

  /**
   * Creates a FeatureSet from Json value.
   * 
   * @param jp
   *          The Jackson JsonParser.
   * @param JsonHasGraphicGeometry
   *          Indicates whether Json has graphic geometry.
   * @param maxResultsReturned
   *          Maximum number of features to read; negative for no limit.
   * @return FeatureSet
   * @throws Exception
   */
  public static FeatureSet fromJson(JsonParser jp, boolean JsonHasGraphicGeometry, int maxResultsReturned)
      throws Exception {
    FeatureSet featureSet = new FeatureSet();
    if (!EsriJsonUtils.atStartObject(jp)) {
      return null;
    }
    // Each pass reads a field name, then advances to its value; every branch must consume the
    // whole value, which is why unknown keys use skipChildren.
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String currentFieldName = jp.getCurrentName();
      jp.nextToken();
      if ("spatialReference".equals(currentFieldName)) {
        featureSet.spatialReference = SpatialReference.fromJson(jp);
      } else if ("exceededTransferLimit".equals(currentFieldName)) {
        featureSet.exceededTransferLimit = jp.getBooleanValue();
      } else if ("geometryType".equals(currentFieldName)) {
        String geometryTypeStr = jp.getText();
        featureSet.geometryType = EsriJsonUtils.parseGeometryType(geometryTypeStr);
      } else if ("displayFieldName".equals(currentFieldName)) {
        featureSet.displayFieldName = jp.getText();
      } else if ("fieldAliases".equals(currentFieldName)) {
        featureSet.fieldAliases = new HashMap<String, Object>();
        EsriJsonUtils.readAttributes(jp, featureSet.fieldAliases);
      } else if ("features".equals(currentFieldName)) {
        if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
          featureSet.graphics = new ArrayList<Graphic>();
          // Parse features
          while (jp.nextToken() != JsonToken.END_ARRAY) {
            int gCount = featureSet.graphics.size();
            // A negative limit reads everything; with a limit of 2, the third and later features
            // are skipped but still consumed so parsing stays aligned.
            if (maxResultsReturned < 0 || gCount < maxResultsReturned) {
              if (JsonHasGraphicGeometry) {
                featureSet.graphics.add(Graphic.fromJson(jp));
              } else {
                featureSet.graphics.add(EsriJsonUtils.readGraphic(jp));

              }
            } else {
              // skip the whole feature beyond the limit
              jp.skipChildren();
            }
          }
        }
      } else if ("fields".equals(currentFieldName)) {
        if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
          featureSet.fields = new ArrayList<Field>();
          while (jp.nextToken() != JsonToken.END_ARRAY) {
            Field field = Field.fromJson(jp);
            featureSet.fields.add(field);
            // object id field type
            if (80 == field.getFieldType()) {
              featureSet.objectIdFieldName = field.getName();
            }
          }

        }
      } else if ("objectIdFieldName".equals(currentFieldName)) {
        featureSet.objectIdFieldName = jp.getText();
      } else if ("objectIds".equalsIgnoreCase(currentFieldName)) {
        if (jp.getCurrentToken() == JsonToken.START_ARRAY) {

          // Parse objectIds
          ArrayList<Integer> objectIdArray = new ArrayList<Integer>();
          while (jp.nextToken() != JsonToken.END_ARRAY) {
            objectIdArray.add(new Integer(jp.getIntValue()));
          }
          featureSet.objectIds = objectIdArray.toArray(new Integer[0]);

        }
      } else {
        jp.skipChildren();
      }
    }

    // Aliases fall back to each field's own alias only when the JSON had no "fieldAliases" object.
    if (featureSet.fieldAliases == null && featureSet.fields != null) {
      featureSet.fieldAliases = new HashMap<String, Object>();
      for (Field field : featureSet.fields) {
        featureSet.fieldAliases.put(field.getName(), field.getAlias());
      }
    }

    // Runs after the whole object is read because "fields" may appear after "features" in the
    // JSON.
    convertAttributeTypes(featureSet, featureSet.getFields());

    return featureSet;
  }

  /**
   * Rewrites attribute values in place on the graphics so their Java types match the declared
   * field types; does nothing when there are no fields or no graphics.
   */
  private static void convertAttributeTypes(FeatureSet featureSet, List<Field> featureFields) {

    // convert attribute types
    if (featureSet == null || featureFields == null || featureSet.getGraphics() == null
        || featureSet.getGraphics().length < 1) {
      return;
    }

    for (Field field : featureFields) {
      // Type 30 values that are not already Double are parsed from their string form, so an
      // Integer 5 becomes 5.0 and a non-numeric string throws NumberFormatException.
      if (field.getFieldType() == 30) {

        String name = field.getName();
        for (Graphic graphic : featureSet.getGraphics()) {
          Object value = graphic.getAttributeValue(name);
          if (value != null) {
            if (!(value instanceof Double)) {
              graphic.setAttributeValue(name, new Double(value.toString()));
            }
          }
        }
      } else if (field.getFieldType() == 50) {

        String name = field.getName();
        for (Graphic graphic : featureSet.getGraphics()) {
          Object value = graphic.getAttributeValue(name);
          // Type 50 only widens Integer values to Long; any other type is left unchanged.
          if (value != null && value instanceof Integer) {
            graphic.setAttributeValue(name, new Long(value.toString()));
          }
        }
      }
    }
  }

  /**
   * Gets a short description of this instance, listing at most three graphics,
   * fields and object ids.
   */
  @Override
  public String toString() {
    // subList is capped at three entries to keep the text short for large sets.
    return "FeatureSet [graphics="
        + (graphics != null ? graphics.subList(0, Math.min(graphics.size(), 3)) : null) + ", fields="
        + (fields != null ? fields.subList(0, Math.min(fields.size(), 3)) : null) + ", objectIds="
        + (objectIds != null ? Arrays.asList(objectIds).subList(0, Math.min(objectIds.length, 3)) : null)
        + ", objectIdFieldName=" + objectIdFieldName + ", spatialReference=" + spatialReference
        + ", geometryType=" + geometryType + ", displayFieldName=" + displayFieldName
        + "]";
  }

  /**
   * Gets the Json representation of the given feature set.
   * 
   * @return Json string.
   * @throws Exception
   */
  public static final String toJson(FeatureSet fset) throws Exception {
    StringWriter writer = new StringWriter();
    JsonGenerator jsonGenerator = EsriJsonUtils.createGenerator(writer);

    jsonGenerator.writeStartObject();

    if (fset.objectIdFieldName != null) {
      jsonGenerator.writeStringField("objectIdFieldName", fset.objectIdFieldName);
    }

    jsonGenerator.writeBooleanField("exceededTransferLimit", fset.exceededTransferLimit);

    if (fset.getGeometryType() != null) {
      jsonGenerator.writeStringField("geometryType", EsriJsonUtils.geometryTypeToString(fset.getGeometryType()));
    } else if (fset.graphics != null && fset.graphics.size() > 0) {
      // Without an explicit type, the first graphic's geometry decides it; that geometry must not
      // be null or this throws.
      Geometry.Type gType = fset.graphics.get(0).getGeometry().getType();
      jsonGenerator.writeStringField("geometryType", EsriJsonUtils.geometryTypeToString(gType));
    }

    SpatialReference sr = fset.getSpatialReference();
    if (sr != null) {
      jsonGenerator.writeFieldName("spatialReference");
      jsonGenerator.writeStartObject();
      // A positive well-known id is written as "wkid"; otherwise the spatial reference is written
      // as "wkt" text.
      if (sr.getID() > 0) {
        jsonGenerator.writeNumberField("wkid", sr.getID());
      } else {
        jsonGenerator.writeStringField("wkt", sr.getText());
      }
      jsonGenerator.writeEndObject();
    }

    if (fset.displayFieldName != null) {
      jsonGenerator.writeStringField("displayFieldName", fset.displayFieldName);
    }

    if (fset.fieldAliases != null && fset.fieldAliases.size() > 0) {
      jsonGenerator.writeFieldName("fieldAliases");
      jsonGenerator.writeRawValue(EsriJsonUtils.toJsonObject(fset.fieldAliases));
    }

    if (fset.fields != null && fset.fields.size() > 0) {
      jsonGenerator.writeArrayFieldStart("fields");
      for (Field field : fset.fields) {
        jsonGenerator.writeRawValue(Field.toJson(field));
      }
      jsonGenerator.writeEndArray();
    }

    if (fset.objectIds != null && fset.objectIds.length > 0) {
      jsonGenerator.writeArrayFieldStart("objectIds");
      for (Integer oid : fset.objectIds) {
        jsonGenerator.writeNumber(oid.intValue());
      }
      jsonGenerator.writeEndArray();
    }

    if (fset.graphics != null && fset.graphics.size() > 0) {
      jsonGenerator.writeArrayFieldStart("features");
      for (Graphic graphic : fset.graphics) {
        // Each feature is serialized relative to the set's spatial reference, which may be null.
        jsonGenerator.writeRawValue(EsriJsonUtils.graphicToJson(graphic, sr));
      }
      jsonGenerator.writeEndArray();
    }

    jsonGenerator.writeEndObject();
    jsonGenerator.close();

    return writer.toString();
  }

  private void writeObject(ObjectOutputStream s) throws IOException {
    s.defaultWriteObject();
    // fieldAliases is transient, so it is written by hand after the default fields and must be
    // read back in the same order.
    EsriJsonUtils.writeMap(s, fieldAliases);
  }

  private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
    s.defaultReadObject();
    fieldAliases = EsriJsonUtils.readMap(s);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((displayFieldName == null) ? 0 : displayFieldName.hashCode());
    result = prime * result + ((graphics == null) ? 0 : graphics.hashCode());
    result = prime * result + ((geometryType == null) ? 0 : geometryType.hashCode());
    result = prime * result + ((spatialReference == null) ? 0 : spatialReference.hashCode());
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
    FeatureSet other = (FeatureSet) obj;
    if (displayFieldName == null) {
      if (other.displayFieldName != null)
        return false;
    } else if (!displayFieldName.equals(other.displayFieldName))
      return false;
    if (graphics == null) {
      if (other.graphics != null)
        return false;
    } else if (!graphics.equals(other.graphics))
      return false;
    if (geometryType == null) {
      if (other.geometryType != null)
        return false;
    } else if (!geometryType.equals(other.geometryType))
      return false;
    if (spatialReference == null) {
      if (other.spatialReference != null)
        return false;
    } else if (!spatialReference.equals(other.spatialReference))
      return false;
    return true;
  }

}
