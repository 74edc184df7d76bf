package com.esri.core.internal.tasks.ags;

import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalQueryParams;

import java.util.Map;

/**
 * Input of the portal queries: the query, if any, turned into request parameters for the
 * portal's version. A query that may not search public content is limited to the portal's
 * organization.
 */
public class PortalRequestParameters extends PortalInput {
	private static final long serialVersionUID = 1L;

	PortalQueryParams queryParams;

	public PortalRequestParameters(Portal portal) {
		super(portal);
	}

	public void setQueryParams(PortalQueryParams queryParams) {
		this.queryParams = queryParams;
	}

	public PortalQueryParams getQueryParams() {
		return queryParams;
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		if (queryParams == null) {
			// Without a query no parameters are sent.
			return super.generateRequestParams();
		}
		// Costs a call to fetchPortalInfo whenever the query may not search public content.
		// Otherwise the organization id stays null and nothing limits the search.
		String organizationId = queryParams.isCanSearchPublic() ? null
				: portal.fetchPortalInfo().getOrganizationId();
		// isPreVersion162 is passed so the query can shape its parameters to the portal.
		return queryParams.generateRequestParams(organizationId, portal.isPreVersion162());
	}
}
