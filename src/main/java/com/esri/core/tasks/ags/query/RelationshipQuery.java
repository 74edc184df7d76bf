/*
 * Collects the options for a relationship query in one final RelationshipQueryParams object and
 * forwards every setter and getter to it; QueryTask.executeRelationshipQuery takes that object
 * through getParams and passes it to RelationshipQueryExecutor.
 */
package com.esri.core.tasks.ags.query;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.query.RelationshipQueryParams;

public class RelationshipQuery {
	private final RelationshipQueryParams _params;

	public RelationshipQuery() {
		super();
		_params = new RelationshipQueryParams();
	}

	/**
	 * Package-private accessor handing the live parameter object, not a copy, to QueryTask in the
	 * same package.
	 */
	RelationshipQueryParams getParams() {
        return _params;
    }
	
	/**
	 * Set the object IDs of the objects for which related records will be returned.
	 * 
	 * @param objectIds
	 *            Required. It should include at least one objectId.
	 */
	@Deprecated
	public void setObjectIds(int[] objectIds){

	  // A null or empty array is ignored, so any IDs set earlier remain; the long overload instead
	  // forwards null or empty arrays as given. Each int widens to long exactly, so {5, 9} is
	  // stored as {5L, 9L}.
	  if (objectIds != null && objectIds.length> 0) {
	    long[] ids = new long[objectIds.length];
      for (int i = 0; i < ids.length; i++) {
        ids[i] = objectIds[i];
      }
      _params.setObjectIds(ids);  
    }
	}

	/**
	 * Returns whatever the parameter object holds, including IDs set through the deprecated int
	 * overload.
	 */
	public long[] getObjectIds() {
		return _params.getObjectIds();
	}
	
	public void setObjectIds(long[] objectIds) {
		_params.setObjectIds(objectIds);
	}
	
	/**
	 * Set the ID of the relationship to be queried.
	 * 
	 * @param relationshipId
	 *            Required.
	 */
	public void setRelationshipId(int relationshipId){
		_params.setRelationshipId(relationshipId);
	}

	public int getRelationshipId(){
		return _params.getRelationshipId();
	}
	
	public void setOutFields(String[] outFields){
		_params.setOutFields(outFields);
	}

	public String[] getOutFields(){
		return _params.getOutFields();
	}
	
	public void setMaxAllowableOffset(double maxAllowableOffset){
		_params.setMaxAllowableOffset(maxAllowableOffset);
	}

	public double getMaxAllowableOffset(){
		return _params.getMaxAllowableOffset();
	}
	
	public SpatialReference getOutSpatialReference() {
		return _params.getOutSpatialReference();
	}

	public void setOutSpatialReference(SpatialReference outSR) {
		_params.setOutSpatialReference(outSR);
	}
	public void setReturnGeometry(boolean returnGeometry) {
		_params.setReturnGeometry(returnGeometry);
	}

	public boolean isReturnGeometry() {
		return _params.isReturnGeometry();
	}

	public void setDefinitionExpression(String defintionExpression){
		_params.setDefinitionExpression(defintionExpression);
	}

	public String getDefintionExpression(){
		return _params.getDefintionExpression();
	}

}
