/*
 * Reads the signed-in user from "community/self": the constructor appends that path to the sharing
 * URL, and parse builds a PortalUser tied to this task's portal.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalUser;

import org.codehaus.jackson.JsonParser;

/**
 * Fetches the user the credentials sign in ("community/self" under the sharing URL).
 */
public class PortalUserGetter extends PortalTask<PortalUser> {
	private static final long serialVersionUID = 1L;

	public PortalUserGetter(PortalRequestParameters params, String sharingUrl, UserCredentials credentials) {
		super(params, sharingUrl + "/community/self", credentials);
	}

	@Override
	PortalUser parse(JsonParser parser) throws Exception {
		return PortalUser.fromJson(parser, getPortal());
	}
}
