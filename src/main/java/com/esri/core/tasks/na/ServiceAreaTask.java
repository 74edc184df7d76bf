package com.esri.core.tasks.na;

import com.esri.core.internal.tasks.network.ServiceAreaRequest;
import com.esri.core.internal.tasks.network.ServiceAreaRequestParams;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Allows to asynchronously or synchronously submit a ServiceAreaParameters
 *  to the ServiceAreaTask.
 */
public class ServiceAreaTask {

	String _url;
	UserCredentials credentials;

	/**
	 * Creates a ServiceAreaTask from a URL.
	 * 
	 * @param url
	 *            Service Area Task URL
	 */
	public ServiceAreaTask(String url) {
		_url = url;
	}

	/**
	 * Allows to create ServiceAreaTask from a URL with credentials for
	 * accessing secured service. A copy of the credentials is kept.
	 * 
	 * @param url
	 *            Service Area Task URL
	 * @param credentials
	 *            Credentials to access secured service.
	 */
	public ServiceAreaTask(String url, UserCredentials credentials) {
		_url = url;
		// A copy is kept, so later changes to the caller's credentials object do not affect this
		// task.
		this.credentials = credentials == null ? null : credentials.getCopy();
	}

	/**
	 * Gets the {@link ServiceAreaParameters ServiceAreaParameters} that's configured 
	 * on the service, to be used as default parameters.
	 * 
	 * Will throw exception if ServiceAreaParameters are not obtained from server.
	 * 
	 * @return ServiceAreaParameters getDefaultParameters
	 * @throws Exception
	 */
	public ServiceAreaParameters getDefaultParameters() throws Exception {
		// No solve parameters are passed here; the request only asks the service for its
		// configured defaults.
		ServiceAreaRequest req = new ServiceAreaRequest(null, _url, credentials);
		ServiceAreaParameters params = new ServiceAreaParameters();
		ServiceAreaRequestParams reqParm = req.requestDefaultParameters();
		params._params = reqParm;
		return params;
	}

	/**
	 * Submits serviceAreaParameters to the ServiceAreaTask synchronously.
	 * 
	 * @param serviceAreaParameters
	 *            the parameters to solve with
	 * @return the ServiceAreaResult
	 * @throws Exception
	 */
	public ServiceAreaResult solve(ServiceAreaParameters serviceAreaParameters)
			throws Exception {
		// A null serviceAreaParameters throws NullPointerException here, before any request is
		// made.
		ServiceAreaRequestParams parms = serviceAreaParameters.getParams();
		ServiceAreaRequest req = new ServiceAreaRequest(parms, _url, credentials);
		ServiceAreaResult result = req.execute();
		return result;
	}

	/**
	 * Solve asynchronously. Errors are reported to the callback.
	 * 
	 * @param serviceAreaParameters
	 *            the parameters to solve with
	 * @param callback
	 *            receives the result or the error
	 * @return the pending ServiceAreaResult
	 */
	public Future<ServiceAreaResult> solve(
			final ServiceAreaParameters serviceAreaParameters,
			final CallbackListener<ServiceAreaResult> callback) {
		// The callback runs on a pool thread, not the caller's; the returned Future yields null
		// when the solve threw.
		return ThreadPools.computePool.submit(new Callable<ServiceAreaResult>() {

			@Override
			public ServiceAreaResult call() {
				ServiceAreaResult result = null;
				try {
					result = solve(serviceAreaParameters);

					// An interrupted task, for example one cancelled through the Future, still
					// solves but skips onCallback, so the listener hears nothing on success.
					if (!Thread.currentThread().isInterrupted()
							&& callback != null) {
						callback.onCallback(result);
					}
				} catch (Exception ex) {
					if (callback != null) {
						callback.onError(ex);
					}
				}
				return result;
			}
		});

	}

}
