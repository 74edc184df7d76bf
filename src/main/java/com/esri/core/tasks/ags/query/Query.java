/*
 * Exposes a query's settings as a facade over one QueryParams instance that the constructor
 * creates: every getter and setter forwards straight to it, so the Query keeps no state of its
 * own. QueryTask.execute reads that instance through the package-private getParams and hands it to
 * QueryExecutor, so settings made here reach the request only through this shared object. Object
 * IDs are stored as longs, and the deprecated int overloads convert on the way in and out.
 * Equality and hashing depend on the wrapped parameters alone.
 */
package com.esri.core.tasks.ags.query;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ags.query.QueryParams;
import com.esri.core.map.TimeExtent;
import com.esri.core.tasks.SpatialRelationship;

import java.util.Map;

public class Query {
	QueryParams _params;

	/**
	 * Package-private so QueryTask in the same package can pass the live parameters, not a copy,
	 * to the executor.
	 */
	QueryParams getParams() {
		return _params;
	}

	public Query() {
		super();
		_params = new QueryParams();
	}

	public String getWhere() {
		return _params.getWhere();
	}

	public void setWhere(String where) {
		_params.setWhere(where);
	}

	public String getText() {
		return _params.getText();
	}

	public void setText(String text) {
		_params.setText(text);
	}

	public Geometry getGeometry() {
		return _params.getGeometry();
	}

	public void setGeometry(Geometry geometry) {
		_params.setGeometry(geometry);
	}

	public SpatialRelationship getSpatialRelationship() {
		return _params.getSpatialRelationship();
	}

	public void setSpatialRelationship(SpatialRelationship spatialRelationship) {
		_params.setSpatialRelationship(spatialRelationship);
	}

	public SpatialReference getOutSpatialReference() {
		return _params.getOutSpatialReference();
	}

	public void setOutSpatialReference(SpatialReference outSR) {
		_params.setOutSpatialReference(outSR);
	}

	public SpatialReference getInSpatialReference() {
		return _params.getInSpatialReference();
	}

	public void setInSpatialReference(SpatialReference inSR) {
		_params.setInSpatialReference(inSR);
	}

	public void setReturnGeometry(boolean returnGeometry) {
		_params.setReturnGeometry(returnGeometry);
	}

	public boolean isReturnGeometry() {
		return _params.isReturnGeometry();
	}

	public void setOutFields(String[] outFields) {
		_params.setOutFields(outFields);
	}

	public String[] getOutFields() {
		return _params.getOutFields();
	}

	/**
	 * Widens each int to long exactly; a null or empty array is stored as an empty long array
	 * rather than null, unlike the long overload below, which forwards its argument as given.
	 */
	@Deprecated
	public void setObjectIds(int[] objectIds) {
		_params.setObjectIds(convertToLongArray(objectIds));
	}
	public void setObjectIds(long[] objectIds){
		_params.setObjectIds(objectIds);
	}

	/**
	 * Each stored long is narrowed with an int cast that keeps only the low 32 bits, so an ID
	 * above Integer.MAX_VALUE comes back altered, for example 4294967297 becomes 1;
	 * getObjectIdsInLong returns the stored values unchanged.
	 */
	@Deprecated
	public int[] getObjectIds() {
		return convertTointArray(_params.getObjectIds());
	}
	
	public long[] getObjectIdsInLong(){
		return _params.getObjectIds();
	}
	
	/**
	 * Returns an empty array, never null, when the stored IDs are null or empty, so callers of the
	 * deprecated getter can iterate without a null check.
	 */
	private int[] convertTointArray(long[] oids) {
		int[] ret = null;
		if(oids != null && oids.length >0){
			ret = new int[oids.length];
			for (int i = 0; i < oids.length; i++) {
				ret[i] = (int) oids[i];
			}
		}else{
			ret = new int[0];
		}
		return ret;
	}

	private long[] convertToLongArray(int[] oids) {
		long[] ret = null;
		if(oids != null && oids.length>0){
			ret = new long[oids.length];
			for (int i = 0; i < oids.length; i++) {
				ret[i] = oids[i];
			}
		}else{
			ret = new long[0];
		}
		return ret;
	}
	public void setReturnIdsOnly(boolean returnIdsOnly) {
		_params.setReturnIdsOnly(returnIdsOnly);
	}

	public boolean isReturnIdsOnly() {
		return _params.isReturnIdsOnly();
	}

	public void setMaxAllowableOffset(double maxAllowableOffset) {
		_params.setMaxAllowableOffset(maxAllowableOffset);
	}

	public double getMaxAllowableOffset() {
		return _params.getMaxAllowableOffset();
	}

	public void setMaxFeatures(int maxFeatures) {
		_params.setMaxFeatures(maxFeatures);
	}

	public Map<String, OrderByFields> getOrderByFields() {
		return _params.getOrderByFields();
	}

	public void setOrderByFields(Map<String, OrderByFields> orderByFields) {
		_params.setOrderByFields(orderByFields);
	}

	public String[] getGroupByFieldsForStatistics() {
		return _params.getGroupByFieldsForStatistics();
	}

	public void setGroupByFieldsForStatistics(String[] groupByFieldsForStatistics) {
		_params.setGroupByFieldsForStatistics(groupByFieldsForStatistics);
	}

	public OutStatistics[] getOutStatistics() {
		return _params.getOutStatistics();
	}

	public void setOutStatistics(OutStatistics[] outStatistics) {
		_params.setOutStatistics(outStatistics);
	}

	public int getMaxFeatures() {
		return _params.getMaxFeatures();
	}

  /**
   * Returns the same QueryParams object that getParams does, so changes made through it also
   * change this query.
   */
  public Object toInternalFormat() {
    return _params;
  }

  /**
 * Gets the time extent.
 * 
 * @return the time extent
 */
public TimeExtent getTimeExtent() {
    return _params.getTimeExtent();
  }

  /**
 * Sets the time extent.
 * 
 * @param timeExtent the new time extent
 */
public void setTimeExtent(TimeExtent timeExtent){
    _params.setTimeExtent(timeExtent);
  }

/**
 * Kept consistent with equals: only _params feeds the result, so two queries with equal parameters
 * get the same hash.
 */
@Override
public int hashCode() {
	final int prime = 31;
	int result = 1;
	result = prime * result + ((_params == null) ? 0 : _params.hashCode());
	return result;
}

@Override
public boolean equals(Object obj) {
	if (this == obj)
		return true;
	if (obj == null)
		return false;
	if (getClass() != obj.getClass())
		return false;
	Query other = (Query) obj;
	if (_params == null) {
		if (other._params != null)
			return false;
	} else if (!_params.equals(other._params))
		return false;
	return true;
}
	
}
