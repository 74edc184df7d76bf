/*
 * Holds the file to upload and a name that ItemUploadTask hands to each part upload.
 * generateRequestParams returns null because ItemUploadTask builds its own request maps from these
 * two values.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.TaskInput;

import java.io.File;
import java.util.Map;

public class ItemUploadParams extends TaskInput {
  private static final long serialVersionUID = 1L;
  private File file;
  private String name;

  public ItemUploadParams(File file, String name) {
    this.file = file;
    this.name = name;
  }

  @Override
  public Map<String, String> generateRequestParams() throws Exception {
    return null;
  }

  @Override
  public boolean validate() {
    return true;
  }

  public File getFile() {
    return file;
  }

  public String getName() {
    return name;
  }

}
