package com.esri.core.internal.tasks.ags.query;

/**
 * The related records request of tasks.ags.query.RelationshipQuery.
 */
public class RelationshipQueryParams extends RelatedQueryParams {
	private static final long serialVersionUID = 1L;

	/**
	 * Spelled as RelationshipQuery reads it; the same value as getDefinitionExpression.
	 */
	public String getDefintionExpression() {
		// Returns the same value as getDefinitionExpression under the spelling RelationshipQuery
		// calls.
		return getDefinitionExpression();
	}
}
