/*
 * Fetches an exported image as raw bytes. It overrides exportMap to send the export parameters to
 * the service URL through ServiceFetcher.fetchBytes, and execute returns that same byte array.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceFetcher;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

public class ImageTask extends ExportMapTask {

  private static final long serialVersionUID = 1L;

  public ImageTask(MapExportParams actionInput, String serviceURL, UserCredentials serviceCredentials) {
    super(actionInput, serviceURL, serviceCredentials);
  }

  public ImageTask(MapExportParams actionInput, String serviceURL, UserCredentials serviceCredentials,
      TaskListener<byte[]> listener) {
    super(actionInput, serviceURL, serviceCredentials, listener);

  }

  @Override
  public byte[] execute() throws Exception {
    return exportMap();
  }

  @Override
  public byte[] exportMap() throws Exception {
    // The parameters come from actionInput, which both constructors fill with a MapExportParams,
    // and the service URL is used as given.
    byte[] response = ServiceFetcher.fetchBytes(getServiceURL(), actionInput.generateRequestParams(),
        getServiceCredentials(), null);

    return response;
  }
}
