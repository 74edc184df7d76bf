/*
 * Carries only the id of the job whose status is read; the id goes into the URL path, so no
 * request parameters are sent.
 */
package com.esri.core.tasks.ags.geoprocessing;

import java.util.HashMap;
import java.util.Map;

/**
 * Names the job whose status is asked for.
 */
class GPJobStatusParameters extends GPBasicTaskParameters {
	private static final long serialVersionUID = 1L;

	final String jobId;

	GPJobStatusParameters(String jobId) {
		this.jobId = jobId;
	}

	@Override
	public boolean validate() {
		// Both null and "" are refused.
		return jobId != null && jobId.length() > 0;
	}

	@Override
	public Map<String, String> generateRequestParams() {
		return new HashMap<String, String>();
	}
}
