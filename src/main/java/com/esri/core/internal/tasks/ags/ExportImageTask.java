/*
 * Requests an exported image from the service's exportImage endpoint and returns the raw response
 * bytes unparsed. The query comes from the ImageExportParams given to the constructor, and execute
 * delegates to exportImage.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceFetcher;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

public class ExportImageTask extends ServiceTask<byte[]> {
  private static final long serialVersionUID = 1L;

  public ExportImageTask(ImageExportParams input, String url,
      UserCredentials credentials, TaskListener<byte[]> outSr) {
    super(input, url, credentials, outSr);
  }

  public ExportImageTask(ImageExportParams input, String url,
      UserCredentials credentials) {
    super(input, url, credentials);
  }

  @Override
  public byte[] execute() throws Exception {
    return exportImage();
  }

  public byte[] exportImage() throws Exception {
    // No decoding happens here; callers get the bytes exactly as fetched.
    return ServiceFetcher.fetchBytes(serviceURL + "/exportImage", actionInput.generateRequestParams(),
        getServiceCredentials());
  }
}
