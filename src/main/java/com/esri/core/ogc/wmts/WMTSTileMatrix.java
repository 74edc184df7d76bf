package com.esri.core.ogc.wmts;

import com.esri.core.ags.LOD;
import com.esri.core.ags.TileInfo;
import com.esri.core.geometry.Point;
import com.esri.core.ogc.OwsDescription;

/**
 * TileMatrix class represents one of the TileMatrixSet children in the
 * capabilities document.
 */
public class WMTSTileMatrix extends OwsDescription {

	private String identifier;
	private double scaleDenominator;
	private Point topLeftCorner;
	private int tileWidth;
	private int tileHeight;
	private int matrixWidth;
	private int matrixHeight;
	private boolean latLonOrder;

	public WMTSTileMatrix() {
	}

	/**
	 * Only the identifier, scale, origin and tile size are copied, so matrixWidth and matrixHeight
	 * stay 0 for matrices built from a TileInfo. Columns become tileWidth and rows become
	 * tileHeight.
	 */
	public WMTSTileMatrix(TileInfo tileInfo, LOD lod) {
		identifier = lod.getLevelValue();
		scaleDenominator = lod.getScale();
		topLeftCorner = tileInfo.getOrigin();
		tileWidth = tileInfo.getCols();
		tileHeight = tileInfo.getRows();
	}

	/**
	 * Gets the identifier.
	 * 
	 * @return the identifier
	 */
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * Gets the scale denominator.
	 * 
	 * @return the scale denominator
	 */
	public double getScaleDenominator() {
		return scaleDenominator;
	}

	/**
	 * Gets the top left corner.
	 * 
	 * @return the top left corner
	 */
	public Point getTopLeftCorner() {
		return topLeftCorner;
	}

	/**
	 * Gets the tile width.
	 * 
	 * @return the tile width
	 */
	public int getTileWidth() {
		return tileWidth;
	}

	/**
	 * Gets the tile height.
	 * 
	 * @return the tile height
	 */
	public int getTileHeight() {
		return tileHeight;
	}

	/**
	 * Gets the width of the matrix.
	 * 
	 * @return the width of the matrix
	 */
	public int getMatrixWidth() {
		return matrixWidth;
	}

	/**
	 * Gets the height of the matrix.
	 * 
	 * @return the height of the matrix
	 */
	public int getMatrixHeight() {
		return matrixHeight;
	}

	/**
	 * Dispatches on the tag that is closing, using the text gathered in mData, and then lets the
	 * base class finish the element. An empty tag leaves its field unchanged.
	 */
	@Override
	public void endElement(String localNames) {
		String tag = getCurrentTagName();
		if ("Identifier".equals(tag)) {
			setIdentifier(mData.toString());
		} else if ("ScaleDenominator".equals(tag)) {
			setScaleDenominator(mData.toString());
		} else if ("TopLeftCorner".equals(tag)) {
			setTopLeftCorner(mData.toString());
		} else if ("TileWidth".equals(tag)) {
			setTileWidth(mData.toString());
		} else if ("TileHeight".equals(tag)) {
			setTileHeight(mData.toString());
		} else if ("MatrixWidth".equals(tag)) {
			setMatrixWidth(mData.toString());
		} else if ("MatrixHeight".equals(tag)) {
			setMatrixHeight(mData.toString());
		}
		super.endElement(localNames);
	}

	/**
	 * Switches the top left corner to latitude/longitude coordinate order.
	 */
	void setLatLonOrder() {
		latLonOrder = true;
	}

	/**
	 * Sets the value for Identifier tag.
	 * 
	 * @param value
	 */
	private void setIdentifier(String value) {
		if (value != null && value.length() > 0) {
			identifier = value;
		}
	}

	/**
	 * Sets the value for ScaleDenominator.
	 * 
	 * @param value
	 */
	private void setScaleDenominator(String value) {
		if (value != null && value.length() > 0) {
			scaleDenominator = Double.parseDouble(value);
		}
	}

	/**
	 * Sets the value for TopLeftCorner tag.
	 * 
	 * @param value
	 */
	private void setTopLeftCorner(String value) {
		if (value != null && value.length() > 0) {
			String[] parts = value.split(" ");
			if (parts.length > 1) {
				if (latLonOrder) {
					topLeftCorner = new Point(Double.parseDouble(parts[1]),
							Double.parseDouble(parts[0]));
				} else {
					topLeftCorner = new Point(Double.parseDouble(parts[0]),
							Double.parseDouble(parts[1]));
				}
			}
		}
	}

	/**
	 * Sets the value for TileWidth tag.
	 * 
	 * @param value
	 */
	private void setTileWidth(String value) {
		if (value != null && value.length() > 0) {
			tileWidth = Integer.parseInt(value);
		}
	}

	/**
	 * Sets the value for TileHeight tag.
	 * 
	 * @param value
	 */
	private void setTileHeight(String value) {
		if (value != null && value.length() > 0) {
			tileHeight = Integer.parseInt(value);
		}
	}

	/**
	 * Sets the value for MatrixWidth tag.
	 * 
	 * @param value
	 * 
	 */
	private void setMatrixWidth(String value) {
		if (value != null && value.length() > 0) {
			matrixWidth = Integer.parseInt(value);
		}
	}

	/**
	 * Sets the value for MatrixHeight tag.
	 * 
	 * @param value
	 * 
	 */
	private void setMatrixHeight(String value) {
		if (value != null && value.length() > 0) {
			matrixHeight = Integer.parseInt(value);
		}
	}

}
