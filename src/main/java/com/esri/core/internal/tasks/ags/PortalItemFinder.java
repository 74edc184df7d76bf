/*
 * Runs a portal item search. PortalSearchTask sends the query's parameters and reads one page of
 * the reply. Each entry of its "results" array becomes a PortalItem of the task's portal.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalItem;

import org.codehaus.jackson.JsonParser;

/**
 * Searches the items of a portal ("search" under the sharing URL).
 */
public class PortalItemFinder extends PortalSearchTask<PortalItem> {
	private static final long serialVersionUID = 1L;

	public PortalItemFinder(PortalRequestParameters params, String sharingUrl, UserCredentials credentials) {
		super(params, sharingUrl + "/search", credentials);
	}

	@Override
	PortalItem parseResult(JsonParser parser) throws Exception {
		return PortalItem.fromJson(parser, getPortal());
	}
}
