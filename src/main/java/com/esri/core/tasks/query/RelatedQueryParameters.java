package com.esri.core.tasks.query;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.query.RelatedQueryParams;

/**
 * Holds the parameters of a relationship query executed through the QueryTask .
 * Use the RelatedQueryParameters to specify the ids of the source object that will be the source of the relationship, the type of the relationship and the filter of the destination objects.
 */
public class RelatedQueryParameters {
	 /**
	  * Protected so subclasses can reach the internal parameters directly. All settings live here
	  * and nowhere else.
	  */
	 protected RelatedQueryParams _params;
	 
	 /**
	  * Construct a RelatedQueryParameters.
	  */
	 public RelatedQueryParameters(){
		 _params = new RelatedQueryParams();
	 }
	 
		
		/**
		 * Get the internal arcgis parameters for the relationship query.
		 * 
		 * @return RelatedQueryParams The internal parameters for a relationship query.
		 */
		RelatedQueryParams getParams() {
			// Package-private so QueryTask can pass the live object to the relationship operation.
			// Later setter calls are visible to it.
			return _params;
		}
		

	/**
	 * Defines the set of source objects ids used as the source of the relationship query . 
	 * @param  objectIds The set of source objects ids used as the source of the relationship query
	 * @see #getObjectIds()
	 */
	public void setObjectIds(long[] objectIds) {
		 // Each id here is a source object; the result map of a relationship query is keyed by
		 // these ids.
		 _params.setObjectIds(objectIds);
	}
	
	/**
	 * Returns the set of source objects ids used as the source of the relationship query . 
	 * @return The set of source objects ids used as the source of the relationship query
	 * @see #setObjectIds(long[]) 
	 */
	public long[] getObjectIds() {
		return _params.getObjectIds();
	}
	
	/**
	 * Defines the type of relationship used for the relationship query .
	 * @param id The id of the relationship.
	 */
	public void setRelationshipId(int id) {
		// Selects which relationship of the source layer is followed; stored as given without
		// checking.
		_params.setRelationshipId(id);
	}
	
	/** 
	 * Returns the type of relationship used for the query .
	 * @return The id of the type of relationship used for the query
	 */
	public int getRelationshipId() {
		return _params.getRelationshipId();
	}
	
	/**
	 * Sets the names of the fields to include in the result.
	 * @param outFields The fields to include in the result
	 */
	public void setOutFields(String[] outFields) {
		// Names fields of the related (destination) features, not of the source objects.
		_params.setOutFields(outFields);
	}
	
	/**
	 * Gets the names of the fields to include in the result.
	 * @return The fieldNames
	 */
	public String[] getOutFields() {
		return _params.getOutFields();
	}
	
	/**
	 * True if the resulting features return geometry.
	 * @param returnGeometry True the resulting features return geometry.
	 */
	public void setReturnGeometry(boolean returnGeometry) {
		_params.setReturnGeometry(returnGeometry);
	}
	
	/**
	 * Reports the value last given to setReturnGeometry.
	 */
	public boolean isReturnGeometry() {
		return _params.isReturnGeometry();
	}
	
	/**
	 * Set a Definition expression to define the set of destination objects to return.
	 * @param defintionExpression The definitionExpression to define the set of destination objects to return.
	 */
	public void setDefinitionExpression(String defintionExpression) {
		// Filters the destination objects only; the source objects are chosen by setObjectIds.
		_params.setDefinitionExpression(defintionExpression);
	}
	
	/**
	 * Returns the definition expression to restrict the set of destination objects returned.
	 * @return  the definition expression to restrict the set of destination objects returned
	 */
	public String getDefintionExpression() {
		return _params.getDefinitionExpression();
	}
	
	/**
	 * Sets the maximum allowable offset to apply to the geometry simplification.
	 * @param offset The maximum allowable offset to apply to the geometry simplification.
	 */
	public void setMaxAllowableOffset(double offset) {
		_params.setMaxAllowableOffset(offset);
	}
	
	/**
	 * Returns the value last given to setMaxAllowableOffset.
	 */
	public double getMaxAllowableOffset() {
		return _params.getMaxAllowableOffset();
	}
	 
	/**
	 * Returns the SpatialReference of the result.
	 * @return The SpatialReference of the result.
	 */
	public SpatialReference getOutSpatialReference() {
		return _params.getOutSpatialReference();
	}
	
	/**
	 * Sets the SpatialReference of the returned geometry.
	 * @param outSR The SpatialReference of the returned geometry.
	 * @see #getOutSpatialReference() getOutSpatialReference()
	 */
	public void setOutSpatialReference(SpatialReference outSR) {
		// Applies to the geometry of the related features that are returned.
		_params.setOutSpatialReference(outSR);
	}
	
	/**
	 * Return true if Z values are returned with the geometry of the related features.
	 * @return true if Z values are returned with the geometry of the related features.
	 */
	public boolean isReturnZ() {
		return _params.isReturnZ();
	}
	
	/**
	 * Sets if Z values are returned with the geometry of the related features.
	 * @param val Must be true if Z values are returned with the geometry of the related features.
	 * @see #isReturnZ() isReturnZ()
	 */
	public void setReturnZ(boolean val) {
		_params.setReturnZ(val);
	}
	
	/**
     * Indicates whether the resulting features have M values.
     * 
     * @return True if M values are returned, false otherwise.
     * @see #setReturnM(boolean) setReturnM(boolean)
     */
	public boolean isReturnM() {
		return _params.isReturnM();
	}
	
	/**
	 * Sets whether the resulting features have M values.
	 * @param val Must be true to return M values or false to not return M values.
	 * @see #isReturnM() isReturnM()
	 */
	public void setReturnM(boolean val) {
		_params.setReturnM(val);
	}
	
	/**
	 * Gets the geodatabase version to query.
	 * @return The geodatabase version to query.
	 * @see #setGeodatabaseVersion(String)
	 */
	public String getGeodatabaseVersion() {
		// Passed to the service as given; no default is set here.
		return _params.getGeodatabaseVersion();
	}
	
	/**
	 * Sets The geodatabase version to query.
	 * @param geodatabaseVersion The geodatabase version to query.
	 * @see #getGeodatabaseVersion()
	 */
	public void setGeodatabaseVersion(String geodatabaseVersion) {
		_params.setGeodatabaseVersion(geodatabaseVersion);
	}
	
	/**
     * Returns the JSON representation of this RelatedQueryParameters.
     */
	public String toJSON() {
		// Serializes exactly what the setters stored in the internal params.
		return _params.toJson();
	}

}
