package com.esri.core.tasks.identify;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.EsriJsonUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a map service's "/identify" request: the geometry to identify with, the map
 * it is seen on (extent, size in pixels, dpi) and the pixel tolerance, and which layers to search.
 */
public class IdentifyParameters {

	/**
	 * The service's layer options, indexed by layer mode: 0 only the top-most layer with a result,
	 * 1 the visible layers, 2 all layers.
	 */
	private static final String[] LAYER_MODES = { "top", "visible", "all" };

	private Geometry geometry;
	private SpatialReference spatialReference;
	private int[] layers;
	private int layerMode;
	private int tolerance;
	private Envelope mapExtent;
	private int mapWidth;
	private int mapHeight;
	/**
	 * 96 dpi unless set.
	 */
	private int dpi = 96;
	private boolean returnGeometry = true;

	public IdentifyParameters() {
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	/**
	 * The spatial reference of the geometry and of the map extent.
	 */
	public void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}

	/**
	 * The service layer ids to search; all layers of the chosen mode when unset.
	 */
	public void setLayers(int[] layers) {
		this.layers = layers;
	}

	public void setLayerMode(int layerMode) {
		this.layerMode = layerMode;
	}

	/**
	 * The distance in screen pixels from the geometry within which features are found.
	 */
	public void setTolerance(int tolerance) {
		this.tolerance = tolerance;
	}

	public void setMapExtent(Envelope mapExtent) {
		this.mapExtent = mapExtent;
	}

	public void setMapWidth(int mapWidth) {
		this.mapWidth = mapWidth;
	}

	public void setMapHeight(int mapHeight) {
		this.mapHeight = mapHeight;
	}

	public void setDPI(int dpi) {
		this.dpi = dpi;
	}

	public void setReturnGeometry(boolean returnGeometry) {
		this.returnGeometry = returnGeometry;
	}

	/**
	 * A layer mode outside 0..2 counts as 0 (top).
	 */
	Map<String, String> generateRequestParams() throws Exception {
		// A linked map keeps the parameters in the order they are added.
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (geometry != null) {
			map.put("geometry", GeometryEngine.geometryToJson(spatialReference, geometry));
			map.put("geometryType", EsriJsonUtils.geometryTypeToString(geometry.getType()));
		}
		if (spatialReference != null) {
			map.put("sr", EsriJsonUtils.spatialReferenceToJson(spatialReference));
		}
		// For example, mode 1 gives "visible", while 5 or -1 give "top".
		String mode = LAYER_MODES[layerMode >= 0 && layerMode < LAYER_MODES.length ? layerMode : 0];
		// A null or empty id list sends the mode alone. Otherwise the ids are joined after
		// "mode:".
		map.put("layers", layers == null || layers.length == 0 ? mode : mode + ":" + EsriJsonUtils.joinIntArray(layers));
		map.put("tolerance", Integer.toString(tolerance));
		if (mapExtent != null) {
			// Sent in the order xmin,ymin,xmax,ymax; a null extent is left out.
			map.put("mapExtent", mapExtent.getXMin() + "," + mapExtent.getYMin() + "," + mapExtent.getXMax() + ","
					+ mapExtent.getYMax());
		}
		// For example "800,600,96". Width and height are sent as 0 when unset.
		map.put("imageDisplay", mapWidth + "," + mapHeight + "," + dpi);
		map.put("returnGeometry", Boolean.toString(returnGeometry));
		return map;
	}
}
