package com.esri.core.tasks.query;

/**
 * The sort order of one field in a query's result.
 */
public enum Order {
	/**
	 * toString gives the constant name, ASC or DESC.
	 */
	ASC, DESC;
}
