package com.esri.core.internal.tasks.ags;

/**
 * Parameters for fetching a feature service's description as JSON.
 */
public class ServiceFetchParams extends DynamicLayerParams {
	private static final long serialVersionUID = 1L;

	/**
	 * Asks the service for its advanced (cartographic) symbols too.
	 */
	public void setUsingAdvancedSymbols(boolean usingAdvancedSymbols) {
		// This forwards to setReturnAdvancedSymbols, so the two names set one flag.
		setReturnAdvancedSymbols(usingAdvancedSymbols);
	}
}
