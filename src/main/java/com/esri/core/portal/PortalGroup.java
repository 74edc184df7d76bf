package com.esri.core.portal;

import com.esri.core.internal.util.EsriJsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A group of a {@link Portal}, as found by a group search or listed for a user.
 */
public class PortalGroup {

	/**
	 * Set at construction and never changed; fromJson takes it from the caller.
	 */
	final Portal portal;
	String groupId;
	String title;
	String owner;
	String snippet;
	PortalAccess access;

	PortalGroup(Portal portal) {
		this.portal = portal;
	}

	/**
	 * Reads a group object; returns null unless the parser is at the start of an object, and
	 * leaves it on the group's closing brace.
	 */
	public static PortalGroup fromJson(JsonParser parser, Portal portal) throws Exception {
		if (!EsriJsonUtils.atStartObject(parser)) {
			return null;
		}
		PortalGroup group = new PortalGroup(portal);
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			// A null value is skipped, so its field stays null; a scalar needs no skipChildren.
			if (parser.nextToken() == JsonToken.VALUE_NULL) {
				continue;
			}
			if ("id".equals(name)) {
				group.groupId = parser.getText();
			} else if ("title".equals(name)) {
				group.title = parser.getText();
			} else if ("owner".equals(name)) {
				group.owner = parser.getText();
			} else if ("snippet".equals(name)) {
				group.snippet = parser.getText();
			} else if ("access".equals(name)) {
				group.access = PortalAccess.fromLabel(parser.getText(), true);
			} else {
				// Unknown keys are skipped whole, nested objects and arrays included, which keeps
				// the parser in step.
				parser.skipChildren();
			}
		}
		return group;
	}

	public Portal getPortal() {
		return portal;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getTitle() {
		return title;
	}

	public String getOwner() {
		return owner;
	}

	public String getSnippet() {
		return snippet;
	}

	public PortalAccess getAccess() {
		return access;
	}

	@Override
	public String toString() {
		return "PortalGroup [groupId=" + groupId + ", title=" + title + ", owner=" + owner + "]";
	}
}
