/*
 * Lists the attachments at serviceURL/{id}/attachments, with id taken from getAttachmentId() of
 * the AttachmentParams input. The JSON reply is fetched with the service credentials and then
 * walked key by key. Each element of the attachmentInfos array becomes an AttachmentInfo, and the
 * values of all other keys are skipped.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.AttachmentInfo;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GetAttachmentsTask extends
    ServiceTask<AttachmentInfo[]> {
  private static final long serialVersionUID = 1L;

  public GetAttachmentsTask(AttachmentParams input, String url,
      UserCredentials credentials,
      TaskListener<AttachmentInfo[]> outSr) {
    super(input, url, credentials, outSr);
  }

  public GetAttachmentsTask(AttachmentParams input, String url,
      UserCredentials credentials) {
    super(input, url, credentials);
  }

  @Override
  public AttachmentInfo[] execute() throws Exception {
    return queryAttachments();
  }

  public AttachmentInfo[] queryAttachments() throws Exception {
    StringBuilder url = new StringBuilder(serviceURL);
    url.append('/').append(((AttachmentParams) actionInput).getAttachmentId()).append(
        "/attachments");
    JsonParser parser = RestRequestHandler.fetchJsonAuth(url.toString(), actionInput.generateRequestParams(),
        getServiceCredentials());

    ArrayList<AttachmentInfo> elements = new ArrayList<>();

    // The reply must open with a JSON object; anything else raises EsriServiceException before any
    // parsing.
    if (!EsriJsonUtils.atStartObject(parser)) {
      throw new EsriServiceException(
          "Unable to parse the result response.");
    }
    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String name = parser.getCurrentName();
      parser.nextToken();
      if ("attachmentInfos".equals(name)) {
        if (parser.getCurrentToken() == JsonToken.START_ARRAY) {
          // Clearing means a repeated attachmentInfos key leaves only its last array in the
          // result.
          elements.clear();
          while (parser.nextToken() != JsonToken.END_ARRAY) {
            AttachmentInfo item = AttachmentInfo.fromJson(parser);
            elements.add(item);
          }
        }
      } else {
        parser.skipChildren();
      }
    }
    parser.close();
    // A reply lacking attachmentInfos gives an empty array, never null.
    return elements.toArray(new AttachmentInfo[0]);
  }
}
