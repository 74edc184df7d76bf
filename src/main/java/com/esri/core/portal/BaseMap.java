package com.esri.core.portal;

import com.esri.core.internal.util.EsriJsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The basemap of a web map: its title and the layers under (and, for reference layers, above)
 * the operational layers.
 */
public class BaseMap {

	String title;
	List<WebMapLayer> baseMapLayers;

	BaseMap() {
	}

	/**
	 * Reads a "baseMap" object; returns null unless the parser is at the start of an object, and
	 * leaves it on the object's closing brace.
	 */
	public static BaseMap fromJson(JsonParser parser) throws Exception {
		if (!EsriJsonUtils.atStartObject(parser)) {
			return null;
		}
		BaseMap baseMap = new BaseMap();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			if ("title".equals(name)) {
				baseMap.title = parser.getText();
			} else if ("baseMapLayers".equals(name) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
				// A new list per array, so a repeated key keeps only the last array's layers.
				baseMap.baseMapLayers = new ArrayList<WebMapLayer>();
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					// Passing true makes a layer that names only a MapServer URL a tiled service.
					baseMap.baseMapLayers.add(WebMapLayer.fromJson(parser, true));
				}
			} else {
				parser.skipChildren();
			}
		}
		return baseMap;
	}

	public String getTitle() {
		return title;
	}

	public List<WebMapLayer> getBaseMapLayers() {
		// Null when the object has no "baseMapLayers" array.
		return baseMapLayers;
	}

	@Override
	public String toString() {
		return "BaseMap [title=" + title + ", baseMapLayers=" + baseMapLayers + "]";
	}
}
