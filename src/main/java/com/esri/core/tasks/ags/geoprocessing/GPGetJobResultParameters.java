package com.esri.core.tasks.ags.geoprocessing;

import java.util.HashMap;
import java.util.Map;

/**
 * Names one result of a finished job, asked for as data or as an image.
 */
public class GPGetJobResultParameters extends GPBasicTaskParameters {
	private static final long serialVersionUID = 1L;

	final GPJobResource job;

	final String paramName;

	final boolean asImage;

	public GPGetJobResultParameters(GPJobResource job, String paramName, boolean asImage) {
		this.job = job;
		this.paramName = paramName;
		this.asImage = asImage;
	}

	@Override
	public boolean validate() {
		// Checks only that a job and a name are given, not the job's id.
		return job != null && paramName != null;
	}

	@Override
	public Map<String, String> generateRequestParams() {
		Map<String, String> params = new HashMap<String, String>();
		// Data is asked for with returnType=data; for an image no returnType is sent, so the
		// service's default applies.
		if (!asImage)
			params.put("returnType", "data");
		return params;
	}
}
