/*
 * Parses the answer of a synchronous execute into output parameters and messages: each "results"
 * element becomes a GPParameter subclass through createFromJson, and the "messages" array goes
 * through GPMessage.listFromJson.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The answer of a synchronous execute: the output parameters and the messages.
 */
public class GPResultResource {

	private List<GPParameter> outputParameters = new ArrayList<GPParameter>();

	private List<GPMessage> messages = new ArrayList<GPMessage>();

	public List<GPParameter> getOutputParameters() {
		return outputParameters;
	}

	public List<GPMessage> getMessages() {
		return messages;
	}

	static GPResultResource fromJson(JsonParser parser) throws Exception {
		if (!EsriJsonUtils.atStartObject(parser))
			throw new EsriServiceException("Unable to parse the Response for this GPResultResource.");
		GPResultResource result = new GPResultResource();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			// A "results" value that is not an array falls through to the last branch and is
			// skipped, which leaves the list empty.
			if ("results".equals(name) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
				// createFromJson reads each element up to its closing brace, so the next nextToken
				// lands on the following element or on the array's end.
				while (parser.nextToken() != JsonToken.END_ARRAY)
					result.outputParameters.add(GPParameter.createFromJson(parser));
			} else if ("messages".equals(name)) {
				result.messages = GPMessage.listFromJson(parser);
			} else {
				parser.skipChildren();
			}
		}
		return result;
	}
}
