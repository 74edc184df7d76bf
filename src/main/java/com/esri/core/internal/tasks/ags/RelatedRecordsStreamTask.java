/*
 * Queries records related to features and returns the response as an open stream. The service URL
 * gets "/queryRelatedRecords" appended, and the parameters from RelatedRecordsParams are forced to
 * "f"="json" and "jsonStream"="true". Those two keys overwrite any values already present.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.ServiceFetcher;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.ags.query.RelatedRecordsParams;
import com.esri.core.io.UserCredentials;

import java.io.InputStream;
import java.util.Map;

public class RelatedRecordsStreamTask extends ServiceTask<InputStream> {

  private static final long serialVersionUID = 1L;

  public RelatedRecordsStreamTask(RelatedRecordsParams actionInput, String serviceURL,
      UserCredentials serviceCredentials) {
    super(actionInput, serviceURL, serviceCredentials);

  }

  @Override
  public InputStream execute() throws Exception {

    return queryRelatedRecordsStream();
  }

  public InputStream queryRelatedRecordsStream() throws Exception {
    Map<String, String> params = actionInput.generateRequestParams();
    params.put("f", "json");
    params.put("jsonStream", "true");

    // The stream is handed back open; the caller owns it and must close it.
    return ServiceFetcher.fetchStream2(serviceURL + "/queryRelatedRecords", params, getServiceCredentials());
  }

}
