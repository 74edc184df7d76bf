/*
 * Reads the JSON reply of an item upload step into a plain result object. parse checks the
 * parser's current token without advancing, so the parser must already sit on the opening brace;
 * otherwise it returns null. Inside the object it reads a top-level success flag and the fields of
 * a nested item object, skipping every other key with skipChildren.
 */
package com.esri.core.internal.tasks.ags;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ItemUploadResult {

  /**
   * Stays false when the reply has no success key, which ItemUploadTask treats as a failed step.
   */
  private boolean success = false;

  private String itemId;
  private String itemName;
  private String description;
  private long date;
  private String serviceName;
  private boolean committed = false;

  public static ItemUploadResult parse(JsonParser parser) throws JsonParseException, IOException {
    ItemUploadResult uploadResult = null;
    JsonToken tok = parser.getCurrentToken();
    // No object at the current token: the method falls through and returns null.
    if (tok != JsonToken.START_OBJECT) {
      // Unable to parse the response.
    } else {
      uploadResult = new ItemUploadResult();

      while (parser.nextToken() != JsonToken.END_OBJECT) {
        String name = parser.getCurrentName();
        // Moves from the field name onto its value, so the reads below see the value token.
        parser.nextToken();
        if ("success".equals(name)) {
          uploadResult.success = parser.getBooleanValue();
        } else if ("item".equals(name)) {
          if (parser.getCurrentToken() == JsonToken.START_OBJECT) {
            while (parser.nextToken() != JsonToken.END_OBJECT) {
              name = parser.getCurrentName();
              parser.nextToken();
              if ("itemID".equals(name)) {
                uploadResult.itemId = parser.getText();
              } else if ("itemName".equals(name)) {
                // Keeps itemName null when the value is JSON null.
                if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
                  uploadResult.itemName = parser.getText();
                }
              } else if ("description".equals(name)) {
                // continue moves on to the next key of the item object, leaving description null.
                if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                  continue;
                }
                if (parser.getCurrentToken() == JsonToken.VALUE_NULL)
                  continue;
                uploadResult.description = parser.getText();
              } else if ("date".equals(name)) {
                uploadResult.date = parser.getLongValue();
              } else if ("committed".equals(name)) {
                uploadResult.committed = parser.getBooleanValue();
              } else if ("serviceName".equals(name)) {
                if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
                  continue;
                }
                if (parser.getCurrentToken() == JsonToken.VALUE_NULL)
                  continue;
                uploadResult.serviceName = parser.getText();
              } else {
                // Unknown item keys, including nested values, are skipped whole.
                parser.skipChildren();
              }
            }
          }
        } else {
          parser.skipChildren();
        }
      }
    }
    return uploadResult;
  }

  public boolean isSuccess() {
    return success;
  }

  public String getItemId() {
    return itemId;
  }

  public String getItemName() {
    return itemName;
  }

  public String getDescription() {
    return description;
  }

  public long getDate() {
    return date;
  }

  public boolean isCommitted() {
    return committed;
  }

  public String getServiceName() {
    return serviceName;
  }
}
