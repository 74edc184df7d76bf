package com.esri.core.internal.tasks.ags.query;

import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureSet;

import org.codehaus.jackson.JsonParser;

/**
 * Sends a layer's "/query" request and reads the answer as a FeatureSet.
 */
public class QueryExecutor extends ServiceTask<FeatureSet> {
	private static final long serialVersionUID = 1L;

	public QueryExecutor(QueryParams params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	protected QueryExecutor(QueryParams params, String url, UserCredentials credentials,
			TaskListener<FeatureSet> listener) {
		super(params, url, credentials, listener);
	}

	/**
	 * A service error in the answer is thrown as EsriServiceException by the request helper.
	 */
	@Override
	public FeatureSet execute() throws Exception {
		QueryParams qp = (QueryParams) actionInput;
		// The dynamic layer path goes before "/query". For example, ".../MapServer/2" becomes
		// ".../MapServer/2/dynamicLayer/query".
		JsonParser jp = RestRequestHandler.fetchJsonAuth(serviceURL + (qp.isDynamicLayer() ? "/dynamicLayer" : "")
				+ "/query", qp.generateRequestParams(), getServiceCredentials());
		try {
			// The parser is closed in the finally block even when reading the FeatureSet throws.
			return FeatureSet.fromJson(jp);
		} finally {
			jp.close();
		}
	}
}
