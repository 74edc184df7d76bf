package com.esri.core.ogc.wmts;

/**
 * How a WMTS service is asked for its capabilities and tiles: key-value pairs in the query
 * (KVP) or resource paths (REST).
 */
public enum WMTSServiceMode {
	/**
	 * A service may offer both; each constant picks one way of building request URLs.
	 */
	KVP, REST
}
