package com.esri.core.tasks.ags.query;

/**
 * The sort order of one field in a query's result.
 */
public enum OrderByFields {
	/**
	 * name() gives exactly the SQL ORDER BY keywords ASC and DESC.
	 */
	ASC, DESC;
}
