/*
 * Reads a geoprocessing service's description. fromUrl fetches the JSON at the given URL with the
 * credentials, and fromJson keeps the description, the task names and the execution type while
 * skipping every other field. The task list starts empty, so a missing field gives an empty list
 * rather than null.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.io.handler.RequestContext;
import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A geoprocessing service's description: its tasks and how they execute.
 */
public class GPServiceInfo {

	private String serviceDescription;

	private List<String> tasks = new ArrayList<String>();

	private GPTaskInfo.ExecutionType executionType;

	public String getServiceDescription() {
		return serviceDescription;
	}

	public List<String> getTasks() {
		return tasks;
	}

	public GPTaskInfo.ExecutionType getExecutionType() {
		return executionType;
	}

	public static GPServiceInfo fromUrl(String url, UserCredentials credentials) throws Exception {
		// The request context is built from the same URL as the request, and no query parameters
		// are sent.
		return fromJson(RestRequestHandler.fetchJsonAuth(url, null, RequestContext.create(url, credentials)));
	}

	static GPServiceInfo fromJson(JsonParser parser) throws Exception {
		if (!EsriJsonUtils.atStartObject(parser))
			throw new EsriServiceException("Unable to parse the Response for this GPServiceInfo.");
		GPServiceInfo info = new GPServiceInfo();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("serviceDescription".equals(name)) {
				info.serviceDescription = parser.getText();
			} else if ("executionType".equals(name)) {
				info.executionType = GPTaskInfo.ExecutionType.fromString(parser.getText());
			} else if ("tasks".equals(name) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
				while (parser.nextToken() != JsonToken.END_ARRAY)
					info.tasks.add(parser.getText());
			} else {
				parser.skipChildren();
			}
		}
		return info;
	}
}
