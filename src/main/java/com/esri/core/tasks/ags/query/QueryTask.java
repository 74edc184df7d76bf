package com.esri.core.tasks.ags.query;

import com.esri.core.internal.tasks.ags.query.QueryExecutor;
import com.esri.core.internal.tasks.ags.query.QueryParams;
import com.esri.core.internal.tasks.ags.query.RelationshipQueryExecutor;
import com.esri.core.internal.tasks.ags.query.RelationshipQueryParams;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.FeatureSet;

import java.util.Map;

public class QueryTask {
	String _url;
	UserCredentials credentials;

	public QueryTask(String url) {
		super();
		_url = url;
	}

  /**
   * The credentials are copied here, so later changes to the caller's object do not affect this
   * task. Creating the copy can throw EsriSecurityException.
   */
  public QueryTask(String url, UserCredentials credentials) throws EsriSecurityException {
    super();
    _url = url;
    this.credentials = (credentials == null) ? null : credentials.getCopy();
  }

	public FeatureSet execute(Query query) throws Exception {
		
		QueryParams params = query.getParams();
		// A new executor is built for each call, and it reads the query's live parameters at the
		// moment of the call.
		FeatureSet fs = new QueryExecutor(params, _url, credentials).execute();
		return fs;
	}
	
	/**
	 * Executes a relationship query.  Returns a Map of object id and object pair as result.
	 * 
	 * @param query the relationship query
	 * @return Map of object id and object pair
	 * @throws Exception
	 */
	public Map<Integer, FeatureSet> executeRelationshipQuery(RelationshipQuery query) throws Exception{
	  RelationshipQueryParams params = query.getParams();
    // Uses the same URL and credentials as execute, so both kinds of query go to the same service.
    RelationshipQueryExecutor executor = new RelationshipQueryExecutor(params, _url, credentials);
    return executor.execute();
	}

}
