/*
 * Fetches a GPServiceInfo for the service URL through the ServiceTask base class, which can also
 * report to an optional listener.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

class GetGPServiceInfoTask extends ServiceTask<GPServiceInfo> {

	private static final long serialVersionUID = 1L;

	public GetGPServiceInfoTask(GPBasicTaskParameters taskInput, String serviceURL, UserCredentials credentials) {
		this(taskInput, serviceURL, credentials, null);
	}

	public GetGPServiceInfoTask(GPBasicTaskParameters taskInput, String serviceURL, UserCredentials credentials,
			TaskListener<GPServiceInfo> listener) {
		super(taskInput, serviceURL, credentials, listener);

		// A null input is rejected outright. An input that fails validate() leaves the action
		// input set to null.
		if (taskInput == null)
			throw new EsriServiceException("The get GP service info task requires input parameters");
		if (!taskInput.validate())
			setActionInput(null);
	}

	@Override
	public GPServiceInfo execute() throws Exception {
		// The request is built from the service URL and stored credentials alone, so the task
		// input's fields do not shape it.
		return GPServiceInfo.fromUrl(this.serviceURL, this.credentials);
	}

}
