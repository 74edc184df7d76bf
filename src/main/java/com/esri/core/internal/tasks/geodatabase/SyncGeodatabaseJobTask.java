/*
 * Binds the replica job submission to "/synchronizeReplica". The inherited execute posts the sync
 * parameters there and returns the status URL the service answers with, or throws when the answer
 * has none.
 */
package com.esri.core.internal.tasks.geodatabase;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geodatabase.SyncGeodatabaseParameters;

/**
 * Submits a sync of a registered geodatabase as a synchronizeReplica job.
 */
public class SyncGeodatabaseJobTask extends ReplicaJobTask {
	private static final long serialVersionUID = 1L;

	public SyncGeodatabaseJobTask(SyncGeodatabaseParameters params, String url, UserCredentials credentials,
			TaskListener<String> listener) {
		super(params, url, credentials, listener, "/synchronizeReplica");
	}
}
