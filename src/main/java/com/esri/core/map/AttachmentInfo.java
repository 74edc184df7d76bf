/*
 * Holds metadata for one attachment, read from a JSON object by fromJson; the parser assigns the
 * fields directly and callers read them only through the getters.
 */
package com.esri.core.map;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The attachment information.
 */
public class AttachmentInfo  implements Serializable{

  private static final long serialVersionUID = 1L;
  long id;
  String contentType;
  long size;
  String name;

  public long getId() {
    return id;
  }

  public String getContentType() {
    return contentType;
  }

  public long getSize() {
    return size;
  }

  public String getName() {
    return name;
  }

  public static AttachmentInfo fromJson(JsonParser jp) throws Exception {

    AttachmentInfo attr;
    // The parser must sit on the object's opening brace; otherwise null is returned and no token
    // is consumed.
    if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
      attr = null;
    }
    else {
      attr = new AttachmentInfo();
      while (jp.nextToken() != JsonToken.END_OBJECT) {
        String fn = jp.getCurrentName();
        // Moves from the field name to its value; fields absent from the JSON keep 0 or null.
        jp.nextToken();
        if ("id".equals(fn)) {
          attr.id = jp.getLongValue();
        }
        else if ("contentType".equals(fn)) {
          attr.contentType = jp.getText();
        }
        else if ("size".equals(fn)) {
          attr.size = jp.getLongValue();
        }
        else if ("name".equals(fn)) {
          attr.name = jp.getText();
        }
        else {
          // Unknown fields are skipped whole, including nested objects or arrays, so the loop
          // stays at this object's level.
          jp.skipChildren();
        }
      }
    }

    return attr;

  }

  @Override
  public String toString() {
    return "AttachmentInfo [id=" + id + ", contentType=" + contentType + ", size=" + size + ", name=" + name + "]";
  }


}
