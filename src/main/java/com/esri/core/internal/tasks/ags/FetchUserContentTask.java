/*
 * Requests a user's content listing from a portal and reads its "items" and "folders" arrays.
 * Items are bound to the task's portal, and the rest of the reply is skipped.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalFolder;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.PortalUserContent;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Fetches the items and folders of a user ("content/users/&lt;name&gt;" under the sharing URL),
 * or the items of one of the user's folders.
 */
public class FetchUserContentTask extends PortalTask<PortalUserContent> {
	private static final long serialVersionUID = 1L;

	public FetchUserContentTask(PortalConnection connection, String sharingUrl, String username,
			String folderId, UserCredentials credentials) {
		// A null folderId lists the user's root content. For user jo and folder f1, the URL ends
		// in /content/users/jo/f1. The name and id are appended as given.
		super(connection, sharingUrl + "/content/users/" + username
				+ (folderId == null ? "" : "/" + folderId), credentials);
	}

	@Override
	PortalUserContent parse(JsonParser parser) throws Exception {
		List<PortalItem> items = new ArrayList<PortalItem>();
		List<PortalFolder> folders = new ArrayList<PortalFolder>();
		// A reply that is not a JSON object yields empty lists rather than an error.
		if (EsriJsonUtils.atStartObject(parser)) {
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String name = parser.getCurrentName();
				parser.nextToken();
				if ("items".equals(name) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						items.add(PortalItem.fromJson(parser, getPortal()));
					}
				} else if ("folders".equals(name) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						folders.add(PortalFolder.fromJson(parser));
					}
				} else {
					parser.skipChildren();
				}
			}
		}
		// A missing array leaves its list empty, never null.
		return new PortalUserContent(items, folders);
	}
}
