/*
 * Reads one folder object from a streaming JSON parser into a value object that only this package
 * fills and anyone can read.
 */
package com.esri.core.portal;

import com.esri.core.internal.util.EsriJsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A folder of a user's content.
 */
public class PortalFolder {

	String folderId;
	String title;
	long created;

	PortalFolder() {
	}

	/**
	 * Reads a folder object; returns null unless the parser is at the start of an object.
	 */
	public static PortalFolder fromJson(JsonParser parser) throws Exception {
		if (!EsriJsonUtils.atStartObject(parser)) {
			return null;
		}
		PortalFolder folder = new PortalFolder();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			// Moves from the field name to its value. Unknown fields are skipped with
			// skipChildren, so a nested object or array is passed over whole and the next pass
			// starts at a field name.
			parser.nextToken();
			if ("id".equals(name)) {
				folder.folderId = parser.getText();
			} else if ("title".equals(name)) {
				folder.title = parser.getText();
			} else if ("created".equals(name)) {
				// A missing "created" field leaves the value at 0.
				folder.created = parser.getLongValue();
			} else {
				parser.skipChildren();
			}
		}
		return folder;
	}

	public String getFolderId() {
		return folderId;
	}

	public String getTitle() {
		return title;
	}

	public long getCreated() {
		return created;
	}

	@Override
	public String toString() {
		// Leaves out created.
		return "PortalFolder [folderId=" + folderId + ", title=" + title + "]";
	}
}
