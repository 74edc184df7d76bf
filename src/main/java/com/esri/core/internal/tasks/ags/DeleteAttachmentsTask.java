/*
 * Deletes attachments by posting to a deleteAttachments endpoint and returns one FeatureEditResult
 * per entry of the reply's deleteAttachmentResults array. The request body comes from
 * AttachmentParams.generateRequestParams, and the reply is read key by key, skipping every other
 * key.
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

public class DeleteAttachmentsTask extends
    ServiceTask<FeatureEditResult[]> {
  private static final long serialVersionUID = 1L;

  public DeleteAttachmentsTask(AttachmentParams input,
      String url, UserCredentials credentials,
      TaskListener<FeatureEditResult[]> outSr) {
    super(input, url, credentials, outSr);
  }

  public DeleteAttachmentsTask(AttachmentParams input,
      String url, UserCredentials credentials) {
    super(input, url, credentials);
  }

  @Override
  public FeatureEditResult[] execute() throws Exception {
    return deleteAttachments();
  }

  public FeatureEditResult[] deleteAttachments() throws Exception {
    AttachmentParams inputs = (AttachmentParams) actionInput;

    // The value from getAttachmentId() becomes the path segment before deleteAttachments; a
    // serviceURL ending in /0 with id 12 gives .../0/12/deleteAttachments.
    StringBuilder url = new StringBuilder(serviceURL).append('/')
        .append(inputs.getAttachmentId())
        .append("/deleteAttachments");

    JsonParser parser = RestRequestHandler.postJson(url.toString(),
        inputs.generateRequestParams(), false,
        getServiceCredentials());

    ArrayList<FeatureEditResult> results = new ArrayList<>();
    // The reply must open with a JSON object; anything else raises EsriServiceException before any
    // result is read.
    if (!EsriJsonUtils.atStartObject(parser))
      throw new EsriServiceException("Unable to parse the result response.");

    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String name = parser.getCurrentName();
      parser.nextToken();
      if ("deleteAttachmentResults".equals(name)) {
        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
          // If the key occurs more than once, only the last array is kept.
          results.clear();
          while (parser.nextToken() != JsonToken.END_ARRAY) {
            FeatureEditResult editResult = FeatureEditResult.fromJson(parser);
            results.add(editResult);
          }
        }
      } else {
        parser.skipChildren();
      }
    }
    parser.close();
    // A reply without deleteAttachmentResults yields an empty array rather than null.
    return results.toArray(new FeatureEditResult[0]);
  }
}
