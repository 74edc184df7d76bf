package com.esri.core.ags;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.EsriJsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The description of a feature service as its REST endpoint returns it: extent, spatial reference,
 * layer ids and sync capabilities, the parts that taking its data offline needs.
 */
public class FeatureServiceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String url;
	private Envelope initialExtent;
	private SpatialReference spatialReference;
	/**
	 * Defaults to empty so getLayerIds never returns null when the key is missing.
	 */
	private int[] layerIds = new int[0];
	private SyncCapabilities syncCapabilities = new SyncCapabilities();

	FeatureServiceInfo(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public Envelope getInitialExtent() {
		return initialExtent;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	/**
	 * The ids of the service's layers in the order it lists them; empty when it lists none.
	 */
	public int[] getLayerIds() {
		return layerIds;
	}

	/**
	 * Never null: a service that reports no sync capabilities supports none of them.
	 */
	public SyncCapabilities getSyncCapabilities() {
		return syncCapabilities;
	}

	/**
	 * Reads the service description. Returns null, with nothing read, unless the parser is at the
	 * start of an object.
	 */
	public static FeatureServiceInfo fromJson(JsonParser parser, String url) throws Exception {
		if (!EsriJsonUtils.atStartObject(parser)) {
			return null;
		}
		FeatureServiceInfo info = new FeatureServiceInfo(url);
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String key = parser.getCurrentName();
			// Moves onto the value. Each branch must consume the whole value so that the next
			// nextToken lands on the next field name.
			parser.nextToken();
			if ("initialExtent".equals(key)) {
				info.initialExtent = MapServiceInfo.readEnvelope(parser);
			} else if ("spatialReference".equals(key)) {
				info.spatialReference = SpatialReference.fromJson(parser);
			} else if ("layers".equals(key) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
				List<Integer> ids = new ArrayList<Integer>();
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					LayerServiceInfo layer = LayerServiceInfo.fromJson(parser);
					// Entries for which LayerServiceInfo gives null are left out, so ids can be
					// fewer than the array's entries.
					if (layer != null) {
						ids.add(layer.getId());
					}
				}
				info.layerIds = new int[ids.size()];
				for (int i = 0; i < info.layerIds.length; i++) {
					info.layerIds[i] = ids.get(i);
				}
			} else if ("syncCapabilities".equals(key)) {
				// SyncCapabilities.fromJson never returns null, which keeps its getter non-null.
				info.syncCapabilities = SyncCapabilities.fromJson(parser);
			} else {
				parser.skipChildren();
			}
		}
		return info;
	}

	/**
	 * What the service supports when a replica of its data is synchronized.
	 */
	public static class SyncCapabilities implements Serializable {

		private static final long serialVersionUID = 1L;

		private boolean perLayerSyncSupported;

		/**
		 * True when each layer of a replica can be synchronized on its own.
		 */
		public boolean isPerLayerSyncSupported() {
			return perLayerSyncSupported;
		}

		static SyncCapabilities fromJson(JsonParser parser) throws Exception {
			SyncCapabilities capabilities = new SyncCapabilities();
			// A value that is not an object leaves every capability false.
			if (EsriJsonUtils.atStartObject(parser)) {
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					String key = parser.getCurrentName();
					parser.nextToken();
					if ("supportsPerLayerSync".equals(key)) {
						capabilities.perLayerSyncSupported = parser.getBooleanValue();
					} else {
						parser.skipChildren();
					}
				}
			}
			return capabilities;
		}
	}
}
