/*
 * Contract for cursor results: fromJson fills an instance and says whether to keep it, and compare
 * orders instances.
 */
package com.esri.core.internal.catalog;

import org.codehaus.jackson.JsonParser;

public interface PageableResultType {

	public <T extends PageableResultType> int compare(T s);

	public boolean fromJson(JsonParser response, Filter filer, Catalog catalog)
			throws Exception;
}
