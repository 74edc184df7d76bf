/*
 * Parses the message list of a geoprocessing answer into objects that carry the type and
 * description texts; GPJobResource and GPResultResource both call listFromJson when they reach a
 * "messages" field.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A message of a geoprocessing job: its type (esriJobMessageTypeInformative, ...Warning,
 * ...Error) and its text.
 */
public class GPMessage {

	private String type;

	private String description;

	public String getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Reads a "messages" array; the parser is on its start.
	 */
	static List<GPMessage> listFromJson(JsonParser parser) throws Exception {
		List<GPMessage> messages = new ArrayList<GPMessage>();
		// A value that is not an array, such as null or an object, is skipped and gives an empty
		// list instead of an error.
		if (parser.getCurrentToken() != JsonToken.START_ARRAY) {
			parser.skipChildren();
			return messages;
		}
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			// Every element must be an object; anything else ends the parse with an exception.
			if (!EsriJsonUtils.atStartObject(parser))
				throw new EsriServiceException("Unable to parse the Response for this GPMessage.");
			GPMessage message = new GPMessage();
			// Fields other than type and description are skipped, so either one stays null when
			// absent.
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String name = parser.getCurrentName();
				parser.nextToken();
				if ("type".equals(name))
					message.type = parser.getText();
				else if ("description".equals(name))
					message.description = parser.getText();
				else
					parser.skipChildren();
			}
			messages.add(message);
		}
		return messages;
	}
}
