package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.TaskInput;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class AttachmentParams extends TaskInput {
  private static final long serialVersionUID = 1L;

  long attachmentId;

  long[] attachmentIds;

  File file;

  InputStream inputStream;

  String name;

  String fileName;

  String gdbVersion;

  public long getAttachmentId() {
    return attachmentId;
  }

  public void setAttachmentId(long objectId) {
    this.attachmentId = objectId;
  }

  public long[] getAttachmentIds() {
    return attachmentIds;
  }

  public void setAttachmentIds(long[] attachmentIds) {
    this.attachmentIds = attachmentIds;
  }

  public File getFile() {
    return file;
  }

  /**
   * Sets the file for this attachment task.
   * @param file the file for the attachment
   * @param name the field name
   */
  public void setFile(File file, String name) {
    this.file = file;
    this.name = name;
  }

  /**
   * Sets the InputStream for this attachment task.
   * @param inputStream the InputStream for the attachment
   * @param fileName the desired file name for the file
   * @param name the field name
   */
  public void setInputStream(InputStream inputStream, String fileName, String name) {
    this.inputStream = inputStream;
    this.fileName = fileName;
    this.name = name;
  }

  public InputStream getInputStream() {
    return inputStream;
  }

  public String getName() {
    return name;
  }

  /**
   * Sets the fileName used for sending this attachment.
   * @param fileName the file name
   */
  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getFileName() {
    return fileName;
  }

  /**
   * Sets the field name.
   * @param name the field name
   */
  public void setName(String name) {
    this.name = name;
  }

  public String getGdbVersion() {
    return gdbVersion;
  }

  public void setGdbVersion(String gdbVersion) {
    this.gdbVersion = gdbVersion;
  }

  /**
   * Always sends f=json; attachmentIds and gdbVersion are added only when non-empty, in insertion
   * order thanks to LinkedHashMap.
   */
  @Override
  public Map<String, String> generateRequestParams() throws Exception {
    Map<String, String> params = new LinkedHashMap<>();
    params.put("f", "json");

    if (attachmentIds != null && attachmentIds.length > 0) {
      params.put("attachmentIds", joinIds(attachmentIds));
    }
    if (gdbVersion != null && gdbVersion.length() > 0) {
      params.put("gdbVersion", gdbVersion);
    }

    return params;
  }

  /**
   * Negative ids are dropped from the list; {3, -1, 7} gives "3,7" and an all-negative array gives
   * an empty string.
   */
  String joinIds(long[] ids) throws Exception {
    StringBuilder builder = new StringBuilder();
    boolean first = true;
    for (long id : ids) {
      if(id >= 0){
        if (first) {
          builder.append(id);
          first = false;
        } else {
          builder.append(',');
          builder.append(id);
        }
      }
    }

    return builder.toString();
  }

  @Override
  public boolean validate() {
    return true;
  }

}
