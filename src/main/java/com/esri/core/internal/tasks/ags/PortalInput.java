package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.tasks.TaskInput;
import com.esri.core.portal.Portal;

import java.util.HashMap;
import java.util.Map;

/**
 * Input of the tasks that read from a portal: the portal the results belong to. It adds no
 * request parameters of its own.
 */
public class PortalInput extends TaskInput {
	private static final long serialVersionUID = 1L;

	/**
	 * Results are bound to this portal.
	 */
	public final Portal portal;

	public PortalInput(Portal portal) {
		this.portal = portal;
	}

	@Override
	public boolean validate() {
		// A task without a portal fails validation.
		return portal != null;
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		// Returns a new, mutable, empty map on each call.
		return new HashMap<String, String>();
	}
}
