/*
 * Fetches JSON from a service URL and returns it re-serialized as a string. Request parameters
 * come from an optional DynamicLayerParams; without one, no parameters are sent. The whole
 * response is read into a tree before the parser is closed.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.UserCredentials;

import java.util.Map;

import org.codehaus.jackson.JsonParser;

/*
 * Get the JSON string from the given URL
 */
public class JsonStringTask extends ServiceTask<String> {
  private static final long serialVersionUID = 1L;

  public JsonStringTask(String serviceURL, UserCredentials serviceCredentials) {
    super(null, serviceURL, serviceCredentials);
  }

  public JsonStringTask(DynamicLayerParams actionInput, String serviceURL, UserCredentials serviceCredentials,
      TaskListener<String> listener) {
    super(actionInput, serviceURL, serviceCredentials, listener);

  }

  public JsonStringTask(DynamicLayerParams actionInput, String serviceURL, UserCredentials serviceCredentials) {
    super(actionInput, serviceURL, serviceCredentials);

  }

  @Override
  public String execute() throws Exception {

    return fetchJsonString();
  }

  public String fetchJsonString() throws Exception {
    // With the two-argument constructor actionInput is null, so the request goes out without
    // parameters.
    Map<String, String> requestParams = actionInput != null ? actionInput.generateRequestParams() : null;
    JsonParser jp = RestRequestHandler.fetchJsonAuth(serviceURL, requestParams, getServiceCredentials());

    // readTree consumes the full response, so the string is complete before the parser is closed
    // on the next line.
    String json = EsriJsonUtils.readTree(jp).toString();
    jp.close();
    return json;
  }
}
