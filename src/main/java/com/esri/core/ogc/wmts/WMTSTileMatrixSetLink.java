package com.esri.core.ogc.wmts;

import com.esri.core.ogc.OwsItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * WMTSTileMatrixSetLink represents link information about the tile sets.
 */
public class WMTSTileMatrixSetLink extends OwsItem {

	/**
	 * Keyed by the TileMatrix identifier, so a repeated identifier keeps the last set of limits.
	 * The ids come back in no particular order.
	 */
	private Map<String, WMTSTileMatrixLimits> tileMatrixLimitsById = new HashMap<String, WMTSTileMatrixLimits>();
	private String tileMatrixSetIdentifier;
	private WMTSTileMatrixLimits currentLimits;

	/**
	 * Gets the identifier of the tile matrix set.
	 * 
	 * @return the identifier of the tile matrix set
	 */
	public String getTileMatrixSetIdentifier() {
		return tileMatrixSetIdentifier;
	}

	/**
	 * Sets the identifier of the tile matrix set.
	 * 
	 * @param tileMatrixSetIdentifier
	 */
	void setTileMatrixSetIdentifier(String tileMatrixSetIdentifier) {
		this.tileMatrixSetIdentifier = tileMatrixSetIdentifier;
	}

	/**
	 * Gets the tile matrix ids.
	 * 
	 * @return the tile matrix ids.
	 */
	public List<String> getTileMatrixIds() {
		return new ArrayList<String>(tileMatrixLimitsById.keySet());
	}

	/**
	 * Gets the tile matrix limits for the given matrix id.
	 * 
	 * @param tileMatrixId
	 * @return the tile matrix limits for the given matrix id.
	 */
	public WMTSTileMatrixLimits getTileMatrixLimitsById(String tileMatrixId) {
		return tileMatrixLimitsById.get(tileMatrixId);
	}

	@Override
	public void startElement(String localNames, Attributes atts) {
		super.startElement(localNames, atts);
		if ("TileMatrixLimits".equals(localNames)) {
			currentLimits = new WMTSTileMatrixLimits();
		}
	}

	/**
	 * A TileMatrixSet tag sets the set identifier without trimming. The limit fields are applied
	 * only inside an open TileMatrixLimits element, and non-numeric values throw
	 * NumberFormatException.
	 */
	@Override
	public void endElement(String localNames) {
		String tag = getCurrentTagName();
		if ("TileMatrixSet".equals(tag)) {
			this.setTileMatrixSetIdentifier(mData.toString());
		} else if ("TileMatrixLimits".equals(localNames)) {
			if (currentLimits != null) {
				tileMatrixLimitsById.put(
						currentLimits.getTileMatrixIdentifier(), currentLimits);
				currentLimits = null;
			}
		} else if ("TileMatrix".equals(tag)) {
			if (currentLimits != null) {
				currentLimits.setTileMatrixIdentifier(mData.toString());
			}
		} else if ("MinTileRow".equals(tag)) {
			if (currentLimits != null) {
				currentLimits.setMinTileRow(Integer.parseInt(mData.toString()));
			}
		} else if ("MaxTileRow".equals(tag)) {
			if (currentLimits != null) {
				currentLimits.setMaxTileRow(Integer.parseInt(mData.toString()));
			}
		} else if ("MinTileCol".equals(tag)) {
			if (currentLimits != null) {
				currentLimits.setMinTileCol(Integer.parseInt(mData.toString()));
			}
		} else if ("MaxTileCol".equals(tag)) {
			if (currentLimits != null) {
				currentLimits.setMaxTileCol(Integer.parseInt(mData.toString()));
			}
		}
		super.endElement(localNames);
	}

}
