/*
 * Wraps a ServiceAreaParams kept in the inherited _params field and exposes its service area
 * settings through matching getters and setters. The constructor installs the wrapped object, and
 * every accessor reaches it through getParams. Values pass straight through, with no checks or
 * conversion in this class.
 */
package com.esri.core.tasks.na;

import com.esri.core.geometry.Unit;
import com.esri.core.internal.tasks.na.ServiceAreaParams;

public class ServiceAreaParameters extends NAParameters {
	
	/**
	 * Must run before any accessor, because getParams casts _params and fails on any other type.
	 */
	public ServiceAreaParameters(){
		
		_params = new ServiceAreaParams();
		
	}
	
	/**
	 * Package-private, so code in this package can work with the wrapped ServiceAreaParams
	 * directly.
	 */
	ServiceAreaParams getParams(){
		
		return (ServiceAreaParams)_params;
		
	}
	
	/**
	 * Returns whatever was last set on the wrapped params; this class keeps no state of its own.
	 */
	public NAFeatures getFacilities() {
		
        return getParams().getFacilities();
    }

    public void setFacilities(NAFeatures facilities) {
    	
    	getParams().setFacilities(facilities);
    }
    
    public Double[] getDefaultBreaks() {
    	
    	return getParams().getDefaultBreaks();
    }
    
    public void setDefaultBreaks(Double[] defaultBreaks)
    {
    	
    	getParams().setDefaultBreaks(defaultBreaks);
    }

    public String[] getExcludeSourcesFromPolygons() {
    	
    	return getParams().getExcludeSourcesFromPolygons();
    }

    public void setExcludeSourcesFromPolygons(String[] excludeSourcesFromPolygons) {
    	
    	getParams().setExcludeSourcesFromPolygons(excludeSourcesFromPolygons);
    }
    
    /**
     * The Boolean, Double and Long accessors use wrapper types, so setters of this kind accept
     * null.
     */
    public Boolean getMergeSimilarPolygonRanges() {
    	
    	return getParams().getMergeSimilarPolygonRanges();
    }
    
    public void setMergeSimilarPolygonRanges(Boolean mergeSimilarPolygonRanges) {
    	
    	getParams().setMergeSimilarPolygonRanges(mergeSimilarPolygonRanges);
    }
    
    public NAOutputPolygon getOutputPolygons() {
    
    	return getParams().getOutputPolygons();
    }
    
    public void setOutputPolygons(NAOutputPolygon outputPolygons) {
    	
    	getParams().setOutputPolygons(outputPolygons);
    }

    public Boolean getOverlapLines() {
    	
    	return getParams().getOverlapLines();
    }

    public void setOverlapLines(Boolean overlapLines) {
    	
    	getParams().setOverlapLines(overlapLines);
    }

    public Boolean getOverlapPolygons()
    {
    	
    	return getParams().getOverlapPolygons();
    }

    public void setOverlapPolygons(Boolean overlapPolygons)
    {
    	
    	getParams().setOverlapPolygons(overlapPolygons);
    }
    
    public Boolean getSplitLinesAtBreaks() {
    	
    	return getParams().getSplitLinesAtBreaks();
    }
    
    public void setSplitLinesAtBreaks(Boolean splitLinesAtBreaks) {
    	
    	getParams().setSplitLinesAtBreaks(splitLinesAtBreaks);
    }
    
    public Boolean getSplitPolygonsAtBreaks() {
    	
    	return getParams().getSplitPolygonsAtBreaks();
    }
    
    public void setSplitPolygonsAtBreaks(Boolean splitPolygonsAtBreaks)
    {
    	
    	getParams().setSplitPolygonsAtBreaks(splitPolygonsAtBreaks);
    }
    
    public Boolean getTrimOuterPolygon() {
    	
    	return getParams().getTrimOuterPolygon();
    }
    
    public void setTrimOuterPolygon(Boolean trimOuterPolygon) {
    	
    	getParams().setTrimOuterPolygon(trimOuterPolygon);
    
    }
    
    public Double getTrimPolygonDistance() {
    	
    	return getParams().getTrimPolygonDistance();
    }
    
    public void setTrimPolygonDistance(Double trimPolygonDistance) {
    	
    	getParams().setTrimPolygonDistance(trimPolygonDistance);
    
    }
    
    /**
     * The trim distance and its unit are set in separate calls; nothing here ties one to the
     * other.
     */
    public Unit.EsriUnit getTrimPolygonDistanceUnits() {
    	
    	return getParams().getTrimPolygonDistanceUnits();
    
    }
    
    public void setTrimPolygonDistanceUnits(Unit.EsriUnit trimPolygonDistanceUnits) {
    	
    	getParams().setTrimPolygonDistanceUnits(trimPolygonDistanceUnits);
    
    }
    
    /**
     * Unlike the boxed accessors, the return-facilities flag is a primitive boolean, so it can
     * never be null.
     */
    public boolean isReturnFacilities() {
    	
    	return getParams().isReturnFacilities();
    }

    public void setReturnFacilities(boolean returnFacilities) {
    	
    	getParams().setReturnFacilities(returnFacilities);
    }
    
    /**
     * Held as a boxed Long, so null is an accepted value at this level.
     */
    public Long getTimeOfDay() {
    	
    	return getParams().getTimeOfDay();
    }
    
    public void setTimeOfDay(Long timeOfDay) {
    	
    	getParams().setTimeOfDay(timeOfDay);
    }
    
    public NATravelDirection getTravelDirection() {
    	
    	return getParams().getTravelDirection();
    }
    
    public void setTravelDirection(NATravelDirection travelDirection) {
    	
    	getParams().setTravelDirection(travelDirection);
    }
    
}
