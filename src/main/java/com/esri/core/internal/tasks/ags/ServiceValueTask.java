/*
 * Fetches JSON from the service URL with the task credentials and no parameters, and parses it
 * into a MosaicInfo. execute delegates to fetchServiceValue. The result fits
 * ImageExportParams.setMosaicInfo, which builds a mosaic rule from it when a where clause is set.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.value.MosaicInfo;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParser;

// Task for fetching the MosaicInfo of the given URL
public class ServiceValueTask extends ServiceTask<MosaicInfo> {
  private static final long serialVersionUID = 1L;

  public ServiceValueTask(String serviceURL, UserCredentials serviceCredentials, TaskListener<MosaicInfo> listener) {
    // The action input is null because the request sends no parameters of its own.
    super(null, serviceURL, serviceCredentials, listener);

  }

  public ServiceValueTask(String serviceURL, UserCredentials serviceCredentials) {
    super(null, serviceURL, serviceCredentials);

  }

  @Override
  public MosaicInfo execute() throws Exception {

    return fetchServiceValue();
  }

  public MosaicInfo fetchServiceValue() throws Exception {
    JsonParser jp = RestRequestHandler.fetchJsonAuth(serviceURL, null, getServiceCredentials());

    // fromJson receives the service URL alongside the parser.
    MosaicInfo serviceInfo = MosaicInfo.fromJson(jp, serviceURL);
    return serviceInfo;
  }

}
