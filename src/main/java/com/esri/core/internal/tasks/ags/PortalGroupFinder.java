/*
 * Runs a portal group search. PortalSearchTask requests the groups resource with the query's
 * parameters and reads one page of the reply. Each entry of its "results" array becomes a
 * PortalGroup of the task's portal.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalGroup;

import org.codehaus.jackson.JsonParser;

/**
 * Searches the groups of a portal ("community/groups" under the sharing URL).
 */
public class PortalGroupFinder extends PortalSearchTask<PortalGroup> {
	private static final long serialVersionUID = 1L;

	public PortalGroupFinder(PortalRequestParameters params, String sharingUrl, UserCredentials credentials) {
		super(params, sharingUrl + "/community/groups", credentials);
	}

	@Override
	PortalGroup parseResult(JsonParser parser) throws Exception {
		return PortalGroup.fromJson(parser, getPortal());
	}
}
