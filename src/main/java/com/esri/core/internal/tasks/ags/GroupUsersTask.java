/*
 * Fetches the user list of one portal group and splits it into administrators and members. The
 * constructor builds the request URL from the base URL and group id, and the action input supplies
 * the query parameters. fetchGroupUsers walks the JSON response token by token, collecting "users"
 * entries as members and "admins" entries as admins while skipping any other field.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.UserCredentials;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/*
 * Get the GroupUsers object of the given group
 */
public class GroupUsersTask extends ServiceTask<GroupUsers> {
  private static final long serialVersionUID = 1L;

  public GroupUsersTask(PortalInput actionInput, String serviceURL, String groupId, UserCredentials serviceCredentials) {
    this(actionInput, serviceURL, groupId, serviceCredentials, null);

  }

  public GroupUsersTask(PortalInput actionInput, String serviceURL, String groupId,
      UserCredentials serviceCredentials, TaskListener<GroupUsers> listener) {
    // The group id is appended as given; for example, serviceURL "S" and groupId "g1" give
    // "S/community/groups/g1/users".
    super(actionInput, serviceURL + "/community/groups/" + groupId + "/users", serviceCredentials, listener);
  }

  @Override
  public GroupUsers execute() throws Exception {

    return fetchGroupUsers();
  }

  public GroupUsers fetchGroupUsers() throws Exception {
    List<String> admins = new ArrayList<String>();
    List<String> members = new ArrayList<String>();
    Map<String, String> requestParams = getActionInput().generateRequestParams();
    JsonParser jp = RestRequestHandler.fetchJsonAuth(serviceURL, requestParams, getServiceCredentials());

    // If the response does not start with an object, the loop is skipped and a GroupUsers with two
    // empty lists is returned.
    if (EsriJsonUtils.atStartObject(jp)) {
      while (jp.nextToken() != JsonToken.END_OBJECT) {
        String attName = jp.getCurrentName();
        // Advances from the field name onto its value, so the inner loops start just past the
        // array opener and skipChildren sees the value's first token.
        jp.nextToken();
        if (attName.equals("users")) {
          // users array
          while (jp.nextToken() != JsonToken.END_ARRAY) {
            // Each array element's text is taken as a user name, in order; for example ["a","b"]
            // adds "a" then "b".
            String userName = jp.getText();
            members.add(userName);
          }
        } else if (attName.equals("admins")) {
          while (jp.nextToken() != JsonToken.END_ARRAY) {
            String userName = jp.getText();
            admins.add(userName);
          }
        } else {
          // skipChildren jumps past a nested object or array; for a scalar value it does nothing
          // and the outer loop moves on to the next field.
          jp.skipChildren();
        }
      }
    }

    return new GroupUsers(admins, members);
  }
}
