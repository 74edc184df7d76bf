/*
 * Runs a layer query and returns the response as an open stream instead of parsing it. The URL
 * follows the same rule as the JSON query, "/query" with "/dynamicLayer" inserted for dynamic
 * layers. The request map is forced to "f"="json" and "jsonStream"="true".
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceFetcher;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.ags.query.QueryParams;
import com.esri.core.io.UserCredentials;

import java.io.InputStream;
import java.util.Map;

public class QueryStreamTask extends ServiceTask<InputStream> {
  private static final long serialVersionUID = 1L;

  public QueryStreamTask(QueryParams actionInput, String serviceURL, UserCredentials serviceCredentials) {
    super(actionInput, serviceURL, serviceCredentials);

  }

  @Override
  public InputStream execute() throws Exception {
    return queryStream();

  }

  public InputStream queryStream() throws Exception {
    try {
      QueryParams qp = (QueryParams) actionInput;
      Map<String, String> map = actionInput.generateRequestParams();

      // put overwrites any "f" already in the query parameters, so the map they return must be
      // mutable.
      map.put("f", "json");

      map.put("jsonStream", "true");

      // The returned stream is not closed here; the caller reads and closes it.
      return ServiceFetcher.fetchStream2(serviceURL + (qp.isDynamicLayer() ? "/dynamicLayer" : "") + "/query",
          map, getServiceCredentials());
    } finally {

    }
  }

}
