package com.esri.core.tasks.query;

import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.internal.tasks.ags.query.QueryOperation;
import com.esri.core.internal.tasks.ags.query.RelationshipQueryOperation;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureResult;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * This task queries a MapServiceLayer or Feature Service resource based on a set of search criterion and returns queried ArcGIS FeatureSets via the {@linkplain #execute(QueryParameters)}.
 */
public class QueryTask {

	/**
	 * Both fields are set only by the constructors and used for every query run by this task.
	 */
	String _url;
	UserCredentials _credentials;

	/**
	 * Constructs a QueryTask.
	 * 
	 * @param url The url of the resource to query.
	 */
	public QueryTask(String url) {
		super();
		_url = url;
	}

	/**
	 * Constructs a QueryTask for secured ArcGIS REST resources.
	 * @param url The url of the resource to query.
	 * @param credentials
	 *            The user credentials to be used to access the secured
	 *            resources.
	 * @throws EsriSecurityException
	 */
	public QueryTask(String url, UserCredentials credentials) throws EsriSecurityException {
		super();
		_url = url;
		if (credentials == null) {
			_credentials = null;
		}else {
			// Keeps credentials.getCopy() rather than the caller's object. Null credentials are
			// allowed and stored as null.
			_credentials = credentials.getCopy();
		}
	}

	/**
	 * Executes a query task using the provided QueryParameters against the
	 * query task URL.
	 * @param query The QueryParameters that contains the search criteria.
	 * 
	 * @return query result in the form of FeatureSet.
	 * @throws Exception 
	 */
	public FeatureResult execute(QueryParameters query) throws Exception {
		// A new operation is built for each call, so the parameters are read at execution time,
		// not when the task is created.
		QueryOperation task = new QueryOperation(query.getParams(),_url,_credentials);
		return task.execute();
	}

	/**
	 * Executes a query task using the provided QueryParameters against the
	 * query task URL.
	 * @param query The QueryParameters that contains the search criteria.
	 * @param callback Handles the response in the form of a <code>FeatureResult</code>
	 *            or an <code>Throwable</code> in case of unsuccessful execution of the task.
	 * 
	 * @return query result in the form of FeatureSet.
	 * @remarks Calls {@linkplain #execute(QueryParameters)} in a background thread .
	 */
	public Future<FeatureResult> execute(final QueryParameters query, final CallbackListener<FeatureResult> callback) {
		// The query parameters are read when the pool runs the task. Changes made to them after
		// submitting may affect the request.
		return ThreadPools.ioPool.submit(new Callable<FeatureResult>() {
			@Override
			public FeatureResult call() throws Exception {
				FeatureResult result = null;
				try {
					// Calls the one-argument overload, not this method.
					result = execute(query);
					// If the worker was interrupted, e.g. by cancelling the Future, the success
					// callback is skipped, but the result is still returned.
					if (!Thread.currentThread().isInterrupted() && callback != null) {
						callback.onCallback(result);
					}
				} catch (Exception e) {
					// With a callback, errors go only to onError and the Future yields null.
					// Without one, the exception reaches Future.get wrapped in an
					// ExecutionException.
					if (callback != null) {
						callback.onError(e);
					} else
						throw e;
				}
				return result;
			}
		});
	}

	
	/**
	 * Executes a query task using the provided RelatedQueryParameters against the query task URL.
	 * The resulting value is a Map containing a ArcGIS FeatureSet for each source object of the query.
	 * @param query The RelatedQueryParameters that contains the search criteria.
	 * 
	 * @return The ArcGIS FeatureSet of the relationship query.
	 * @throws Exception
	 */
	public Map<Long, FeatureResult> executeRelationshipQuery(RelatedQueryParameters query) throws Exception{
		// Same flow as execute, but the result maps each source object id to its related features.
		RelationshipQueryOperation task= new RelationshipQueryOperation(query.getParams(),_url,_credentials);
		return  task.execute();
	}

	
	/**
	 * Executes a query task using the provided RelatedQueryParameters against the query task URL.
	 * The resulting value is a Map containing a ArcGIS FeatureSet for each source object of the query.
	 * @param query The RelatedQueryParameters that contains the search criteria.
	 * @param callback Handles the response an in the form of a <code>FeatureResult</code>
	 *            or an <code>Throwable</code> in case of unsuccessful execution of the task.
	 * @return The ArcGIS FeatureSet of the relationship query.
	 * @remarks Calls {@linkplain #executeRelationshipQuery(RelatedQueryParameters)} in a background thread .
	 */
	public Future<Map<Long, FeatureResult>> executeRelationshipQuery(final RelatedQueryParameters query,final CallbackListener<Map<Long, FeatureResult>> callback){
		// Same threading and callback rules as the asynchronous execute.
		return ThreadPools.ioPool.submit(new Callable<Map<Long,FeatureResult> >() {
			@Override
			public Map<Long, FeatureResult> call() throws Exception {
				Map<Long, FeatureResult> result = null;
				try {
					// Calls the one-argument overload, not this method.
					result = executeRelationshipQuery(query);
					if (!Thread.currentThread().isInterrupted() && callback != null) {
						callback.onCallback(result);
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(e);
					} else
						throw e;
				}
				return result;
			}
		});

	}
}
