/*
 * Exposes the settings shared by network analyses as getters and setters that read and write the
 * request parameters held in _params, keeping no state of their own. A subclass must assign
 * _params in its constructor before any accessor runs, or every call fails on null. Equality and
 * the hash go by the identity of that object, not by its contents.
 */
package com.esri.core.tasks.na;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.internal.tasks.network.RouteTaskParameters;

/**
 * The settings every network analysis shares: costs, restrictions, barriers and output. They are
 * kept in the request parameters held in _params, which each kind of analysis sets to its own.
 */
public abstract class NAParameters {

	/**
	 * The request parameters shared by all accessors. Subclasses assign their own kind here and
	 * cast it back to reach the settings this class does not expose.
	 */
	protected RouteTaskParameters _params;

	/**
	 * Leaves _params null; the subclass constructor has to set it.
	 */
	protected NAParameters() {
	}

	/**
	 * Each accessor hands straight through to _params, so a value set here is the value that goes
	 * out with the request.
	 */
	public String getImpedanceAttributeName() {
		return _params.getImpedanceAttributeName();
	}

	public void setImpedanceAttributeName(String impedanceAttributeName) {
		_params.setImpedanceAttributeName(impedanceAttributeName);
	}

	public String[] getAccumulateAttributeNames() {
		return _params.getAccumulateAttributeNames();
	}

	public void setAccumulateAttributeNames(String[] accumulateAttributeNames) {
		_params.setAccumulateAttributeNames(accumulateAttributeNames);
	}

	public String[] getRestrictionAttributeNames() {
		return _params.getRestrictionAttributeNames();
	}

	public void setRestrictionAttributeNames(String[] restrictionAttributeNames) {
		_params.setRestrictionAttributeNames(restrictionAttributeNames);
	}

	public AttributeParameterValue[] getAttributeParameterValues() {
		return _params.getAttributeParameterValues();
	}

	public void setAttributeParameterValues(AttributeParameterValue[] attributeParameterValues) {
		_params.setAttributeParameterValues(attributeParameterValues);
	}

	public SpatialReference getOutSpatialReference() {
		return _params.getOutSpatialReference();
	}

	public void setOutSpatialReference(SpatialReference outSpatialReference) {
		_params.setOutSpatialReference(outSpatialReference);
	}

	public Double getOutputGeometryPrecision() {
		return _params.getOutputGeometryPrecision();
	}

	public void setOutputGeometryPrecision(Double outputGeometryPrecision) {
		_params.setOutputGeometryPrecision(outputGeometryPrecision);
	}

	public Unit.EsriUnit getOutputGeometryPrecisionUnits() {
		return _params.getOutputGeometryPrecisionUnits();
	}

	public void setOutputGeometryPrecisionUnits(Unit.EsriUnit outputGeometryPrecisionUnits) {
		_params.setOutputGeometryPrecisionUnits(outputGeometryPrecisionUnits);
	}

	public NAFeatures getPointBarriers() {
		return _params.getPointBarriers();
	}

	public void setPointBarriers(NAFeatures pointBarriers) {
		_params.setPointBarriers(pointBarriers);
	}

	public NAFeatures getPolylineBarriers() {
		return _params.getPolylineBarriers();
	}

	public void setPolylineBarriers(NAFeatures polylineBarriers) {
		_params.setPolylineBarriers(polylineBarriers);
	}

	public NAFeatures getPolygonBarriers() {
		return _params.getPolygonBarriers();
	}

	public void setPolygonBarriers(NAFeatures polygonBarriers) {
		_params.setPolygonBarriers(polygonBarriers);
	}

	public boolean isReturnPointBarriers() {
		return _params.isReturnPointBarriers();
	}

	public void setReturnPointBarriers(boolean returnPointBarriers) {
		_params.setReturnPointBarriers(returnPointBarriers);
	}

	public boolean isReturnPolylineBarriers() {
		return _params.isReturnPolylineBarriers();
	}

	public void setReturnPolylineBarriers(boolean returnPolylineBarriers) {
		_params.setReturnPolylineBarriers(returnPolylineBarriers);
	}

	public boolean isReturnPolygonBarriers() {
		return _params.isReturnPolygonBarriers();
	}

	public void setReturnPolygonBarriers(boolean returnPolygonBarriers) {
		_params.setReturnPolygonBarriers(returnPolygonBarriers);
	}

	public boolean isReturnZ() {
		return _params.isReturnZ();
	}

	public void setReturnZ(boolean returnZ) {
		_params.setReturnZ(returnZ);
	}

	/**
	 * This class has no getter for output lines, U-turns or hierarchy; once set, these values are
	 * held only in _params.
	 */
	public void setOutputLines(NAOutputLine outputLines) {
		_params.setOutputLines(outputLines);
	}

	public void setRestrictUTurns(UTurnRestriction restrictUTurns) {
		_params.setRestrictUTurns(restrictUTurns);
	}

	/**
	 * Takes a Boolean rather than a boolean, so null can be passed on.
	 */
	public void setUseHierarchy(Boolean useHierarchy) {
		_params.setUseHierarchy(useHierarchy);
	}

	/**
	 * Equal when of the same kind and holding the same request parameters.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		// Two instances are equal only when they share the very same _params object. Two with
		// equal settings held in separate objects differ, and two sharing one _params see each
		// other's changes.
		return _params == ((NAParameters) obj)._params;
	}

	@Override
	public int hashCode() {
		// The identity hash of _params keeps the hash in line with equals; a null _params gives 0.
		return System.identityHashCode(_params);
	}
}
