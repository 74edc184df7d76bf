package com.esri.core.renderer;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

/**
 * This class specifies a {@link ClassificationDefinition} by specifying one or
 * more attribute fields. It additionally specifies the delimiter to separate
 * the field values into tokens for unique value breaks.
 */
public class UniqueValueDefinition extends ClassificationDefinition {

  private static final String FIELD_DELIMITER_KEY = "fieldDelimiter";
  private static final String UNIQUE_VALUE_FIELDS_KEY = "uniqueValueFields";
  private ArrayList<String> uniqueValueFields = new ArrayList<String>();
  private String fieldDelimiter;

  /**
   * Constructs a new UniqueValueDefinition that specifies unique value renderer
   * based on the specified fields. The fields could specify a single or at
   * most three fields used for specifying/separating unique values.
   *
   * @param fields
   *          the fields
   */
  public UniqueValueDefinition(List<String> fields) {
    // fields must not be null. Its elements are copied, so later changes to the caller's list have
    // no effect here.
    this._type = "uniqueValueDef";
    uniqueValueFields.addAll(fields);
    fieldDelimiter = ",";
  }

  /**
   * Constructs a UniqueValueDefinition from JSON.
   *
   * @param node
   *          the JsonNode instance.
   */
  public UniqueValueDefinition(JsonNode node) {
    super(node);

    // findValue searches the whole subtree and takes the first match, not only direct children.
    JsonNode jsonArray = node.findValue(UNIQUE_VALUE_FIELDS_KEY);
    if (jsonArray != null && jsonArray.isArray()) {
      for (JsonNode value : jsonArray) {
        // Elements are stored as text, so numbers become their string form.
        uniqueValueFields.add(value.getValueAsText());
      }
    }

    // Overwrites any delimiter set earlier with whatever is read for this key, or a comma if absent.
    fieldDelimiter = EsriJsonUtils.getString(node, FIELD_DELIMITER_KEY);
    if (fieldDelimiter == null) {
      fieldDelimiter = ",";
    }
  }

  /**
   * Returns a list of attributes used for specifying unique values.
   *
   * @see #UniqueValueDefinition(List)
   * @return the list of field values
   */
  public ArrayList<String> getUniqueValueFields() {
    // Returns the live list; changes to it show up in later serialization.
    return uniqueValueFields;
  }

  /**
   * Sets the field delimiter. Attributes values can contain multiple tokens
   * defining more than one unique value.
   *
   * @param delimiter
   *          the delimiter charachter.
   */
  public void setFieldDelimiter(char delimiter) {
    // Stored as a one-character string.
    this.fieldDelimiter = String.valueOf(delimiter);
  }

  /**
   * Gets the field delimiter.
   *
   * @return the field delimiter
   */
  public char getFieldDelimiter() {
    // Returns only the first character; this needs a non-empty delimiter.
    return fieldDelimiter.charAt(0);
  }

  @Override
  protected void toJson(JsonGenerator writer) throws IOException, JsonGenerationException, Exception {
    super.toJson(writer);

    writer.writeArrayFieldStart(UNIQUE_VALUE_FIELDS_KEY);
    // At most the first three fields are written. Any extras are kept in the list but left out of
    // the JSON.
    for (int i = 0; i < 3 && i < uniqueValueFields.size(); i++){
      writer.writeString(uniqueValueFields.get(i));
    }
    writer.writeEndArray();

    writer.writeStringField(FIELD_DELIMITER_KEY, fieldDelimiter);
  }

  @Override
  public String toString() {
    // Shows at most five fields.
    return "UniqueValueDefinition [uniqueValueFields="
        + (uniqueValueFields != null ? uniqueValueFields.subList(0, Math.min(uniqueValueFields.size(), 5)) : null)
        + ", fieldDelimiter=" + fieldDelimiter + "]";
  }

}
