/*
 * Fetches a list of portal items. The PortalInput supplies the query parameters, and the JSON
 * response is walked token by token. Each element of the "items" array becomes a PortalItem tied
 * to the input's portal, while other top-level fields are skipped.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/*
 * Get the List<PortalItem> object from the given URL
 */
public class PortalItemsTask extends ServiceTask<List<PortalItem>> {
  private static final long serialVersionUID = 1L;

  public PortalItemsTask(PortalInput actionInput, String serviceURL, UserCredentials serviceCredentials) {
    super(actionInput, serviceURL, serviceCredentials);
  }

  public PortalItemsTask(PortalInput actionInput, String serviceURL, UserCredentials serviceCredentials,
      TaskListener<List<PortalItem>> listener) {
    super(actionInput, serviceURL, serviceCredentials, listener);

  }

  @Override
  public List<PortalItem> execute() throws Exception {

    return fetchPortalItems();
  }

  public List<PortalItem> fetchPortalItems() throws Exception {
    List<PortalItem> items = new ArrayList<PortalItem>();
    Map<String, String> requestParams = getActionInput().generateRequestParams();
    JsonParser jp = RestRequestHandler.fetchJsonAuth(serviceURL, requestParams, getServiceCredentials());

    // A response that does not open with an object yields null rather than an empty list, so
    // callers must handle both.
    if (!EsriJsonUtils.atStartObject(jp))
      return null;

    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String attName = jp.getCurrentName();
      // Moves from the field name onto its value, so the items loop starts just past the array
      // opener.
      jp.nextToken();
      // A non-"items" field holding an object or array is skipped whole, inner tokens included.
      if (attName.equals("items")) {
        // items array
        while (jp.nextToken() != JsonToken.END_ARRAY) {
          // The loop expects fromJson to consume the whole element, so the next nextToken lands on
          // the following element or on END_ARRAY. The cast relies on actionInput being a
          // PortalInput, which both constructors require.
          PortalItem item = PortalItem.fromJson(jp, ((PortalInput) getActionInput()).portal);
          items.add(item);
        }
      } else {
        jp.skipChildren();
      }
    }

    // The list is empty when the response has no "items" field or an empty array.
    return items;
  }
}
