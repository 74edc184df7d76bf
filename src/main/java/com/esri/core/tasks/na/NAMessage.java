/*
 * Holds a solve message's numeric type and text, read field by field from a streaming JSON parser.
 */
package com.esri.core.tasks.na;

import com.esri.core.internal.util.EsriJsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A message of a solve: its type code and text.
 */
public class NAMessage {
	private int type;
	private String description;

	NAMessage(int type, String description) {
		this.type = type;
		this.description = description;
	}

	public int getType() {
		return type;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Reads {"type":n,"description":"..."}; null unless the parser is at an object start.
	 */
	static NAMessage fromJson(JsonParser jp) throws Exception {
		if (!EsriJsonUtils.atStartObject(jp)) {
			return null;
		}
		// Fields absent from the JSON keep type 0 and a null description.
		NAMessage message = new NAMessage(0, null);
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			// Moves from the field name to its value. An unknown value is skipped whole, even if
			// it is an object or array, so the loop stays at this object's level and ends at its
			// own END_OBJECT.
			jp.nextToken();
			if ("type".equals(name)) {
				message.type = jp.getIntValue();
			} else if ("description".equals(name)) {
				message.description = jp.getText();
			} else {
				jp.skipChildren();
			}
		}
		return message;
	}

	@Override
	public String toString() {
		return "NAMessage [type=" + type + ", description=" + description + "]";
	}
}
