/*
 * Fetches a GPTaskInfo describing one geoprocessing task from the service URL, after the
 * constructor has checked the task input.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

class GetGPTaskInfoTask extends ServiceTask<GPTaskInfo> {

	private static final long serialVersionUID = 1L;

	public GetGPTaskInfoTask(GPBasicTaskParameters taskInput, String serviceURL, UserCredentials credentials) {
		this(taskInput, serviceURL, credentials, null);
	}

	public GetGPTaskInfoTask(GPBasicTaskParameters taskInput, String serviceURL, UserCredentials credentials,
			TaskListener<GPTaskInfo> listener) {
		super(taskInput, serviceURL, credentials, listener);

		if (taskInput == null)
			throw new EsriServiceException("The get GP task info task requires input parameters");
		// Only an input that passes validate() is set as the action input; a null input has
		// already thrown.
		if (taskInput.validate())
			setActionInput(taskInput);
	}

	@Override
	public GPTaskInfo execute() throws Exception {
		// The task input is not read here. The result comes from parsing the JSON fetched at the
		// service URL with the stored credentials.
		return GPTaskInfo.fromUrl(this.serviceURL, this.credentials);
	}

}
