/*
 * Requests the legend resource of a map service with the given credentials and streams through the
 * JSON reply, reading each object of its "layers" array. The "legend" entries of each object are
 * collected and handed to every layer info in the array whose id matches the object's "layerId".
 * Entries that Legend.fromJson returns as null are dropped.
 */
package com.esri.core.internal.legend.ags;

import com.esri.android.map.ags.ArcGISLayerInfo;
import com.esri.core.internal.io.handler.RequestContext;
import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.Legend;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Reads a map service's legend (serviceUrl/legend) and gives each layer info the legend entries
 * of the layer with its id. Layers the service lists but the array lacks are skipped.
 */
public class LegendRetriever {

	private final ArcGISLayerInfo[] layers;

	private final String serviceUrl;

	private final UserCredentials credentials;

	public LegendRetriever(ArcGISLayerInfo[] layers, String serviceUrl, UserCredentials credentials) {
		this.layers = layers;
		this.serviceUrl = serviceUrl;
		this.credentials = credentials;
	}

	/**
	 * True once the legend was read; a reply without a "layers" array reads as false.
	 */
	public boolean retrieve() throws Exception {
		JsonParser parser = RestRequestHandler.fetchJsonAuth(serviceUrl + "/legend", null,
				RequestContext.create(serviceUrl, credentials));
		boolean found = false;
		try {
			if (!EsriJsonUtils.atStartObject(parser)) {
				return false;
			}
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String field = parser.getCurrentName();
				// Moves from the field name to its value, so the checks below see the value's
				// token. skipChildren then passes over an object or array value as a whole.
				parser.nextToken();
				if ("layers".equals(field) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
					found = true;
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						readLayer(parser);
					}
				} else {
					parser.skipChildren();
				}
			}
		} finally {
			// The parser is closed even when reading fails, and the exception still reaches the
			// caller.
			parser.close();
		}
		return found;
	}

	private void readLayer(JsonParser parser) throws Exception {
		// Stays -1 when the object has no layerId; the legend then goes only to a layer info whose
		// id is -1.
		int id = -1;
		List<Legend> legend = new ArrayList<Legend>();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String field = parser.getCurrentName();
			parser.nextToken();
			if ("layerId".equals(field)) {
				id = parser.getIntValue();
			} else if ("legend".equals(field) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					Legend entry = Legend.fromJson(parser);
					if (entry != null) {
						legend.add(entry);
					}
				}
			} else {
				parser.skipChildren();
			}
		}
		if (layers != null) {
			for (ArcGISLayerInfo layer : layers) {
				// Every matching layer info gets the same list instance. If a layerId appears
				// twice in the array, the later object's legend replaces the earlier one.
				if (layer != null && layer.getId() == id) {
					layer.setLegend(legend);
				}
			}
		}
	}
}
