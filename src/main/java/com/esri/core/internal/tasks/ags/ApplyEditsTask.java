/*
 * Posts the edit parameters to the service's applyEdits endpoint and reads the JSON reply into
 * three arrays of edit results. The reply is walked token by token: each top-level key is read and
 * the parser moves to its value. The addResults, deleteResults and updateResults arrays are each
 * parsed element by element with FeatureEditResult.fromJson, while the value of any other key is
 * skipped.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureEditResult;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ApplyEditsTask extends
    ServiceTask<FeatureEditResult[][]> {
  private static final long serialVersionUID = 1L;

  public ApplyEditsTask(ApplyEditsParams input, String url,
      UserCredentials credentials,
      TaskListener<FeatureEditResult[][]> outSr) {
    super(input, url, credentials, outSr);
  }

  public ApplyEditsTask(ApplyEditsParams input, String url,
      UserCredentials credentials) {
    super(input, url, credentials);
  }

  @Override
  public FeatureEditResult[][] execute() throws Exception {
    return applyEdits();
  }

  public FeatureEditResult[][] applyEdits() throws Exception {
    JsonParser parser = RestRequestHandler.postJson(serviceURL
        + "/applyEdits", actionInput.generateRequestParams(), false,
        getServiceCredentials());

    // Slot 0 holds add results, 1 delete results and 2 update results; a slot stays null when its
    // key is missing from the reply.
    FeatureEditResult[][] apiResult = new FeatureEditResult[3][];
    // One list is reused for all three arrays; it is cleared before each and copied out with
    // toArray, so entries from one array never end up in another slot.
    ArrayList<FeatureEditResult> results = new ArrayList<>();
    if (!EsriJsonUtils.atStartObject(parser))
      throw new EsriServiceException(
          "Unable to parse the editing result response.");

    // Each pass lands on a field name; the following nextToken moves onto that field's value
    // before the key is checked.
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String name = parser.getCurrentName();
      parser.nextToken();
      if ("addResults".equals(name)) {
        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
          results.clear();
          while (parser.nextToken() != JsonToken.END_ARRAY) {
            FeatureEditResult editResult = FeatureEditResult
                .fromJson(parser);
            results.add(editResult);
          }
          apiResult[0] = results.toArray(new FeatureEditResult[0]);
        }
      } else if ("deleteResults".equals(name)) {
        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
          results.clear();
          while (parser.nextToken() != JsonToken.END_ARRAY) {
            FeatureEditResult editResult = FeatureEditResult
                .fromJson(parser);
            results.add(editResult);
          }
          apiResult[1] = results.toArray(new FeatureEditResult[0]);
        }
      } else if ("updateResults".equals(name)) {
        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
          results.clear();
          while (parser.nextToken() != JsonToken.END_ARRAY) {
            FeatureEditResult editResult = FeatureEditResult
                .fromJson(parser);
            results.add(editResult);
          }
          apiResult[2] = results.toArray(new FeatureEditResult[0]);
        }
      } else {
        // Skips a nested object or array as a whole so the loop resumes at the next top-level key.
        parser.skipChildren();
      }
    }
    parser.close();
    return apiResult;
  }
}
