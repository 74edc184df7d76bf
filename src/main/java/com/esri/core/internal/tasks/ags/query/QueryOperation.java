/*
 * Runs the query through a QueryExecutor built from this task's own input, URL and credentials,
 * then wraps the returned FeatureSet with AggregateResults.fromFeatureSet.
 */
package com.esri.core.internal.tasks.ags.query;

import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.query.AggregateResults;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureResult;

/**
 * Runs a layer's "/query" request and hands the features back as a FeatureResult.
 */
public class QueryOperation extends ServiceTask<FeatureResult> {
	private static final long serialVersionUID = 1L;

	public QueryOperation(QueryParams params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	@Override
	public FeatureResult execute() throws Exception {
		// The executor runs synchronously on the calling thread, and any service error it throws
		// passes through unchanged.
		return AggregateResults.fromFeatureSet(new QueryExecutor((QueryParams) actionInput, serviceURL, credentials)
				.execute());
	}
}
