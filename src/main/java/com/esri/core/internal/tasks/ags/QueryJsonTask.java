/*
 * Runs a query against a layer and returns the raw JSON response as a string. The URL is the
 * service URL plus "/query", with "/dynamicLayer" inserted first when the query parameters say the
 * layer is dynamic. The fetch is made without retry.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.ags.query.QueryParams;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;

public class QueryJsonTask extends ServiceTask<String> {
  private static final long serialVersionUID = 1L;

  public QueryJsonTask(QueryParams actionInput, String serviceURL, UserCredentials serviceCredentials) {
    super(actionInput, serviceURL, serviceCredentials);
  }

  @Override
  public String execute() throws Exception {
    return queryJson();
  }

  public String queryJson() throws Exception {
    JsonParser jp = null;
    try {
      QueryParams qp = (QueryParams) actionInput;
      // For example, serviceURL "S" gives "S/query", or "S/dynamicLayer/query" for a dynamic
      // layer.
      jp = RestRequestHandler.fetchJsonNoRetry(serviceURL + (qp.isDynamicLayer() ? "/dynamicLayer" : "")
          + "/query", actionInput.generateRequestParams(), getServiceCredentials());

      ObjectMapper mapper = new ObjectMapper();
      JsonNode rootNode = mapper.readTree(jp);
      return rootNode.toString();
    } finally {
      if (jp != null)
        jp.close();
    }
  }
}
