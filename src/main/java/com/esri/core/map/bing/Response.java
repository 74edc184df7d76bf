package com.esri.core.map.bing;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * An imagery metadata response: the brand logo and the resources of every resource set, each read
 * into a new instance of the result class.
 */
public class Response<T extends Result> {

	private final Class<T> resultClass;
	/**
	 * Each call to fromJson appends, so parsing twice into one response holds both sets of
	 * results.
	 */
	private List<T> results = new ArrayList<T>();
	private URL brandLogoUri;

	public Response(Class<T> resultClass) {
		this.resultClass = resultClass;
	}

	/**
	 * The resources of all resource sets, in response order.
	 */
	public List<T> getResults() {
		return results;
	}

	/**
	 * Null when the response names no logo.
	 */
	public URL getBrandLogoUri() {
		return brandLogoUri;
	}

	public void fromJson(JsonParser parser) throws Exception {
		if (!EsriJsonUtils.atStartObject(parser)) {
			throw new EsriServiceException("This response cannot be parsed.");
		}
		// Leaves the parser on the response's closing brace; unknown keys are skipped whole,
		// nested values included.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String key = parser.getCurrentName();
			parser.nextToken();
			if ("brandLogoUri".equals(key)) {
				// A logo value that is not a valid URL throws and ends the whole parse.
				brandLogoUri = new URL(parser.getText());
			} else if ("resourceSets".equals(key) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					readResourceSet(parser);
				}
			} else {
				parser.skipChildren();
			}
		}
	}

	private void readResourceSet(JsonParser parser) throws Exception {
		if (parser.getCurrentToken() != JsonToken.START_OBJECT) {
			parser.skipChildren();
			return;
		}
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String key = parser.getCurrentName();
			parser.nextToken();
			if ("resources".equals(key) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
				// Numbering restarts in each resource set: sets of 2 and 3 resources give ids 0,
				// 1, 0, 1, 2.
				int resourceId = 0;
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					// The result class needs a public no-argument constructor, or newInstance
					// throws.
					T result = resultClass.newInstance();
					result.fromJson(parser, resourceId++);
					results.add(result);
				}
			} else {
				parser.skipChildren();
			}
		}
	}
}
