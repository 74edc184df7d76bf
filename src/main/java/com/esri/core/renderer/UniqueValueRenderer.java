package com.esri.core.renderer;

import com.esri.core.geometry.Geometry;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * The UniqueValueRenderer defines a render information for a list of unique
 * values. Use {@link com.esri.core.symbol.SymbolHelper} to parse symbols from
 * Json.
 */
public class UniqueValueRenderer extends BaseRenderer {
  private static final String DEFAULT_DELIMITER = ",";
  private static final long serialVersionUID = 1L;
  public static final String TYPE = "uniqueValue";
  /**
   * String value representing a feature field. Feature field used for
   * classification. The maximum number of fields allowed by this renderer is
   * three. Here specifies the first field to be evaluated.
   */
  String firstField = null;
  /**
   * String value representing a feature field. Feature field used for
   * classification. The maximum number of fields allowed by this renderer is
   * three. Here specifies the second field to be evaluated.
   */
  String secondField = null;
  /**
   * String value representing a feature field. Feature field used for
   * classification. The maximum number of fields allowed by this renderer is
   * three. Here specifies the third field to be evaluated.
   */
  String thirdField = null;
  /**
   * String a the delimiter character, used when symbolizing by attribute field.
   * */
  String fieldDelimiter = null;
  /**
   * Symbol for features not specifically captured by the unique features
   * definitions. This is used for rendering if features don't match any of the
   * rules for the rest of the symbols.
   */
  Symbol defaultSymbol;
  /**
   * Label for the default symbol used for drawing features that don't match any
   * of the unique values.
   */
  String defaultLabel;
  /**
   * Array of UniqueValue objects. This defines the symbol and label for each of
   * the different unique values.
   */
  List<UniqueValue> uniqueValueInfos = new ArrayList<UniqueValue>();

  /**
   * Constructs an empty UniqueValueRenderer.
   */
  public UniqueValueRenderer() {
    super();
  }

  /**
   * Constructor which takes a JsonNode instance.
   *
   * @throws Exception
   *           if unable to parse json.
   */
  public UniqueValueRenderer(JsonNode mn) throws Exception {
    super(mn);
    JsonNode node;
    if (mn != null) {
      node = mn.get("field1");
      if ((node != null) && !node.isNull()) {
        firstField = node.getTextValue();
        // Blank or whitespace-only names become null, so they count as unset both for the field
        // count and for serialization.
        firstField = ((firstField == null) || (firstField.trim().length() == 0)) ? null : firstField;
      }
      node = mn.get("field2");
      if ((node != null) && !node.isNull()) {
        secondField = node.getTextValue();
        secondField = ((secondField == null) || (secondField.trim().length() == 0)) ? null : secondField;
      }
      node = mn.get("field3");
      if ((node != null) && !node.isNull()) {
        thirdField = node.getTextValue();
        thirdField = ((thirdField == null) || (thirdField.trim().length() == 0)) ? null : thirdField;
      }
      node = mn.get("fieldDelimiter");
      if ((node != null) && !node.isNull()) {
        fieldDelimiter = node.getTextValue();
        // An empty delimiter becomes null. Whitespace is kept, since it can be a real delimiter.
        fieldDelimiter = ((fieldDelimiter == null) || (fieldDelimiter.length() == 0)) ? null : fieldDelimiter;
      }
      node = mn.get("defaultSymbol");
      if ((node != null) && !node.isNull()) {
        defaultSymbol = SymbolHelper.parseSymbol(node);
      }
      node = mn.get("defaultLabel");
      if ((node != null) && !node.isNull()) {
        defaultLabel = node.getTextValue();
      }

      // Falls back to "," for splitting when no delimiter is given.
      final String delimiter = (fieldDelimiter == null || fieldDelimiter.equals("")) ? DEFAULT_DELIMITER
          : fieldDelimiter;

      node = mn.get("uniqueValueInfos");
      if ((node != null) && !node.isNull() && node.isArray()) {
        for (JsonNode info : node) {
          UniqueValue value = new UniqueValue(info);
          // Entries without a value are dropped.
          if (value.value != null && value.value.length > 0) {
            if (secondField != null || thirdField != null) {
              // Splits the combined text into one element per field, e.g. "A,B" gives {"A","B"}.
              // The delimiter is matched literally, and split drops trailing empty
              // strings, so "A," gives {"A"}.
              value.setValue(value.value[0].toString().split(java.util.regex.Pattern.quote(delimiter)));
            }
            uniqueValueInfos.add(value);
          }
        }
      }
    }
  }

  /**
   * Retrieves a string value representing a feature field. Feature field used
   * for classification. The maximum number of fields allowed by this renderer
   * is three. Here specifies the first field to be evaluated.
   *
   * @return the first field.
   */
  public String getField1() {
    return firstField;
  }

  /**
   * Specifies a string value representing a feature field. Feature field used
   * for classification. The maximum number of fields allowed by this renderer
   * is three. Here specifies the first field to be evaluated.
   *
   * @param firstField
   *          The first field to use for symbolizing.
   */
  public void setField1(String firstField) {
    this.firstField = firstField;
  }

  /**
   * Retrieves a string value representing a feature field. Feature field used
   * for classification. The maximum number of fields allowed by this renderer
   * is three. Here specifies the second field to be evaluated.
   *
   * @return the second field.
   */
  public String getField2() {
    return secondField;
  }

  /**
   * Specifies a string value representing a feature field. Feature field used
   * for classification. The maximum number of fields allowed by this renderer
   * is three. Here specifies the second field to be evaluated.
   *
   * @param secondField
   *          The second field to use for symbolizing.
   */
  public void setField2(String secondField) {
    this.secondField = secondField;
  }

  /**
   * Retrieves a string value representing a feature field. Feature field used
   * for classification. The maximum number of fields allowed by this renderer
   * is three. Here specifies the third field to be evaluated.
   *
   * @return the third field.
   */
  public String getField3() {
    return thirdField;
  }

  /**
   * Specifies a string value representing a feature field. Feature field used
   * for classification. The maximum number of fields allowed by this renderer
   * is three. Here specifies the thrid field to be evaluated.
   *
   * @param thirdField
   *          The third field to use for symbolizing.
   */
  public void setField3(String thirdField) {
    this.thirdField = thirdField;
  }

  /**
   * Retrieves a string a the delimiter character, used when symbolizing by
   * attribute field.
   *
   * @return the delimiter character.
   */
  public String getFieldDelimiter() {
    return fieldDelimiter;
  }

  /**
   * Specifies a string a the delimiter character, used when symbolizing by
   * attribute field.
   *
   * @param fieldDelimiter
   *          The field delimiter character.
   */
  public void setFieldDelimiter(String fieldDelimiter) {
    this.fieldDelimiter = fieldDelimiter;
  }

  /**
   * Retrieves the symbol to be used for features not specifically captured by
   * the unique features definitions. This is used for rendering if features
   * don't match any of the rules for the rest of the symbols.
   *
   * @return the default symbol
   */
  public Symbol getDefaultSymbol() {
    return defaultSymbol;
  }

  /**
   * Sets the symbol to be used for features not specifically captured by the
   * unique features definitions. This is used for rendering if features don't
   * match any of the rules for the rest of the symbols.
   *
   * @param defaultSymbol
   *          The default symbol.
   */
  public void setDefaultSymbol(Symbol defaultSymbol) {
    this.defaultSymbol = defaultSymbol;
  }

  /**
   * Retrieves a label for the default symbol used for drawing features that
   * don't match any of the unique values.
   *
   * @return The default label.
   */
  public String getDefaultLabel() {
    return defaultLabel;
  }

  /**
   * Specifies a label for the default symbol used for drawing features that
   * don't match any of the unique values.
   *
   * @param defaultLabel
   *          The default label.
   */
  public void setDefaultLabel(String defaultLabel) {
    this.defaultLabel = defaultLabel;
  }

  /**
   * Retrieves an list of UniqueValue objects containing the symbol and label
   * for each of the different unique values.
   *
   * @return A list of UniqueValue objects.
   */
  public List<UniqueValue> getUniqueValueInfos() {
    return uniqueValueInfos;
  }

  /**
   * Specifies an list of UniqueValue objects containing the symbol and label
   * for each of the unique values.
   *
   * @param uniqueValues
   *          A list of Unique Value objects.
   */
  public void setUniqueValueInfos(List<UniqueValue> uniqueValues) {
    // The given list is stored, not copied.
    uniqueValueInfos = uniqueValues;
  }

  /**
   * Adds a UniqueValue object representing one of the unique values used for
   * rendering the layer.
   *
   * @param uniqueValue
   *          The unique value to add.
   * @return True if the UniqueValue object was added successfully.
   */
  public boolean addUniqueValue(UniqueValue uniqueValue) {
    // Null is rejected and reported as false.
    if (uniqueValue != null) {
      return uniqueValueInfos.add(uniqueValue);
    }
    return false;
  }

  /**
   * Removes a UniqueValue object representing one of the unique values used for
   * rendering the layer.
   *
   * @param uniqueValue
   *          The unique value to remove.
   * @return True if the UniqueValue object was removed successfully.
   */
  public boolean removeUniqueValue(UniqueValue uniqueValue) {
    if (uniqueValue != null) {
      // UniqueValue does not override equals, so only the same instance is removed.
      return uniqueValueInfos.remove(uniqueValue);
    }
    return false;
  }

  /**
   * Gets the Symbol for a given Graphic.
   */
  @Deprecated
  public Symbol getSymbol(Graphic graphic) {
    return getSymbol((Feature) graphic);
  }

  /**
   * Gets Symbol for a given Graphic.
   *
   * @param graphic
   *          The graphic for which a symbol is requested.
   * @return the symbol
   */
  @Override
  public Symbol getSymbol(Feature graphic) {
    // The field count is 1, 2 or 3. A third field counts only when a second is set, so field3 on
    // its own is ignored.
    int maxLen = secondField == null ? 1 : (thirdField == null ? 2 : 3);
    Object graphicValue1 = graphic.getAttributeValue(firstField);
    Object graphicValue2 = maxLen > 1 ? graphic.getAttributeValue(secondField) : null;
    Object graphicValue3 = maxLen == 3 ? graphic.getAttributeValue(thirdField) : null;
    // A missing attribute for any field in use returns the default symbol before any entry is
    // tried.
    if ((firstField != null && graphicValue1 == null) || (maxLen > 1 && graphicValue2 == null)
        || (maxLen == 3 && graphicValue3 == null)) {
      return defaultSymbol;
    }

    // Entries are tried in list order, and the first match wins.
    for (UniqueValue uniqueValue : uniqueValueInfos) {
      if (uniqueValue.value == null || uniqueValue.value.length == 0) {
        continue;
      }
      boolean match = matches(uniqueValue.value[0], graphicValue1);
      if (maxLen > 1 && match) {
        // An entry with fewer values than fields in use cannot match and is skipped; extra values
        // are ignored.
        if (uniqueValue.value.length < 2) {
          continue;
        }
        match = matches(uniqueValue.value[1], graphicValue2);
        if (maxLen == 3 && match) {
          if (uniqueValue.value.length < 3) {
            continue;
          }
          match = matches(uniqueValue.value[2], graphicValue3);
        }
      }
      if (match) {
        // May be null if the matching entry has no symbol.
        return uniqueValue.symbol;
      }
    }

    return defaultSymbol;
  }

  /**
   * Transforms the UniqueValueRenderer specification into the corresponding
   * Type specifications.
   *
   * @param fields
   *          Fields of the feature layer this renderer belongs to.
   * @param type
   *          The geometry type of the features in the layer.
   *
   * @return The types.
   */
  public FeatureType[] toTypes(Field[] fields, Geometry.Type type) {
    // Uses the same field count rule as getSymbol.
    int n = secondField == null ? 1 : (thirdField == null ? 2 : 3);

    // -1 marks a field not found among the layer's fields; its values stay strings.
    int[] valTypes = new int[] { -1, -1, -1 };

    String[] valFields = new String[] { firstField, secondField, thirdField };

    FeatureTemplate.DRAWING_TOOL drawingTool = EsriJsonUtils.getDrawingTool(type);

    // Determine the value types for the unique values based on the fields'
    // types.
    if (fields != null && fields.length > 0) {
      int tmp = 0;
      for (Field field : fields) {
        // Field names are compared case-insensitively.
        if (firstField != null && field.getName().equalsIgnoreCase(firstField)) {
          valTypes[0] = field.getFieldType();
          tmp++;
        }
        if (secondField != null && field.getName().equalsIgnoreCase(secondField)) {
          valTypes[1] = field.getFieldType();
          tmp++;
        }
        if (thirdField != null && field.getName().equalsIgnoreCase(thirdField)) {
          valTypes[2] = field.getFieldType();
          tmp++;
        }
        // Stops once as many matches as fields in use have been counted.
        if (tmp == n) {
          break;
        }
      }
    }

    List<FeatureType> ftList = new ArrayList<FeatureType>();

    // Add the unique values as id attributes to template attributes
    if (uniqueValueInfos != null) {
      int uvCnt = 0;
      for (UniqueValue uv : uniqueValueInfos) {
        // Sanity checks
        if (uv == null)
          continue;
        Object[] val = uv.getValue();
        // Only entries with exactly n values become types.
        if (val == null || val.length != n)
          continue;

        // Add the unique value as an "Id" attribute named with the
        // corresponding field
        LinkedHashMap<String, Object> tempAttribs = new LinkedHashMap<String, Object>(3);
        for (int i = 0; i < n; i++) {
          // Skip any fields that are not set
          if (valFields[i] == null || valFields[i].trim().length() == 0)
            continue;

          // Cast parameters to their appropriate types
          Object p = val[i];
          if (p != null) {
            // A value that does not parse keeps its string form instead of failing the conversion.
            try {
              // The listed field type codes convert to Integer, Double or Long; any other code
              // leaves the string.
              switch (valTypes[i]) {
                case 10:
                case 20:
                case 80:
                  p = Integer.valueOf((String) p);
                  break;
                case 30:
                case 40:
                  p = Double.valueOf((String) p);
                  break;
                case 50:
                  p = Long.valueOf((String) p);
                  break;
                default:
                      break;
              }
            } catch (NumberFormatException x) {
              // Continue with default String value of the parameter
            }

            // Null values are left out of the template attributes.
            tempAttribs.put(valFields[i], p);
          }

        }

        // A null label or description becomes an empty string.
        final String name = uv.label == null ? "" : uv.label;
        final String description = uv.description == null ? "" : uv.description;

        FeatureTemplate template = new FeatureTemplate(name, description, tempAttribs, drawingTool);
        List<FeatureTemplate> features = Arrays.asList(template);

        // Ids count only kept entries, e.g. if the second of three entries is skipped, the ids are
        // "0" and "1".
        FeatureType ft = new FeatureType(String.valueOf(uvCnt), null, features);
        uvCnt++;

        ftList.add(ft);
      }
    }

    // Return the array of feature types for the unique values
    return ftList.toArray(new FeatureType[] {});
  }

  /**
   * Parses the unique value into the attribute's boxed type, e.g. "5" matches Integer 5. If
   * parsing fails, the string forms are compared, so "5.0" does not match Integer 5. Other types
   * use equals.
   */
  private boolean matches(Object uniqueVal, Object graphicVal) {
    if (uniqueVal != null && graphicVal != null) {
      try {
        if (graphicVal instanceof Integer) {
          if (!Integer.valueOf(uniqueVal.toString()).equals(graphicVal))
            return false;
        } else if (graphicVal instanceof Float) {
          if (!Float.valueOf(uniqueVal.toString()).equals(graphicVal))
            return false;
        } else if (graphicVal instanceof Long) {
          if (!Long.valueOf(uniqueVal.toString()).equals(graphicVal))
            return false;
        } else if (graphicVal instanceof Short) {
          if (!Short.valueOf(uniqueVal.toString()).equals(graphicVal))
            return false;
        } else if (graphicVal instanceof Double) {
          if (!(Double.valueOf(uniqueVal.toString()).equals(graphicVal)))
            return false;
        } else if (graphicVal instanceof Boolean) {
          // Boolean.valueOf gives false for any text other than "true" (ignoring case), so "yes"
          // matches false.
          if (!Boolean.valueOf(uniqueVal.toString()).equals(graphicVal))
            return false;
        } else if (!uniqueVal.equals(graphicVal))
          return false;
      } catch (Exception e) {
        return uniqueVal.toString().equals(graphicVal.toString());
      }
    } else {
      // Two nulls match; a single null never matches.
      if (uniqueVal != graphicVal)
        return false;
    }

    return true;
  }

  @Override
  protected void toJson(JsonGenerator writer) throws Exception {
    super.toJson(writer);
    if (firstField != null) {
      writer.writeStringField("field1", firstField);
    }
    if (secondField != null) {
      writer.writeStringField("field2", secondField);
    }
    if (thirdField != null) {
      writer.writeStringField("field3", thirdField);
    }

    // Fall back to "," when more than one field is used and no delimiter is set
    final String fDelimiter = ((fieldDelimiter == null || fieldDelimiter.equals("")) && (secondField != null || thirdField != null)) ? ","
        : fieldDelimiter;
    // With more than one field and no delimiter, "," is written. With one field, an unset
    // delimiter is omitted. The same delimiter joins each entry's values.
    if (fDelimiter != null) {
      writer.writeStringField("fieldDelimiter", fDelimiter);
    }
    if (defaultSymbol != null) {
      writer.writeFieldName("defaultSymbol");
      // writeRawValue handles the name/value separator itself, unlike writeRaw.
      writer.writeRawValue(defaultSymbol.toJson());
    }
    if (defaultLabel != null) {
      writer.writeStringField("defaultLabel", defaultLabel);
    }

    writer.writeFieldName("uniqueValueInfos");
    writer.writeStartArray();
    boolean first = true;
    for (UniqueValue uv : uniqueValueInfos) {
      if (first) {
        first = false;
      } else {
        // writeRaw skips the generator's separator handling, so commas between entries are written
        // by hand; the array brackets still come from the generator.
        writer.writeRaw(",");
      }
      writer.writeRaw(uv.toJson(fDelimiter));
    }
    writer.writeEndArray();
  }

  @Override
  protected String getType() {
    return TYPE;
  }
}
