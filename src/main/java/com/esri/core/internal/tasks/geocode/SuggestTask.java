/*
 * Sends the text parameters to the locator's "/suggest" operation and collects the "suggestions"
 * array of the JSON answer, one LocatorSuggestionResult per element. Every other top-level field
 * is skipped. An answer that is not a JSON object raises EsriServiceException. An object without
 * the array gives an empty list.
 */
package com.esri.core.internal.tasks.geocode;

import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.geocode.LocatorSuggestionResult;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Asks the locator's suggest operation for place names that complete the text.
 */
public class SuggestTask extends ServiceTask<List<LocatorSuggestionResult>> {
	private static final long serialVersionUID = 1L;

	public SuggestTask(LocatorRequestParameters params, String url, UserCredentials credentials) {
		super(params, url, credentials);
	}

	@Override
	public List<LocatorSuggestionResult> execute() throws Exception {
		JsonParser jp = RestRequestHandler.fetchJsonAuth(serviceURL + "/suggest",
				actionInput.generateRequestParams(), getServiceCredentials());
		if (!EsriJsonUtils.atStartObject(jp))
			throw new EsriServiceException("This response cannot be parsed.");
		List<LocatorSuggestionResult> results = new ArrayList<LocatorSuggestionResult>();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			// Steps from the field name onto its value, so the array check below and skipChildren
			// see the value itself.
			jp.nextToken();
			// A "suggestions" field that is not an array is skipped like any other field, leaving
			// the list empty.
			if ("suggestions".equals(name) && jp.getCurrentToken() == JsonToken.START_ARRAY) {
				while (jp.nextToken() != JsonToken.END_ARRAY)
					results.add(LocatorSuggestionResult.fromJson(jp));
			} else {
				// Skips any nested content of the field, keeping the loop on the top-level object
				// until its END_OBJECT.
				jp.skipChildren();
			}
		}
		return results;
	}
}
