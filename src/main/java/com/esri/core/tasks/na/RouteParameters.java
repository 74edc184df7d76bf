/*
 * Declares the route settings a caller can use without knowing whether the solve runs online or
 * locally. OnlineRouteParameters gets most of them from NAParameters and adds the stop, directions
 * and return settings itself. LocalRouteTask.solve casts its argument to LocalRouteParameters, so
 * parameters should come from the task that will solve them.
 */
package com.esri.core.tasks.na;

import com.esri.core.geometry.SpatialReference;

/**
 * The parameters of a route solve, whether online (OnlineRouteParameters) or local
 * (LocalRouteParameters). Get them from RouteTask.retrieveDefaultRouteTaskParameters.
 */
public interface RouteParameters {

	NAFeatures getStops();

	void setStops(NAFeatures stops);

	void setReturnDirections(boolean returnDirections);

	String getImpedanceAttributeName();

	void setImpedanceAttributeName(String impedanceAttributeName);

	String[] getAccumulateAttributeNames();

	void setAccumulateAttributeNames(String[] accumulateAttributeNames);

	String[] getRestrictionAttributeNames();

	AttributeParameterValue[] getAttributeParameterValues();

	DirectionsLengthUnit getDirectionsLengthUnit();

	SpatialReference getOutSpatialReference();

	void setOutSpatialReference(SpatialReference outSpatialReference);

	boolean isReturnStops();

	void setReturnStops(boolean returnStops);

	void setReturnRoutes(boolean returnRoutes);

	boolean isReturnPointBarriers();

	void setReturnPointBarriers(boolean returnPointBarriers);

	boolean isReturnPolylineBarriers();

	void setReturnPolylineBarriers(boolean returnPolylineBarriers);

	boolean isReturnPolygonBarriers();

	void setReturnPolygonBarriers(boolean returnPolygonBarriers);
}
