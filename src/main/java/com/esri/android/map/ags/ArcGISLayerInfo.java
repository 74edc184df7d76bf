package com.esri.android.map.ags;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.Legend;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * ArcGISLayerInfo represents the information about a layer in ArcGIS Map
 * Service.
 *
 */
public class ArcGISLayerInfo implements Serializable {
	/**
	 * Scale values of 0 are the defaults when the JSON has no minScale or maxScale.
	 */
	private static final long serialVersionUID = 1L;

	/** The name. */
	String name;

	/** The ID. */
	int id;

	/** The minimum scale. */
	double minScale = 0;

	/** The maximum scale. */
	double maxScale = 0;

	/** The legend list. */
	List<Legend> legend;

	/** The layer type. */
	String layerType;

	/** The visible. */
	boolean visible;

	/** The show legend flag */
	boolean showLegend = true;

	/** The first level child layers. */
	final ArrayList<ArcGISLayerInfo> layers = new ArrayList<ArcGISLayerInfo>();

	/** The parent layer info. */
	ArcGISLayerInfo parentLayer;

	/** The LayerServiceInfo for the layer. */
	LayerServiceInfo layerServiceInfo;

	public ArcGISLayerInfo() {
	}

	/**
	 * Instantiates a new ArcGISLayer object.
	 *
	 * @param name
	 *            The name of the layer.
	 * @param id
	 *            The id of the layer.
	 */
	public ArcGISLayerInfo(String name, int id) {
		this.name = name;
		this.id = id;
	}

	/**
	 * Instantiates a new ArcGISLayer object.
	 *
	 * @param name
	 *            The name of the layer.
	 * @param id
	 *            The id of the layer.
	 * @param parentLayer
	 *            The parent layer info.
	 */
	public ArcGISLayerInfo(String name, int id, ArcGISLayerInfo parentLayer) {
		this.name = name;
		this.id = id;
		this.parentLayer = parentLayer;
	}

	/**
	 * Returns the LayerServiceInfo about the layer.
	 *
	 * @return The LayerServiceInfo of the layer.
	 * */
	public LayerServiceInfo getLayerServiceInfo() {
		return layerServiceInfo;
	}

	/**
	 * Returns the first level children ArcGISLayer objects in a group layer.
	 *
	 * @return The list of children ArcGISLayer objects in a group layer.
	 */
	public ArcGISLayerInfo[] getLayers() {
		// The array is a snapshot; changing it does not change the child list.
		return layers == null ? null : layers.toArray(new ArcGISLayerInfo[0]);
	}

	/**
	 * Add a child layer to the group layer.
	 *
	 * @param layerInfo
	 *            The child layer.
	 */
	void addLayer(ArcGISLayerInfo layerInfo) {
		this.layers.add(layerInfo);
	}

	/**
	 * Returns the visibility flag for the layer.
	 *
	 * @return True if the layer is visible otherwise false.
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Set the visibility flag for the layer.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Returns the layer name.
	 *
	 * @return The layer name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the layer id.
	 *
	 * @return The layer id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Returns the parent layer if exists.
	 *
	 * @return The parent layer if exists otherwise null.
	 */
	public ArcGISLayerInfo getParentLayer() {
		return parentLayer;
	}

	/**
	 * Returns the minimum scale for this layer where the layer is visible.
	 *
	 * @return The minimum scale where the layer is visible.
	 */
	public double getMinScale() {
		return minScale;
	}

	/**
	 * Sets the minimum scale for the layer.
	 *
	 * @param minScale
	 *            The minimum scale to set.
	 */
	void setMinScale(double minScale) {
		this.minScale = minScale;
	}

	/**
	 * Returns the maximum scale for this layer where the layer is visible.
	 *
	 * @return The maximum scale where the layer is visible.
	 */
	public double getMaxScale() {
		return maxScale;
	}

	/**
	 * Sets the maximum scale for the layer.
	 *
	 * @param maxScale
	 *            The maximum scale to set.
	 */
	void setMaxScale(double maxScale) {
		this.maxScale = maxScale;
	}

	/**
	 * Returns the layer's legend.
	 *
	 * @return The layer's legend.
	 */
	public List<Legend> getLegend() {
		return legend;
	}

	/**
	 * Sets the layer's legend.
	 *
	 * @param legend
	 *            List<Legend> object to set.
	 */
	public void setLegend(List<Legend> legend) {
		this.legend = legend;
	}

	/**
	 * Returns if the legend for the layer needs to be displayed.
	 *
	 * @return true if the legend for the layer needs to be displayed otherwise
	 *         false.
	 */
	public boolean isShowLegend() {
		ArcGISLayerInfo parentLayerinfo = this.getParentLayer();
		if (parentLayerinfo != null) {
			// The non-short-circuit & has the same result here because both operands are booleans
			// without side effects.
			return showLegend & isLegendShownInAncestors(parentLayerinfo);
		}
		return showLegend;
	}

	// returns the show legend flag of the top-most ancestor
	private boolean isLegendShownInAncestors(ArcGISLayerInfo layerinfo) {
		// Only the root ancestor's flag is consulted; the flags of intermediate group layers do
		// not affect the result.
		ArcGISLayerInfo ancestorLayerInfo = layerinfo.getParentLayer();
		if (ancestorLayerInfo != null) {
			return isLegendShownInAncestors(ancestorLayerInfo);
		}
		return layerinfo.showLegend;
	}

	@Override
	public String toString() {
		return "ArcGISLayerInfo [name=" + name + ", id=" + id + ", visible="
				+ visible + ", minScale=" + minScale + ", maxScale="
				+ maxScale + ",isShowLegend=" + showLegend + "]";
	}

	/**
	 * Generates an ArcGISLayerInfo object from the specified JSON input reader.
	 *
	 * @param reader
	 *            JSON input reader for the ArcGISLayerInfo object.
	 * @return ArcGISLayerInfo The newly generated ArcGISLayerInfo object, or
	 *         null if the reader is not at the start of an object.
	 */
	static public ArcGISLayerInfo fromJson(JsonParser reader) throws Exception {
		ArcGISLayerInfo LayerInfo = null;
		if (!EsriJsonUtils.atStartObject(reader))
			return null;

		LayerInfo = new ArcGISLayerInfo();
		JsonToken nextToken = null;

		while ((nextToken = reader.nextToken()) != JsonToken.END_OBJECT) {
			String curName = reader.getCurrentName();
			// The reader moves from the field name to its value before the value is read.
			reader.nextToken();
			if ("layerId".equals(curName)) {
				LayerInfo.id = reader.getIntValue();
			} else if ("layerName".equals(curName)) {
				LayerInfo.name = reader.getText();
			} else if ("layerType".equals(curName)) {
				LayerInfo.layerType = reader.getText();
			} else if ("minScale".equals(curName)) {
				LayerInfo.minScale = reader.getDoubleValue();
			} else if ("maxScale".equals(curName)) {
				LayerInfo.maxScale = reader.getDoubleValue();
			} else if ("legend".equals(curName)) {
				List<Legend> legendList = new ArrayList<Legend>();
				// A legend value that is not an array still produces an empty legend list rather
				// than null.
				nextToken = reader.getCurrentToken();
				if (nextToken == JsonToken.START_ARRAY) {
					while ((nextToken = reader.nextToken()) != JsonToken.END_ARRAY) {
						// Each element is parsed starting at its own START_OBJECT, which nextToken
						// in the loop condition has already reached.
						Legend temp__Legend = Legend.fromJson(reader);
						legendList.add(temp__Legend);
					}
				}
				LayerInfo.setLegend(legendList);
			} else {
				// No field found for key. Hence skip the children.
				reader.skipChildren();
			}

		}

		return LayerInfo;
	}
}
