/*
 * Runs the related records query with RelationshipQueryExecutor.queryGroups, which keeps the
 * source object ids as long, and wraps each group's FeatureSet with
 * AggregateResults.fromFeatureSet under the same id, in the answer's order.
 */
package com.esri.core.internal.tasks.ags.query;

import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.query.AggregateResults;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.FeatureSet;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs a related records request and hands each source object's related features back as a
 * FeatureResult.
 */
public class RelationshipQueryOperation extends ServiceTask<Map<Long, FeatureResult>> {
	private static final long serialVersionUID = 1L;

	public RelationshipQueryOperation(RelatedQueryParams params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	@Override
	public Map<Long, FeatureResult> execute() throws Exception {
		Map<Long, FeatureResult> result = new LinkedHashMap<Long, FeatureResult>();
		// Calls queryGroups rather than execute, so ids are not narrowed to Integer; the executor
		// gets this task's input, URL and credentials.
		Map<Long, FeatureSet> groups = new RelationshipQueryExecutor((RelatedQueryParams) actionInput, serviceURL,
				credentials).queryGroups();
		for (Map.Entry<Long, FeatureSet> group : groups.entrySet()) {
			result.put(group.getKey(), AggregateResults.fromFeatureSet(group.getValue()));
		}
		return result;
	}
}
