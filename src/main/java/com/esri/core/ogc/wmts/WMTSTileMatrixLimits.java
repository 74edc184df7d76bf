/*
 * Holds the tile-row and tile-column range that one tile matrix, named by its identifier, has
 * tiles for. Getters are public but setters are package-private, so only code in this package
 * fills an instance; any field never set reads as null or 0.
 */
package com.esri.core.ogc.wmts;

/**
 * The rows and columns of one tile matrix that a layer has tiles for.
 */
public class WMTSTileMatrixLimits {

	private String tileMatrixIdentifier;
	private int minTileRow;
	private int maxTileRow;
	private int minTileCol;
	private int maxTileCol;

	public String getTileMatrixIdentifier() {
		return tileMatrixIdentifier;
	}

	void setTileMatrixIdentifier(String tileMatrixIdentifier) {
		this.tileMatrixIdentifier = tileMatrixIdentifier;
	}

	public int getMinTileRow() {
		return minTileRow;
	}

	void setMinTileRow(int minTileRow) {
		this.minTileRow = minTileRow;
	}

	public int getMaxTileRow() {
		return maxTileRow;
	}

	void setMaxTileRow(int maxTileRow) {
		this.maxTileRow = maxTileRow;
	}

	public int getMinTileCol() {
		return minTileCol;
	}

	void setMinTileCol(int minTileCol) {
		this.minTileCol = minTileCol;
	}

	public int getMaxTileCol() {
		return maxTileCol;
	}

	void setMaxTileCol(int maxTileCol) {
		this.maxTileCol = maxTileCol;
	}
}
