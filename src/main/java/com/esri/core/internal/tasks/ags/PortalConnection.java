package com.esri.core.internal.tasks.ags;

import com.esri.core.portal.Portal;

/**
 * The connection of a user's requests to a portal (the user and content tasks).
 */
public class PortalConnection extends PortalInput {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries only the portal, so requests get no parameters beyond PortalInput's empty map.
	 */
	public PortalConnection(Portal portal) {
		super(portal);
	}
}
