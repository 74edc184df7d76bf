/*
 * Holds the outcome of a service area solve, read from a JSON response by fromJson. The response
 * fills polygon, polyline and facility feature sets, plus the barrier and message fields inherited
 * from NAResult. Getters hand out freshly built FeatureSets. Equality and hashing combine the
 * inherited state with the three feature sets.
 */
package com.esri.core.tasks.na;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.FeatureSet;

import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ServiceAreaResult extends NAResult {
	
	/**
	 * Each of these stays null unless its matching field appeared in the parsed JSON.
	 */
	private FeatureSet facilities;
	private FeatureSet serviceAreaPolygons;
	private FeatureSet serviceAreaPolylines;
	
	/**
	* Retrieve the service area polygons from the service.
	* 
	* @return the feature set containing the service area polygons.
	*/
	public FeatureSet getServiceAreaPolygons()
	{
	    // Builds a new FeatureSet on each call from the stored graphics and spatial reference, and
	    // returns null when no polygons were parsed. The polyline and facility getters follow the
	    // same pattern.
	    FeatureSet returnSAPolygons = null;
	    
	    if (serviceAreaPolygons != null) 
	    {
	    	returnSAPolygons = new FeatureSet();
	    	returnSAPolygons.setGraphics(serviceAreaPolygons.getGraphics());
	    	returnSAPolygons.setSpatialReference(serviceAreaPolygons.getSpatialReference());
	    }
	    return returnSAPolygons;
	}

	/**
	* Retrieve the service area polylines from the service.
	* 
	* @return the feature set containing the service area polylines.
	*/
	public FeatureSet getServiceAreaPolylines()
	{
	    FeatureSet returnSALines = null;
	    
	    if (serviceAreaPolylines != null)
	    {
	    	returnSALines = new FeatureSet();
	    	returnSALines.setGraphics(serviceAreaPolylines.getGraphics());
	    	returnSALines.setSpatialReference(serviceAreaPolylines.getSpatialReference());
	    }
	    return returnSALines;
	}

	/**
	* Retrieve the facilities returned by the service.
	* 
	* @return the feature set representing the facilities.
	*/
	public FeatureSet getFacilities()
	{
	    FeatureSet returnFacilities = null;
	    
	    if (facilities != null)
	    {
	    	returnFacilities = new FeatureSet();
	    	returnFacilities.setGraphics(facilities.getGraphics());
	    	returnFacilities.setSpatialReference(facilities.getSpatialReference());
	    }
	    
	    return returnFacilities;
	}

	public static ServiceAreaResult fromJson(JsonParser jp) throws Exception {
		
		// Returns null unless the parser is at an object start. Otherwise it returns a result even
		// if no field was recognised.
		if (!EsriJsonUtils.atStartObject(jp)) return null;

		ServiceAreaResult result = new ServiceAreaResult();

		String fieldName;
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			fieldName = jp.getCurrentName();
			// Advances from the field name onto its value, so each branch starts at the value's
			// first token.
			jp.nextToken();
			
			if ("saPolygons".equals(fieldName)) {
				result.serviceAreaPolygons = FeatureSet.fromJson(jp, false, -1);
			} else if ("saPolylines".equals(fieldName)) {
				result.serviceAreaPolylines = FeatureSet.fromJson(jp, false, -1);
			} else if ("facilities".equals(fieldName)) {
				result.facilities = FeatureSet.fromJson(jp, false, -1);
			} else if ("barriers".equals(fieldName)) {
				result.pointBarriers = FeatureSet.fromJson(jp, false, -1);
			} else if ("polylineBarriers".equals(fieldName)) {
				result.polylineBarriers = FeatureSet.fromJson(jp, false, -1);
			} else if ("polygonBarriers".equals(fieldName)) {
				result.polygonBarriers = FeatureSet.fromJson(jp, false, -1);
			} else if ("messages".equals(fieldName)) {
				// Messages are replaced only when the value is an array; each element becomes one
				// NAMessage, in document order.
				if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
					result.messages = new ArrayList<NAMessage>();
					while (jp.nextToken() != JsonToken.END_ARRAY) {
						result.messages.add(NAMessage.fromJson(jp));
					}
				}
			} else {
				// Unrecognised fields are skipped together with any nested structure.
				jp.skipChildren();
			}
		}

		return result;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Folds in NAResult's hash before the three feature sets, matching the order in which
		// equals checks them.
		int result = 0;
		result = prime * result + super.hashCode();
		result = prime * result + ((serviceAreaPolygons == null) ? 0 : serviceAreaPolygons.hashCode());
		result = prime * result + ((serviceAreaPolylines == null) ? 0 : serviceAreaPolylines.hashCode());
		result = prime * result + ((facilities == null) ? 0 : facilities.hashCode());		
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Inherited state is compared first; the class and the three feature sets are checked only
		// if NAResult reports equality.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		ServiceAreaResult other = (ServiceAreaResult) obj;
		if (serviceAreaPolygons == null) {
			if (other.serviceAreaPolygons != null)
				return false;
		} else if (!serviceAreaPolygons.equals(other.serviceAreaPolygons))
			return false;
		if (serviceAreaPolylines == null) {
			if (other.serviceAreaPolylines != null)
				return false;
		} else if (!serviceAreaPolylines.equals(other.serviceAreaPolylines))
			return false;
		if (facilities == null) {
			if (other.facilities != null)
				return false;
		} else if (!facilities.equals(other.facilities))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Only the facilities appear in the text; polygons, polylines, barriers and messages are
		// left out.
		return "ServiceAreaResult [Facilities=" + facilities + "]";
	}
	
	
}
