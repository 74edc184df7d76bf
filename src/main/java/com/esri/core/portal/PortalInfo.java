package com.esri.core.portal;

import com.esri.core.internal.util.EsriJsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The properties of a portal, read from its "portals/self" resource.
 */
public class PortalInfo {

	final Portal portal;
	String organizationId;
	String portalName;
	boolean httpsOnly;
	boolean ready;
	String basemapGalleryGroupQuery;
	BaseMap defaultBaseMap;
	final LicenseInfo licenseInfo = new LicenseInfo(this);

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
			if (parser.nextToken() == JsonToken.VALUE_NULL) {
				continue;
			}
			if ("id".equals(name)) {
				info.organizationId = parser.getText();
			} else if ("portalName".equals(name)) {
				info.portalName = parser.getText();
			} else if ("httpsOnly".equals(name)) {
				info.httpsOnly = parser.getBooleanValue();
			} else if ("isReady".equals(name)) {
				info.ready = parser.getBooleanValue();
			} else if ("basemapGalleryGroupQuery".equals(name)) {
				info.basemapGalleryGroupQuery = parser.getText();
			} else if ("defaultBasemap".equals(name)) {
				info.defaultBaseMap = BaseMap.fromJson(parser);
			} else if ("licenseInfo".equals(name)) {
				info.licenseInfo.readFromJson(parser);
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

	public String getPortalName() {
		return portalName;
	}

	public boolean isHttpsOnly() {
		return httpsOnly;
	}

	public boolean isReady() {
		return ready;
	}

	/** The query that finds the group holding the portal's basemaps. */
	public String getBasemapGalleryGroupQuery() {
		return basemapGalleryGroupQuery;
	}

	public BaseMap getDefaultBaseMap() {
		return defaultBaseMap;
	}

	public LicenseInfo getLicenseInfo() {
		return licenseInfo;
	}
}
