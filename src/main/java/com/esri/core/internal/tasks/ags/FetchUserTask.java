/*
 * Requests one portal user's profile and reads it as a PortalUser bound to the task's portal.
 * PortalTask sends the request with the input's parameters and closes the parser afterwards.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalUser;

import org.codehaus.jackson.JsonParser;

/**
 * Fetches a user by name ("community/users/&lt;name&gt;" under the sharing URL).
 */
public class FetchUserTask extends PortalTask<PortalUser> {
	private static final long serialVersionUID = 1L;

	public FetchUserTask(PortalConnection connection, String sharingUrl, String username,
			UserCredentials credentials) {
		super(connection, sharingUrl + "/community/users/" + username, credentials);
	}

	@Override
	PortalUser parse(JsonParser parser) throws Exception {
		return PortalUser.fromJson(parser, getPortal());
	}
}
