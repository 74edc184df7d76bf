/*
 * Builds the query for fetching a WMTS capabilities document. The service mode set here chooses
 * between a KVP GetCapabilities query and an empty map, and REST is the default.
 */
package com.esri.core.internal.tasks.ogc.wmts;

import com.esri.core.internal.tasks.TaskInput;
import com.esri.core.ogc.wmts.WMTSServiceMode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How to ask a WMTS service for its capabilities: as KVP, a GetCapabilities query; as REST, the
 * WMTSCapabilities.xml resource.
 */
public class WmtsServiceInfoParameters extends TaskInput {
	private static final long serialVersionUID = 1L;

	/**
	 * REST unless changed; setting null makes validate() fail.
	 */
	private WMTSServiceMode serviceMode = WMTSServiceMode.REST;

	public WMTSServiceMode getServiceMode() {
		return serviceMode;
	}

	public void setServiceMode(WMTSServiceMode serviceMode) {
		this.serviceMode = serviceMode;
	}

	@Override
	public boolean validate() {
		return serviceMode != null;
	}

	@Override
	public Map<String, String> generateRequestParams() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		// For REST the map stays empty, because the capabilities resource is named by the URL path
		// instead of a query.
		if (serviceMode == WMTSServiceMode.KVP) {
			params.put("SERVICE", "WMTS");
			params.put("REQUEST", "GetCapabilities");
			params.put("VERSION", "1.0.0");
		}
		return params;
	}
}
