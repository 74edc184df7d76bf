/*
 * Adds a fixed service URL and changeable user credentials to BaseTask, and turns them into a
 * RequestContext for subclasses that send service requests.
 */
package com.esri.core.internal.tasks;

import com.esri.core.internal.io.handler.RequestContext;
import com.esri.core.internal.io.handler.ResponseListener;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

public abstract class ServiceTask<V> extends BaseTask<V> {
	private static final long serialVersionUID = 1L;
	protected final String serviceURL;
	protected UserCredentials credentials;

	ResponseListener responseListener;

	protected ServiceTask(TaskInput action, String url, UserCredentials credentials) {
		// Passes a null listener, so BaseTask installs its default listener that prints errors.
		this(action, url, credentials, null);
	}

	protected ServiceTask(TaskInput action, String url, UserCredentials credentials, TaskListener<V> taskListener) {
		super(action, taskListener);

		this.credentials = credentials;
		this.serviceURL = url;
	}

	public ResponseListener getResponseListener() {
		return responseListener;
	}

	public void setResponseListener(ResponseListener responseListener) {
		this.responseListener = responseListener;
	}

	public String getServiceURL() {
		return serviceURL;
	}

	public UserCredentials getCredentials() {
		return credentials;
	}

	public void setCredentials(UserCredentials credentials) {
		this.credentials = credentials;
	}

	protected RequestContext getServiceCredentials() throws EsriSecurityException{
		// The context is built from the credentials held at call time, so a setCredentials call
		// affects later requests; the URL cannot change after construction.
		RequestContext ctx = RequestContext.create(this.serviceURL, this.credentials);
		return ctx;
	}
	
}
