package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;

/**
 * Fetches the version of a portal: "currentVersion" of its sharing URL, or null when the
 * response has none.
 */
public class PortalVersionGetter extends PortalTask<String> {
	private static final long serialVersionUID = 1L;

	public PortalVersionGetter(PortalRequestParameters params, String sharingUrl, UserCredentials credentials) {
		super(params, sharingUrl, credentials);
	}

	@Override
	String parse(JsonParser parser) throws Exception {
		// Reads the whole response as a tree, and only the top-level "currentVersion" member is
		// used.
		JsonNode version = EsriJsonUtils.readTree(parser).get("currentVersion");
		// A number such as 2.3 comes back as "2.3". A JSON null is a node, not Java null, so it
		// gives the text "null".
		return version == null ? null : version.asText();
	}
}
