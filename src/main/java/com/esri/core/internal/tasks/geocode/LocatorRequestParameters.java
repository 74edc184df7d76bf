package com.esri.core.internal.tasks.geocode;

import com.esri.core.internal.tasks.TaskInput;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters of a locator operation (find, suggest), already named as the service
 * expects them.
 */
public class LocatorRequestParameters extends TaskInput {
	private static final long serialVersionUID = 1L;

	public Map<String, String> parameters;

	@Override
	public boolean validate() {
		return parameters != null;
	}

	@Override
	public Map<String, String> generateRequestParams() throws Exception {
		// A new map is returned on each call, so adding request fields never changes parameters.
		// The copy keeps that map's iteration order.
		return new LinkedHashMap<String, String>(parameters);
	}
}
