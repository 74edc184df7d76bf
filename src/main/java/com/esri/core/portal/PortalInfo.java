package com.esri.core.portal;

import com.esri.core.internal.util.EsriJsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The properties of a portal, read from its "portals/self" resource.
 */
public class PortalInfo {

	final Portal portal;
	/**
	 * Read from the "id" key of the portal object.
	 */
	String organizationId;
	boolean httpsOnly;
	boolean ready;

	PortalInfo(Portal portal) {
		this.portal = portal;
	}

	/**
	 * Reads the portal properties; returns null unless the parser is at the start of an object.
	 */
	public static PortalInfo fromJson(JsonParser parser, Portal portal) throws Exception {
		if (!EsriJsonUtils.atStartObject(parser)) {
			return null;
		}
		PortalInfo info = new PortalInfo(portal);
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			// Null values are skipped, so a null flag stays false and a null id stays null.
			if (parser.nextToken() == JsonToken.VALUE_NULL) {
				continue;
			}
			if ("id".equals(name)) {
				info.organizationId = parser.getText();
			} else if ("httpsOnly".equals(name)) {
				info.httpsOnly = parser.getBooleanValue();
			} else if ("isReady".equals(name)) {
				// The JSON key is "isReady"; the field and getter drop the prefix.
				info.ready = parser.getBooleanValue();
			} else {
				parser.skipChildren();
			}
		}
		return info;
	}

	/** The id of the portal's organization, or null for a portal without one. */
	public String getOrganizationId() {
		return organizationId;
	}

	public boolean isReady() {
		return ready;
	}
}
