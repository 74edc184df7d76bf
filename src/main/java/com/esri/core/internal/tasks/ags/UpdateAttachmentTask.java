/*
 * Replaces an attachment's content by posting a streaming multipart body to
 * serviceURL/{objectId}/updateAttachment, then returns the parsed updateAttachmentResult. The form
 * fields are attachmentId and, when set, gdbVersion. The content part comes from the file if
 * present, otherwise from the input stream.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.io.handler.StreamingRequestBody;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureEditResult;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class UpdateAttachmentTask extends ServiceTask<FeatureEditResult> {
  private static final long serialVersionUID = 1L;

  public UpdateAttachmentTask(UpdateAttachmentParams input, String url,
      UserCredentials credentials,
      TaskListener<FeatureEditResult> outSr) {
    super(input, url, credentials, outSr);
  }

  public UpdateAttachmentTask(UpdateAttachmentParams input, String url,
      UserCredentials credentials) {
    super(input, url, credentials);
  }

  @Override
  public FeatureEditResult execute() throws Exception {
    return updateAttachment();
  }

  public FeatureEditResult updateAttachment() throws Exception {
    UpdateAttachmentParams inputs = (UpdateAttachmentParams) actionInput;

    StringBuilder url = new StringBuilder(serviceURL);
    url.append('/').append(inputs.getObjectId()).append("/updateAttachment");

    // Values are objects because attachmentId goes in as a boxed long rather than a string.
    Map<String, Object> params = new HashMap<>();
    params.put("attachmentId", inputs.getAttachmentId());
    if (inputs.getGdbVersion() != null) {
      params.put("gdbVersion", inputs.getGdbVersion());
    }

    StreamingRequestBody multipartBody;
    // A non-null file takes priority; the stream is used only when no file was given.
    if (inputs.getFile() != null) {
      multipartBody = new StreamingRequestBody(inputs.getFile(), "attachment", inputs.getStreamName(),
          params);
    } else {
      multipartBody = new StreamingRequestBody(inputs.getInputStream(), inputs.getFileName(),
          "attachment", inputs.getStreamName(), params);
    }

    JsonParser parser = RestRequestHandler.postStreamingBody(
        url.toString(), multipartBody, 1, getServiceCredentials());

    FeatureEditResult result = null;
    // The reply must start with a JSON object; otherwise EsriServiceException is thrown.
    if (!EsriJsonUtils.atStartObject(parser))
      throw new EsriServiceException(
          "Unable to parse the Update Attachement result response.");

    while (parser.nextToken() != JsonToken.END_OBJECT) {
      String name = parser.getCurrentName();
      parser.nextToken();
      if ("updateAttachmentResult".equals(name)) {
        // The parser now sits on the value of updateAttachmentResult, which fromJson reads as one
        // result.
        FeatureEditResult editResult = FeatureEditResult.fromJson(parser);
        result = editResult;
      } else {
        parser.skipChildren();
      }
    }
    parser.close();
    // Null when the reply has no updateAttachmentResult key.
    return result;
  }
}
