package com.esri.core.internal.tasks.ags.query;

import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureSet;

/**
 * The query run on a pool with a listener, as feature layers do.
 */
public class QueryTask extends QueryExecutor {
	private static final long serialVersionUID = 1L;

	public QueryTask(QueryParams params, String url, UserCredentials credentials, TaskListener<FeatureSet> listener) {
		// The listener is handed to ServiceTask. Without one, use QueryExecutor directly.
		super(params, url, credentials, listener);
	}
}
