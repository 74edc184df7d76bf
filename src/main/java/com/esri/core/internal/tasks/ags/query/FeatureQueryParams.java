package com.esri.core.internal.tasks.ags.query;

import com.esri.core.tasks.query.QueryParameters;

/**
 * Query parameters for feature service tables; the same request as QueryParams.
 */
public class FeatureQueryParams extends QueryParams {
	private static final long serialVersionUID = 1L;

	public FeatureQueryParams() {
	}

	/**
	 * Copies what the public parameters expose; their sort order has no getter and is not copied.
	 */
	public static FeatureQueryParams fromParameters(QueryParameters query) {
		// Each value is taken through the public getters. The time extent and dynamic layer flag
		// are not set here, so they keep QueryParams' defaults.
		FeatureQueryParams params = new FeatureQueryParams();
		params.setWhere(query.getWhere());
		params.setText(query.getText());
		params.setGeometry(query.getGeometry());
		params.setSpatialRelationship(query.getSpatialRelationship());
		params.setInSpatialReference(query.getInSpatialReference());
		params.setOutSpatialReference(query.getOutSpatialReference());
		params.setReturnGeometry(query.isReturnGeometry());
		params.setOutFields(query.getOutFields());
		params.setObjectIds(query.getObjectIds());
		params.setReturnIdsOnly(query.isReturnIdsOnly());
		params.setMaxAllowableOffset(query.getMaxAllowableOffset());
		params.setMaxFeatures(query.getMaxFeatures());
		// Which setOutStatistics overload runs depends on the declared type that getOutStatistics
		// returns.
		params.setOutStatistics(query.getOutStatistics());
		params.setGroupByFieldsForStatistics(query.getGroupByFieldsForStatistics());
		params.setReturnZ(query.isReturnZ());
		params.setReturnM(query.isReturnM());
		params.setGeodatabaseVersion(query.getGeodatabaseVersion());
		return params;
	}
}
