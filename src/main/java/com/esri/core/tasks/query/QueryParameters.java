package com.esri.core.tasks.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.query.QueryParams;
import com.esri.core.tasks.SpatialRelationship;

import java.util.Map;

/**
 * Holds the parameters for a query operation.This is done through the QueryTask .
 * Use QueryParameters to specify the search criterion of the query operation.
 * Criterion can be in the form of a where clause, text, object ids or geometry filter.
 */
public class QueryParameters {

	/**
	 * Every property is held only in this object. This class keeps no state of its own, so toJSON
	 * and QueryTask see every setter call.
	 */
	private QueryParams _params;

	/**
	 * Construct a new QueryParameters.
	 */
	public QueryParameters() {
		// Each instance gets its own QueryParams, so two QueryParameters never share settings.
		_params = new QueryParams();
	}

	/**
	 * Get the internal params of this QueryParameters.
	 * 
	 * @return QueryParams This QueryParameters' internal params.
	 */
	QueryParams getParams() {
		// Package-private so QueryTask can pass the live internal object to the query operation.
		// Changes made through the setters afterwards are visible to it.
		return _params;
	}

	/**
	 * Returns the where clause of this QueryParameters.
	 * 
	 * @return String The Where clause of this QueryParameters.
	 */
	public String getWhere() {
		return _params.getWhere();
	}

	/**
	 * Sets the where clause of this QueryParameters.
	 * 
	 * @param 
	 *            where The where clause to be set.
	 * @remarks The Where clause is a SQL expression to be applied to the query.
	 */
	public void setWhere(String where) {
		// Passed through unchanged; the SQL is neither checked nor escaped here.
		_params.setWhere(where);
	}

	/**
	 * True to return feature geometry, false otherwise.
	 * 
	 * @param returnGeometry
	 *            True to return feature geometry, false otherwise.
	 */
	public void setReturnGeometry(boolean returnGeometry) {
		_params.setReturnGeometry(returnGeometry);
	}

	/**
	 * Indicates whether the resulting features are returned with geometry.
	 * 
	 * @return True to return feature geometry, false otherwise.
	 */
	public boolean isReturnGeometry() {
		return _params.isReturnGeometry();
	}

	/**
	 * Specifies the names of the fields to include in the output features.
	 * 
	 * @param outFields
	 *            The output fields to be set.
	 * @see #getOutFields()
	 */
	public void setOutFields(String[] outFields) {
		// The array is handed to the internal params as given.
		_params.setOutFields(outFields);
	}

	/**
	 * Gets the names of fields included in the output.
	 * 
	 * @return String[] The fields part of the output.
	 * @see #setOutFields(String[])
	 */
	public String[] getOutFields() {
		return _params.getOutFields();
	}

	/**
	 * Sets the object IDs to be used as a filter for the query.
	 * 
	 * @param objectIds
	 *            The objectIds to be set for the filter.
	 * @see #getObjectIds()
	 */
	public void setObjectIds(long[] objectIds) {
		// One of several filter forms (where, text, object ids, geometry); each is stored
		// separately and none clears another.
		_params.setObjectIds(objectIds);
	}

	/**
	 * Gets the object IDs to be used as a filter for the query.
	 * 
	 * @return long[] the list of the objects IDs of the filter or null.
	 * @see #setObjectIds(long[]) 
	 */
	public long[] getObjectIds() {
		return _params.getObjectIds();
	}

	/**
	 * Indicates whether to return only IDs or otherwise return all the
	 * attributes as well.
	 * 
	 * @param returnIdsOnly
	 *            Whether to return only IDs or all the attributes too.
	 */
	public void setReturnIdsOnly(boolean returnIdsOnly) {
		_params.setReturnIdsOnly(returnIdsOnly);
	}

	/**
	 * Reports the value last given to setReturnIdsOnly.
	 */
	public boolean isReturnIdsOnly() {
		return _params.isReturnIdsOnly();
	}

	/**
	 * Returns the max features, that can be returned when querying.
	 * 
	 * @return int the maximum number of the features that can be returned.
	 * @see #setMaxFeatures(int)
	 */
	public int getMaxFeatures() {
		return _params.getMaxFeatures();
	}

	/**
	 * Sets the maximum number of features to be returned with this query.
	 * 
	 * @param maxFeatures
	 *            The maximum number of features to return.
	 * @see #getMaxFeatures()
	 */
	public void setMaxFeatures(int maxFeatures) {
		_params.setMaxFeatures(maxFeatures);
	}

	/**
	 * Specifies the fields/orders to include in the result.
	 * 
	 * @param orderByFields
	 *            A map of all the fields and the order each one is sorted by.
	 */
	public void setOrderByFields(Map<String, Order> orderByFields) {
		// Map entries pair a field name with its sort Order. No getter is offered here, so the
		// value can only be read back through toJSON.
		_params.setOrderByFields(orderByFields);
	}

	/**
	 * Gets the text to be used as a filter for the query.
	 * 
	 * @return 
	 *  The text to be used as a filter for the query.
	 * @see #setText(String)
	 */
	public String getText() {
		return _params.getText();
	}

	/**
	 * Sets the text to be applied as a filter for the query. 
	 * The text can be any value or combination of values to match. 
	 * <br>Ex: The value “100” or
	 * "a value for an attribute field name" or “100 1st Street”.
	 * 
	 * @param text
	 *            The text to be used as a filter for the query.
	 * @see #getText()
	 */
	public void setText(String text) {
		// Stored as given and serialized with the other filters.
		_params.setText(text);
	}

	/**
     * Gets a Geometry to apply as a secondary filter based on the
     * spatialRelationship property.
     * 
     * @return Geometry The geometry to use as a secondary filter based on the
     *         spatialRelationship property.
     * @see #setGeometry(Geometry)
     */
	public Geometry getGeometry() {
		return _params.getGeometry();
	}

	/**
	 * Sets a geometry to apply as a secondary filter based on the
	 * spatial relationship.
	 * @param geometry - The geometry to use as a secondary filter based on the spatial relationship.
	 * @see #getGeometry()
	 */
	public void setGeometry(Geometry geometry) {
		// Only meaningful together with the spatial relationship, which decides how features are
		// tested against this geometry.
		_params.setGeometry(geometry);
	}

	/**
	 * Gets the spatial relationship to apply as a secondary filter based on the
	 * spatial relationship.
	 * 
	 * @return SpatialRelationship The spatial relationship to apply as a secondary
	 *         filter based on the spatial relationship.
	 * @see #setSpatialRelationship(SpatialRelationship)
	 */
	public SpatialRelationship getSpatialRelationship() {
		return _params.getSpatialRelationship();
	}

	/**
	 * Sets the spatial relationship to apply as a secondary filter based on the spatial relationship.
	 * 
	 * @param spatialRelationship The spatial relationship to use based on a geometry.
	 * @see #getSpatialRelationship()
	 */
	public void setSpatialRelationship(SpatialRelationship spatialRelationship) {
		// Pairs with setGeometry; the two settings are stored independently.
		_params.setSpatialRelationship(spatialRelationship);
	}

	/**
	 * Returns the spatial reference of the returned geometry.
	 * 
	 * @return SpatialReference The spatial reference of the returned geometry.
	 * @see #setOutSpatialReference(SpatialReference) 
	 */
	public SpatialReference getOutSpatialReference() {
		return _params.getOutSpatialReference();
	}

	/**
	 * Sets the spatial reference of the returned geometry.
	 * 
	 * @param outSR The spatial reference of the returned geometry.
	 * @see #getOutSpatialReference()
	 */
	public void setOutSpatialReference(SpatialReference outSR) {
		// The output reference controls the returned geometry. The input reference describes the
		// geometry set with setGeometry.
		_params.setOutSpatialReference(outSR);
	}

	/**
	 * Returns the spatial reference of the input geometry.
	 * 
	 * @return SpatialReference The spatial reference of the input geometry.
	 * @see #setInSpatialReference(SpatialReference)
	 */
	public SpatialReference getInSpatialReference() {
		return _params.getInSpatialReference();
	}

	/**
	 * Sets the spatial reference of the input geometry.
	 * 
	 * @param inSR The spatial reference of the input geometry.
	 * @see #getInSpatialReference()
	 */
	public void setInSpatialReference(SpatialReference inSR) {
		// Describes the filter geometry, not the results.
		_params.setInSpatialReference(inSR);
	}

	/**
	 * Sets the allowable offset of the geometry simplification. The value is in
	 * units of the input geometry.
	 * 
	 *@param maxAllowableOffset The allowable offset of the geometry simplification in units of the input geometry.

	 *@see #getMaxAllowableOffset()
	 */
	public void setMaxAllowableOffset(double maxAllowableOffset) {
		// Measured in units of the input geometry, so the same number means different distances in
		// different spatial references.
		_params.setMaxAllowableOffset(maxAllowableOffset);
	}

	/**
     * Gets the maximumAllowableOffset of the geometry simplification.
     * 
     * @return The maximumAllowableOffset of the geometry simplification.
     * @see #setMaxAllowableOffset(double)
     */
	public double getMaxAllowableOffset() {
		return _params.getMaxAllowableOffset();
	}

	/**
	 * Setter for the out statistics of the query.
	 * 
	 * @param outStatistics The new out statistics.
	 * @see #getOutStatistics()
	 */
	public void setOutStatistics(OutStatistics[] outStatistics) {
		// Each entry is serialized by OutStatistics.toJson, which yields null for an entry with no
		// type and blank field names.
		_params.setOutStatistics(outStatistics);
	}

	/**
	 * Getter for the out statistics of the query.
	 * 
	 * @return The out statistic. This is an array of OutStatistics.
	 */
	public OutStatistics[] getOutStatistics() {
		return _params.getOutStatistics();
	}

	/**
	 * Sets the fields that will do the grouping of the out statistics.
	 * 
	 * @param fieldNames The new fields to group by statistics.
	 * @see #getGroupByFieldsForStatistics()
	 */
	public void setGroupByFieldsForStatistics(String[] fieldNames) {
		// Names the fields the statistics are grouped by; used together with setOutStatistics.
		_params.setGroupByFieldsForStatistics(fieldNames);
	}

	/**
	 * Gets the fields that are doing the grouping of the out statistics.
	 * 
	 * @return The fields that are grouping out statistics.
	 * @see #setGroupByFieldsForStatistics(String[])
	 */
	public String[] getGroupByFieldsForStatistics() {
		return _params.getGroupByFieldsForStatistics();
	}

	/**
	 * Returns true if Z values will be returned.
	 * 
	 * @return True if Z values will be returned. False if they won't.
	 * @see #setReturnZ(boolean)
	 */
	public boolean isReturnZ() {
		return _params.isReturnZ();
	}

	/**
	 * Sets whether the result features should include Z values if the original
	 * features are 3D.
	 * 
	 * @param returnZ True to return Z, false otherwise.
	 * @see #isReturnZ()
	 */
	public void setReturnZ(boolean returnZ) {
		// Only affects results when the source features carry Z values.
		_params.setReturnZ(returnZ);
	}

	/**
	 * Checks whether the result features should include M values.
	 * 
	 * @return True if M values will be returned. False if they won't.
	 * @see #setReturnM(boolean)
	 */
	public boolean isReturnM() {
		return _params.isReturnM();
	}

	/**
	 * Sets whether the result features should include M values.
	 * 
	 * @param returnM True to return M, false otherwise.
	 * @see #isReturnM()
	 */
	public void setReturnM(boolean returnM) {
		_params.setReturnM(returnM);
	}

	/**
	 * Gets the GeoDatabase Version of the data.
	 * 
	 * @return String The GeoDatabase Version of the data.
	 * @see #setGeodatabaseVersion(String)
	 */
	public String getGeodatabaseVersion() {
		// Passed through as given; no default is set here.
		return _params.getGeodatabaseVersion();
	}

	/**
     * Sets the GeodatabaseVersion of the QueryParameters.
     * 
     * @param geodatabaseVersion The GeodatabaseVersion of the QueryParameters.
     * @see #getGeodatabaseVersion()
     */
	public void setGeodatabaseVersion(String geodatabaseVersion) {
		_params.setGeodatabaseVersion(geodatabaseVersion);
	}

	/**
	 * @return String Returns the JSON representation of this QueryParameters.
	 */
	public String toJSON() {
		// Named toJSON here, while the internal params and OutStatistics use toJson.
		return _params.toJson();
	}

}
