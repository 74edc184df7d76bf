package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.locator.LocatorInternalParams;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A class for holding geocoding addresses parameters.
 */
public class LocatorGeocodeParameters {
	/**
	 * All state lives in this one params object, which the getters return directly rather than as
	 * copies.
	 */
	final LocatorInternalParams internalParams = new LocatorInternalParams();

	/**
	 * Default constructor.
	 */
	public LocatorGeocodeParameters() {}

	/**
	 * Sets the address fields.
	 * 
	 * @param addressFields
	 *            the addressFields to set
	 */
	public void setAddressFields(Map<String, String> addressFields) {
		// The map is copied, so later changes to the caller's map do not change these parameters;
		// LinkedHashMap keeps the caller's key order in the query.
		internalParams.queryParams = addressFields == null ? null
				: new LinkedHashMap<String, String>(addressFields);
	}

	/**
	 * Gets the address fields.
	 * 
	 * @return the address fields
	 */
	public Map<String, String> getAddressFields() {
		return internalParams.queryParams;
	}

	/**
	 * Sets the output fields.
	 * 
	 * @param outputFields
	 *            the outFields to set
	 */
	public void setOutFields(List<String> outputFields) {
		// The list is copied for the same reason; null clears the output fields.
		internalParams.outFields = outputFields == null ? null
				: new ArrayList<String>(outputFields);
	}

	/**
	 * Gets the output fields.
	 * 
	 * @return the output fields
	 */
	public List<String> getOutFields() {
		return internalParams.outFields;
	}

	/**
	 * Sets the search extent.
	 * 
	 * @param searchExtent
	 *            The search extent
	 * @param inputSpatialReference
	 *            The spatial reference of the searchExtent
	 */
	public void setSearchExtent(Envelope searchExtent, SpatialReference inputSpatialReference) {
		internalParams.searchExtent = searchExtent;
		internalParams.inSR = inputSpatialReference;
	}

	/**
	 * Gets the search extent.
	 * 
	 * @return The search extent or <code>null</code> if not set.
	 */
	public Envelope getSearchExtent() {
		return internalParams.searchExtent;
	}

	/**
	 * Gets the input coordinate system.
	 * 
	 * @return the input coordinate system
	 */
	public SpatialReference getInSR() {
		return internalParams.inSR;

	}

	/**
	 * Sets the output spatial reference.
	 * 
	 * @param outputSpatialReference
	 *            the output spatial reference to set
	 */
	public void setOutSR(SpatialReference outputSpatialReference) {
		internalParams.outSR = outputSpatialReference;
	}

	/**
	 * Gets the output coordinate system.
	 * 
	 * @return The output spatial reference
	 */
	public SpatialReference getOutSR() {
		return internalParams.outSR;
	}
}
