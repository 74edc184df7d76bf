/*
 * Fetches map-service metadata as JSON from the service URL and parses it into a MapServiceInfo.
 * The request uses the task credentials and no extra parameters, and execute delegates to
 * fetchMapServiceInfo.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.ags.MapServiceInfo;
import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParser;

/*
 * Get the MapServiceInfo object from the given URL
 */
public class MapServiceInfoTask extends ServiceTask<MapServiceInfo> {
  private static final long serialVersionUID = 1L;

  public MapServiceInfoTask(String serviceURL, UserCredentials serviceCredentials,
      TaskListener<MapServiceInfo> listener) {
    // The action input is null because the request sends no parameters of its own;
    // fetchMapServiceInfo passes null parameters.
    super(null, serviceURL, serviceCredentials, listener);

  }

  public MapServiceInfoTask(String serviceURL, UserCredentials serviceCredentials) {
    super(null, serviceURL, serviceCredentials);

  }

  @Override
  public MapServiceInfo execute() throws Exception {

    return fetchMapServiceInfo();
  }

  public MapServiceInfo fetchMapServiceInfo() throws Exception {
    JsonParser jp = RestRequestHandler.fetchJsonAuth(serviceURL, null, getServiceCredentials());

    // fromJson receives the service URL alongside the parser.
    MapServiceInfo serviceInfo = MapServiceInfo.fromJson(jp, serviceURL);
    return serviceInfo;
  }

}
