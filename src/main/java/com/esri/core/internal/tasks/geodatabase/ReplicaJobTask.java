/*
 * Shares the submission step of the replica jobs: each subclass only picks the operation path.
 * execute posts the input's request parameters to the service URL plus that path, reads the answer
 * as a JSON tree and returns the text of its "statusUrl". When that field is absent, it throws
 * EsriServiceException.
 */
package com.esri.core.internal.tasks.geodatabase;

import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskInput;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import org.codehaus.jackson.JsonNode;

/**
 * Posts its input to an asynchronous replica operation of the feature service; the answer is
 * the status URL of the job it started.
 */
abstract class ReplicaJobTask extends ServiceTask<String> {
	private static final long serialVersionUID = 1L;

	/**
	 * Path appended to serviceURL. It must begin with a slash, because the error message drops the
	 * first character.
	 */
	private final String operation;

	ReplicaJobTask(TaskInput params, String url, UserCredentials credentials, TaskListener<String> listener,
			String operation) {
		super(params, url, credentials, listener);
		this.operation = operation;
	}

	@Override
	public String execute() throws Exception {
		JsonNode answer = EsriJsonUtils.readTree(RestRequestHandler.postJson(serviceURL + operation,
				actionInput.generateRequestParams(), false, getServiceCredentials()));
		JsonNode statusUrl = answer.get("statusUrl");
		// No "statusUrl" means no job was started. substring(1) turns "/synchronizeReplica" into
		// "synchronizeReplica" for the message.
		if (statusUrl == null)
			throw new EsriServiceException("The service did not start the " + operation.substring(1) + " job.");
		return statusUrl.getTextValue();
	}
}
