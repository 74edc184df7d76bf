package com.esri.core.tasks.na;

import com.esri.core.internal.tasks.network.RouteTaskParameters;

import java.util.Map;

/**
 * The parameters of a closest facility solve: the incidents, the facilities and how many of the
 * nearest to find, besides the shared network analysis settings. A setting left unset is not sent,
 * so the service's own default applies.
 */
public class ClosestFacilityParameters extends NAParameters {
	private NAFeatures incidents;
	private NAFeatures facilities;
	/**
	 * returnFacilities defaults to false and returnCFRoutes to true. Both are always sent.
	 */
	private boolean returnFacilities;
	private boolean returnCFRoutes = true;
	private NATravelDirection travelDirection;
	/**
	 * Null means unset, and then no count is sent.
	 */
	private Integer defaultTargetFacilityCount;

	public ClosestFacilityParameters() {
		// The shared route settings build the base request map, and the direction setters below
		// write into them.
		_params = new RouteTaskParameters();
	}

	public void setIncidents(NAFeatures incidents) {
		this.incidents = incidents;
	}

	public void setFacilities(NAFeatures facilities) {
		this.facilities = facilities;
	}

	public void setReturnFacilities(boolean returnFacilities) {
		this.returnFacilities = returnFacilities;
	}

	public void setReturnCFRoutes(boolean returnCFRoutes) {
		this.returnCFRoutes = returnCFRoutes;
	}

	public void setTravelDirection(NATravelDirection travelDirection) {
		this.travelDirection = travelDirection;
	}

	/**
	 * How many of the nearest facilities to find for each incident.
	 */
	public void setDefaultTargetFacilityCount(int defaultTargetFacilityCount) {
		this.defaultTargetFacilityCount = defaultTargetFacilityCount;
	}

	public void setReturnDirections(boolean returnDirections) {
		_params.setReturnDirections(returnDirections);
	}

	public void setDirectionsStyleName(String directionsStyleName) {
		_params.setDirectionsStyleName(directionsStyleName);
	}

	/**
	 * The "/solveClosestFacility" request parameters.
	 */
	Map<String, String> generateRequestParams() throws Exception {
		// The keys added below overwrite any of the same name in the base map.
		Map<String, String> map = _params.generateRequestParams();
		if (incidents != null) {
			map.put("incidents", incidents.toJson());
		}
		if (facilities != null) {
			map.put("facilities", facilities.toJson());
		}
		map.put("returnFacilities", Boolean.toString(returnFacilities));
		map.put("returnCFRoutes", Boolean.toString(returnCFRoutes));
		if (travelDirection != null) {
			// Sent as the enum's toString text.
			map.put("travelDirection", travelDirection.toString());
		}
		if (defaultTargetFacilityCount != null) {
			map.put("defaultTargetFacilityCount", defaultTargetFacilityCount.toString());
		}
		return map;
	}

	/**
	 * Whether the incidents or facilities ask for the request to go in the body.
	 */
	boolean isCompressedRequest() {
		// If either set is compressed, the whole request goes by POST.
		return (incidents != null && incidents.isCompressedRequest())
				|| (facilities != null && facilities.isCompressedRequest());
	}
}
