package com.esri.core.portal;

import com.esri.core.ags.TileInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.internal.util.EsriJsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A layer of a web map: one of its "operationalLayers" or of its basemap's "baseMapLayers".
 */
public class WebMapLayer {

	/**
	 * The kind of layer. Each constant carries the name a web map gives it in "layerType" (or, in
	 * older web maps, in "type").
	 */
	public enum Type {
		TILED_MAP_SERVICE("ArcGISTiledMapServiceLayer"),
		DYNAMIC_MAP_SERVICE("ArcGISMapServiceLayer"),
		FEATURE_SERVICE("ArcGISFeatureLayer"),
		IMAGE_SERVICE("ArcGISImageServiceLayer"),
		FEATURE_COLLECTION("FeatureCollection"),
		OPEN_STREET_MAP("OpenStreetMap"),
		BING_MAPS_AERIAL("BingMapsAerial"),
		BING_MAPS_ROAD("BingMapsRoad"),
		BING_MAPS_HYBRID("BingMapsHybrid"),
		WMS("WMS"),
		WMTS("WMTS"),
		KML("KML"),
		CSV("CSV"),
		WEB_TILED("WebTiledLayer"),
		UNKNOWN("");

		final String label;

		Type(String label) {
			this.label = label;
		}

		static Type fromLabel(String label) {
			for (Type type : values()) {
				// UNKNOWN is skipped so that no label maps to it; only typeFromContent returns it.
				if (type != UNKNOWN && type.label.equalsIgnoreCase(label)) {
					return type;
				}
			}
			// Null lets the caller fall back to guessing the type from the layer's content.
			return null;
		}
	}

	String id;
	String title;
	String url;
	String itemId;
	Type type;
	/**
	 * These defaults hold when a key is missing or null: fully opaque, visible and shown in the
	 * legend.
	 */
	float opacity = 1;
	boolean visible = true;
	boolean reference;
	boolean showLegend = true;
	double minScale;
	double maxScale;
	List<Integer> visibleLayers;
	/** The "layerDefinition" as JSON text. */
	String definition;
	/** The renderer of the layer definition's "drawingInfo" as JSON text. */
	String renderer;
	List<WebMapSubLayer> subLayers;
	/** Ids of the sub layers that the legend leaves out. */
	List<Integer> legendLayerIds;
	FeatureCollection featureCollection;
	WebMapPopupInfo popupInfo;
	Envelope extent;
	TileInfo tileInfo;
	String wmtsLayerId;
	String wmtsTileMatrixSetId;

	WebMapLayer() {
	}

	/**
	 * Reads a layer object; returns null unless the parser is at the start of an object, and
	 * leaves it on the layer's closing brace.
	 */
	public static WebMapLayer fromJson(JsonParser parser) throws Exception {
		return fromJson(parser, false);
	}

	/**
	 * A basemap layer that names only a map service URL is a tiled service; an operational one is
	 * a dynamic one.
	 */
	static WebMapLayer fromJson(JsonParser parser, boolean baseMapLayer) throws Exception {
		if (!EsriJsonUtils.atStartObject(parser)) {
			return null;
		}
		WebMapLayer layer = new WebMapLayer();
		// Both names are read before deciding; "layerType" wins when both are present.
		String typeName = null;
		String layerType = null;
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			// A null value keeps the field's default; a scalar needs no skipChildren.
			if (parser.nextToken() == JsonToken.VALUE_NULL) {
				continue;
			}
			if ("id".equals(name)) {
				layer.id = parser.getText();
			} else if ("title".equals(name)) {
				layer.title = parser.getText();
			} else if ("url".equals(name)) {
				layer.url = parser.getText();
			} else if ("itemId".equals(name)) {
				layer.itemId = parser.getText();
			} else if ("layerType".equals(name)) {
				layerType = parser.getText();
			} else if ("type".equals(name)) {
				typeName = parser.getText();
			} else if ("opacity".equals(name)) {
				layer.opacity = parser.getFloatValue();
			} else if ("visibility".equals(name)) {
				layer.visible = parser.getBooleanValue();
			} else if ("isReference".equals(name)) {
				layer.reference = parser.getBooleanValue();
			} else if ("showLegend".equals(name)) {
				layer.showLegend = parser.getBooleanValue();
			} else if ("minScale".equals(name)) {
				layer.minScale = parser.getDoubleValue();
			} else if ("maxScale".equals(name)) {
				layer.maxScale = parser.getDoubleValue();
			} else if ("visibleLayers".equals(name)) {
				layer.visibleLayers = new ArrayList<Integer>();
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					layer.visibleLayers.add(parser.getIntValue());
				}
			} else if ("layerDefinition".equals(name)) {
				// readTree consumes the whole object, leaving the parser on its closing brace for
				// the loop.
				JsonNode node = EsriJsonUtils.readTree(parser);
				layer.definition = node.toString();
				// path gives a missing node when "drawingInfo" is absent, so get returns null
				// instead of throwing.
				JsonNode renderer = node.path("drawingInfo").get("renderer");
				layer.renderer = renderer == null ? null : renderer.toString();
			} else if ("layers".equals(name)) {
				layer.subLayers = new ArrayList<WebMapSubLayer>();
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					layer.subLayers.add(WebMapSubLayer.fromJson(parser));
				}
			} else if ("featureCollection".equals(name)) {
				layer.featureCollection = FeatureCollection.fromJson(parser);
			} else if ("popupInfo".equals(name)) {
				layer.popupInfo = WebMapPopupInfo.fromJson(parser);
			} else if ("fullExtent".equals(name)) {
				// The cast fails if "fullExtent" holds a geometry other than an envelope.
				layer.extent = (Envelope) EsriJsonUtils.readGeometry(parser);
			} else if ("tileInfo".equals(name)) {
				layer.tileInfo = TileInfo.fromJson(parser);
			} else if ("wmtsInfo".equals(name)) {
				JsonNode node = EsriJsonUtils.readTree(parser);
				layer.wmtsLayerId = EsriJsonUtils.getString(node, "layerIdentifier");
				layer.wmtsTileMatrixSetId = EsriJsonUtils.getString(node, "tileMatrixSet");
			} else {
				parser.skipChildren();
			}
		}
		// Resolved after the loop because the type keys, "url" and "featureCollection" may come in
		// any order.
		layer.type = Type.fromLabel(layerType != null ? layerType : typeName);
		if (layer.type == null) {
			layer.type = layer.typeFromContent(baseMapLayer);
		}
		return layer;
	}

	private Type typeFromContent(boolean baseMapLayer) {
		// Order matters: a feature collection wins over any URL, and a URL such as .../MapServer/3
		// is a feature service before the plain MapServer rule applies.
		if (featureCollection != null) {
			return Type.FEATURE_COLLECTION;
		}
		if (url == null) {
			// With no URL and no collection, the layer can only be UNKNOWN.
			return Type.UNKNOWN;
		}
		// matches needs the whole URL: .../MapServer/3 and .../MapServer/3/ match, but
		// .../MapServer/3/query does not and falls to the MapServer rule.
		if (url.contains("/FeatureServer") || url.matches(".+/MapServer/\\d+/?")) {
			return Type.FEATURE_SERVICE;
		}
		if (url.contains("/ImageServer")) {
			return Type.IMAGE_SERVICE;
		}
		if (url.contains("/MapServer")) {
			// This is the only place the basemap flag matters.
			return baseMapLayer ? Type.TILED_MAP_SERVICE : Type.DYNAMIC_MAP_SERVICE;
		}
		return Type.UNKNOWN;
	}

	public String getID() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public String getItemId() {
		return itemId;
	}

	public Type getType() {
		return type;
	}

	public float getOpacity() {
		return opacity;
	}

	public boolean isVisible() {
		return visible;
	}

	/** True for a basemap layer drawn above the operational layers, such as labels. */
	public boolean isReference() {
		return reference;
	}

	public boolean isShowLegend() {
		return showLegend;
	}

	public double getMinScale() {
		return minScale;
	}

	public double getMaxScale() {
		return maxScale;
	}

	public List<Integer> getVisibleLayers() {
		return visibleLayers;
	}

	public String getLayerDefinition() {
		return definition;
	}

	public String getRenderer() {
		return renderer;
	}

	public List<WebMapSubLayer> getSubLayers() {
		return subLayers;
	}

	public List<Integer> getLegendLayerIds() {
		return legendLayerIds;
	}

	public FeatureCollection getFeatureCollection() {
		return featureCollection;
	}

	public WebMapPopupInfo getPopupInfo() {
		return popupInfo;
	}

	/** The "fullExtent" of a layer that names its tiling, such as a WMTS layer. */
	public Envelope getExtent() {
		return extent;
	}

	/** The "tileInfo" of a layer that names its tiling, such as a WMTS layer. */
	public TileInfo getTileInfo() {
		return tileInfo;
	}

	public String getWmtsLayerId() {
		return wmtsLayerId;
	}

	public String getWmtsTileMatrixSetId() {
		return wmtsTileMatrixSetId;
	}

	@Override
	public String toString() {
		return "WebMapLayer [id=" + id + ", title=" + title + ", type=" + type + ", url=" + url + "]";
	}
}
