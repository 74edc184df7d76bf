/*
 * Requests the properties of the portal named by the request parameters and reads the reply as a
 * PortalInfo bound to that portal. PortalTask sends the request and closes the parser.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalInfo;

import org.codehaus.jackson.JsonParser;

/**
 * Fetches the properties of a portal ("portals/self" under the sharing URL).
 */
public class PortalInfoGetter extends PortalTask<PortalInfo> {
	private static final long serialVersionUID = 1L;

	public PortalInfoGetter(PortalRequestParameters params, String sharingUrl, UserCredentials credentials) {
		super(params, sharingUrl + "/portals/self", credentials);
	}

	@Override
	PortalInfo parse(JsonParser parser) throws Exception {
		return PortalInfo.fromJson(parser, getPortal());
	}
}
