/*
 * Copies every option of a public RelatedQueryParameters through the inherited setters, so the
 * request sends exactly what the public object holds; getDefintionExpression is that class's own
 * getter spelling.
 */
package com.esri.core.internal.tasks.ags.query;

import com.esri.core.tasks.query.RelatedQueryParameters;

/**
 * Related records request parameters built from the public relationship query parameters.
 */
public class RelatedRecordsParams extends RelatedQueryParams {
	private static final long serialVersionUID = 1L;

	public static RelatedRecordsParams fromParameters(RelatedQueryParameters query) {
		RelatedRecordsParams params = new RelatedRecordsParams();
		// The arrays are passed on as given, not copied, so later changes to the source arrays
		// show in the request.
		params.setObjectIds(query.getObjectIds());
		params.setRelationshipId(query.getRelationshipId());
		params.setOutFields(query.getOutFields());
		params.setReturnGeometry(query.isReturnGeometry());
		params.setDefinitionExpression(query.getDefintionExpression());
		params.setMaxAllowableOffset(query.getMaxAllowableOffset());
		params.setOutSpatialReference(query.getOutSpatialReference());
		params.setReturnZ(query.isReturnZ());
		params.setReturnM(query.isReturnM());
		params.setGeodatabaseVersion(query.getGeodatabaseVersion());
		return params;
	}
}
