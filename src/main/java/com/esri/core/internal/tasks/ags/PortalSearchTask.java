/*
 * Reads one page of a portal search reply. Each element of "results" is parsed by the subclass's
 * parseResult, and the "total" and "nextStart" values are kept. The result set pairs the query
 * that was sent with a copy of it set up for the next page.
 */
package com.esri.core.internal.tasks.ags;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.PortalQueryParams;
import com.esri.core.portal.PortalQueryResultSet;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A portal search: one page of "results" with the "total" count. The query of the next page
 * starts at "nextStart"; it is null when the portal reports no next page (-1).
 */
abstract class PortalSearchTask<T> extends PortalTask<PortalQueryResultSet<T>> {
	private static final long serialVersionUID = 1L;

	PortalSearchTask(PortalRequestParameters input, String url, UserCredentials credentials) {
		super(input, url, credentials);
	}

	abstract T parseResult(JsonParser parser) throws Exception;

	@Override
	PortalQueryResultSet<T> parse(JsonParser parser) throws Exception {
		List<T> results = new ArrayList<T>();
		int total = 0;
		// Stays -1 when the reply has no nextStart. Likewise, total stays 0 when the reply has no
		// total.
		int nextStart = -1;
		// A reply that is not a JSON object gives an empty page with a total of 0.
		if (EsriJsonUtils.atStartObject(parser)) {
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String name = parser.getCurrentName();
				parser.nextToken();
				if ("total".equals(name)) {
					total = parser.getIntValue();
				} else if ("nextStart".equals(name)) {
					nextStart = parser.getIntValue();
				} else if ("results".equals(name) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						results.add(parseResult(parser));
					}
				} else {
					parser.skipChildren();
				}
			}
		}
		// Without a query there is no next query either. Otherwise, withNextStart gets the page's
		// nextStart, so a reply with nextStart 11 gives a next query starting at 11.
		PortalQueryParams query = ((PortalRequestParameters) getActionInput()).getQueryParams();
		return new PortalQueryResultSet<T>(query, query == null ? null : query.withNextStart(nextStart),
				total, results);
	}
}
