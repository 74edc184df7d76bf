/*
 * Names the geodatabase to unregister. validate rejects a null or empty id, and
 * generateRequestParams sends that id alone.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.tasks.TaskInput;

import java.util.HashMap;
import java.util.Map;

/**
 * Names the geodatabase (replica) to unregister from the service.
 */
public class UnregisterGeodatabaseParams extends TaskInput {
	private static final long serialVersionUID = 1L;

	private final String geodatabaseId;

	public UnregisterGeodatabaseParams(String geodatabaseId) {
		this.geodatabaseId = geodatabaseId;
	}

	@Override
	public boolean validate() {
		return geodatabaseId != null && geodatabaseId.length() > 0;
	}

	@Override
	public Map<String, String> generateRequestParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("replicaID", geodatabaseId);
		return params;
	}
}
