/*
 * Fetches feature-service metadata as JSON from the service URL and parses it into a
 * FeatureServiceInfo. The request carries no extra parameters and uses the task's credentials.
 * Both execute and fetchFeatureServiceInfo run this same single request.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.ags.FeatureServiceInfo;
import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonParser;

/*
 * Get the FeatureServiceInfo object from the given URL
 */
public class FeatureServiceInfoTask extends ServiceTask<FeatureServiceInfo> {
	private static final long serialVersionUID = 1L;

	public FeatureServiceInfoTask(String serviceURL,
			UserCredentials serviceCredentials,
			TaskListener<FeatureServiceInfo> listener) {
		// The action input is null because this task sends no parameters of its own;
		// fetchFeatureServiceInfo passes null parameters to the fetch.
		super(null, serviceURL, serviceCredentials, listener);
	}

	public FeatureServiceInfoTask(String serviceURL,
			UserCredentials serviceCredentials) {
		super(null, serviceURL, serviceCredentials);
	}

	public FeatureServiceInfo fetchFeatureServiceInfo() throws Exception {
		JsonParser jp = RestRequestHandler.fetchJsonAuth(serviceURL, null,
				getServiceCredentials());
		FeatureServiceInfo serviceInfo = FeatureServiceInfo
				.fromJson(jp, serviceURL);
		return serviceInfo;
	}

	@Override
	public FeatureServiceInfo execute() throws Exception {
		return fetchFeatureServiceInfo();
	}

}
