/*
 * Parses one locator suggestion object into its text and magic key. Every other field is skipped
 * along with its children, and a missing field leaves its value null.
 */
package com.esri.core.tasks.geocode;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * One suggestion of a locator: the suggested text and the magic key that finds it.
 */
public class LocatorSuggestionResult {

	private String text;

	private String magicKey;

	public String getText() {
		return text;
	}

	public String getMagicKey() {
		return magicKey;
	}

	public static LocatorSuggestionResult fromJson(JsonParser parser) throws Exception {
		// Input that is not at the start of an object fails at once with an exception rather than
		// giving an empty suggestion.
		if (!EsriJsonUtils.atStartObject(parser))
			throw new EsriServiceException("This response cannot be parsed.");
		LocatorSuggestionResult result = new LocatorSuggestionResult();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("text".equals(name))
				result.text = parser.getText();
			else if ("magicKey".equals(name))
				result.magicKey = parser.getText();
			else
				parser.skipChildren();
		}
		return result;
	}
}
