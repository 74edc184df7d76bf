package com.esri.core.ags;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.TimeInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The description of a map service as its REST endpoint returns it: name, extents, spatial
 * reference, scale range, capabilities, layers, and for cached services the tiling scheme.
 */
public class MapServiceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String url;
	private String mapName;
	private MapServiceCapabilities capabilities;
	private boolean exportTilesAllowed;
	private boolean dynamicLayersSupported;
	private Envelope fullExtent;
	private Envelope initialExtent;
	private SpatialReference spatialReference;
	private double minScale;
	private double maxScale;
	/**
	 * Defaults to empty so the getter never returns null when "layers" is missing.
	 */
	private LayerServiceInfo[] layers = new LayerServiceInfo[0];
	private TileInfo tileInfo;
	private TimeInfo timeInfo;

	MapServiceInfo(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public String getMapName() {
		return mapName;
	}

	/**
	 * Null when the service lists no capabilities.
	 */
	public MapServiceCapabilities getCapabilities() {
		return capabilities;
	}

	public boolean isExportTilesAllowed() {
		return exportTilesAllowed;
	}

	public boolean isDynamicLayersSupported() {
		return dynamicLayersSupported;
	}

	public Envelope getFullExtent() {
		return fullExtent;
	}

	public Envelope getInitialExtent() {
		return initialExtent;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	/**
	 * 0 means no limit, as the service reports it.
	 */
	public double getMinScale() {
		return minScale;
	}

	/**
	 * 0 means no limit, as the service reports it.
	 */
	public double getMaxScale() {
		return maxScale;
	}

	/**
	 * The service's layers in the order it lists them; empty, never null, when it lists none.
	 */
	public LayerServiceInfo[] getMapServiceLayerInfos() {
		return layers;
	}

	/**
	 * The tiling scheme of a cached service, null for a service without one.
	 */
	public TileInfo getTileInfo() {
		return tileInfo;
	}

	/**
	 * Null unless the service is time aware.
	 */
	public TimeInfo getTimeInfo() {
		return timeInfo;
	}

	/**
	 * Reads the service description. Returns null, with nothing read, unless the parser is at the
	 * start of an object. Unknown keys are skipped whole.
	 * 
	 * @param url the service URL, kept for getUrl
	 */
	public static MapServiceInfo fromJson(JsonParser parser, String url) throws Exception {
		if (!EsriJsonUtils.atStartObject(parser)) {
			return null;
		}
		MapServiceInfo info = new MapServiceInfo(url);
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String key = parser.getCurrentName();
			// Moves onto the value. Each branch must consume the whole value before the loop reads
			// the next field name.
			parser.nextToken();
			if ("mapName".equals(key)) {
				info.mapName = parser.getText();
			} else if ("capabilities".equals(key)) {
				// Every flag comes from this one comma-separated string.
				info.capabilities = new MapServiceCapabilities(parser.getText());
			} else if ("exportTilesAllowed".equals(key)) {
				info.exportTilesAllowed = parser.getBooleanValue();
			} else if ("supportsDynamicLayers".equals(key)) {
				info.dynamicLayersSupported = parser.getBooleanValue();
			} else if ("fullExtent".equals(key)) {
				info.fullExtent = readEnvelope(parser);
			} else if ("initialExtent".equals(key)) {
				info.initialExtent = readEnvelope(parser);
			} else if ("spatialReference".equals(key)) {
				info.spatialReference = SpatialReference.fromJson(parser);
			} else if ("minScale".equals(key)) {
				// Missing scale keys leave 0, the same as "no limit".
				info.minScale = parser.getDoubleValue();
			} else if ("maxScale".equals(key)) {
				info.maxScale = parser.getDoubleValue();
			} else if ("layers".equals(key) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
				List<LayerServiceInfo> list = new ArrayList<LayerServiceInfo>();
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					// Whatever LayerServiceInfo.fromJson returns is kept, null included, so
					// entries can be null.
					list.add(LayerServiceInfo.fromJson(parser));
				}
				// A zero-length array argument gives a new array sized to the list.
				info.layers = list.toArray(new LayerServiceInfo[0]);
			} else if ("tileInfo".equals(key)) {
				info.tileInfo = TileInfo.fromJson(parser);
			} else if ("timeInfo".equals(key)) {
				info.timeInfo = TimeInfo.fromJson(parser);
			} else {
				parser.skipChildren();
			}
		}
		return info;
	}

	/**
	 * An extent object read as a geometry; null when it is not an envelope.
	 */
	static Envelope readEnvelope(JsonParser parser) {
		// Any geometry other than an envelope, or none at all, gives null.
		MapGeometry mapGeometry = EsriJsonUtils.readMapGeometry(parser);
		return mapGeometry != null && mapGeometry.getGeometry() instanceof Envelope
				? (Envelope) mapGeometry.getGeometry() : null;
	}

	@Override
	public String toString() {
		// Gives the layer count, not the layers themselves.
		return "MapServiceInfo [url=" + url + ", mapName=" + mapName + ", layers=" + layers.length + ", tileInfo=" + tileInfo + "]";
	}
}
