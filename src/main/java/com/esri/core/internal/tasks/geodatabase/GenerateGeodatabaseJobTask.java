/*
 * Binds the replica job submission to "/createReplica". The inherited execute posts the generation
 * parameters there and returns the status URL from the service's answer.
 */
package com.esri.core.internal.tasks.geodatabase;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.GenerateGeodatabaseParameters;

/**
 * Submits a geodatabase generation (or registration) as a createReplica job.
 */
public class GenerateGeodatabaseJobTask extends ReplicaJobTask {
	private static final long serialVersionUID = 1L;

	public GenerateGeodatabaseJobTask(GenerateGeodatabaseParameters params, String url,
			UserCredentials credentials, TaskListener<String> listener) {
		super(params, url, credentials, listener, "/createReplica");
	}
}
