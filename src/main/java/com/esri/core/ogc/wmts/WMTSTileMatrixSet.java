package com.esri.core.ogc.wmts;

import com.esri.core.ags.LOD;
import com.esri.core.ags.TileInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ogc.wms.BoundingBox;
import com.esri.core.ogc.OwsDescription;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.xml.sax.Attributes;

/**
 * WMTSTileMatrixSet represents the TileMatrixSet element that exists as a child
 * of Contents in the capabilities document.
 */
public class WMTSTileMatrixSet extends OwsDescription {

	private String identifier;
	private BoundingBox extentBuilder;
	private SpatialReference supportedCRS;
	private String supportedCrsCode;

	private WMTSTileMatrix currentTileMatrix;
	private Map<String, WMTSTileMatrix> tileMatrixByIdentifier = new HashMap<String, WMTSTileMatrix>();
	private TreeSet<WMTSTileMatrix> sortedTileMatrices = new TreeSet<WMTSTileMatrix>(
			new TileMatrixComparator());

	/**
	 * Scales are compared after rounding to 6 significant digits, so 1.0000001e6 and 1.0e6 count
	 * as equal. Because the TreeSet treats equal as duplicate, the second matrix is dropped from
	 * the sorted set but is still kept in the identifier map.
	 */
	public class TileMatrixComparator implements Comparator<WMTSTileMatrix> {

		@Override
		public int compare(WMTSTileMatrix o1, WMTSTileMatrix o2) {
			MathContext mc = new MathContext(6);
			BigDecimal s1 = new BigDecimal(o1.getScaleDenominator(), mc);
			BigDecimal s2 = new BigDecimal(o2.getScaleDenominator(), mc);

			// sort highest to lowest so that they can be retrieved in that
			// order.
			return s1.compareTo(s2) * -1;
		}

	}

	public WMTSTileMatrixSet() {
	}

	public WMTSTileMatrixSet(Envelope extent, TileInfo tileInfo, String identifier) {
		this.identifier = identifier;
		supportedCRS = tileInfo.getSpatialReference();
		extentBuilder = new BoundingBox();
		extentBuilder.setEnvelope(extent);
		extentBuilder.setCrs(BoundingBox.toCrs(supportedCRS, null));
		loadTileMatrices(tileInfo);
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
	 * Gets the supported CRS.
	 * 
	 * @return the supported CRS
	 */
	public SpatialReference getSupportedCRS() {
		return supportedCRS;
	}

	/**
	 * Gets the extent.
	 * 
	 * @return the extent
	 */
	public Envelope getExtent() {
		return extentBuilder != null ? extentBuilder.getEnvelope() : new Envelope();
	}

	/**
	 * Gets the list of tile matrices.
	 * 
	 * @return the tile matrices
	 */
	public List<WMTSTileMatrix> getTileMatrices() {
		// make a copy to prevent access to the sorted list.
		return new ArrayList<WMTSTileMatrix>(sortedTileMatrices);
	}

	/**
	 * Gets a tile matrix by its identifier.
	 * 
	 * @param identifier
	 * @return the tile matrix
	 */
	public WMTSTileMatrix getTileMatrix(String identifier) {
		return tileMatrixByIdentifier.get(identifier);
	}

	/**
	 * While a TileMatrix is open, every nested start tag is forwarded to it. The TileMatrix tag
	 * itself creates a new matrix, and the lat/lon switch is preset if SupportedCRS has already
	 * been read.
	 */
	@Override
	public void startElement(String localNames, Attributes atts) {
		super.startElement(localNames, atts);
		if (currentTileMatrix != null && !"TileMatrix".equals(localNames)) {
			// process current tile matrix.
			currentTileMatrix.startElement(localNames, atts);
		} else if ("TileMatrix".equals(localNames)) {
			// start a new tile matrix.
			currentTileMatrix = new WMTSTileMatrix();
			// initialize the tile matrix coordinate switch to LatLon order.
			if (supportedCrsCode != null && BoundingBox.isAxisOrderSwapped("1.3.0", supportedCrsCode)) {
				currentTileMatrix.setLatLonOrder();
			}
		} else if ("BoundingBox".equals(localNames)) {
			// build the extent for the tile matrix set.
			extentBuilder = new BoundingBox();
			extentBuilder.setEnvelope(new Envelope());
			applyBoundingBoxAttributes(atts);
		}
	}

	/**
	 * Nested end tags are forwarded to the open matrix, so its Identifier does not overwrite the
	 * set's identifier. When a TileMatrix closes, it is stored under its identifier (a later
	 * duplicate replaces the earlier one) and then added to the sorted set.
	 */
	@Override
	public void endElement(String localNames) {
		String tag = getCurrentTagName();
		if (currentTileMatrix != null && !"TileMatrix".equals(tag)) {
			currentTileMatrix.endElement(localNames);
		} else if (tag.equals("Identifier")) {
			setIdentifier(mData.toString().trim());
		} else if (tag.equals("LowerCorner")) {
			setLowerCorner(mData.toString());
		} else if (tag.equals("UpperCorner")) {
			setUpperCorner(mData.toString());
		} else if ("SupportedCRS".equals(tag)) {
			setSupportedCrs(mData.toString());
		} else if ("TileMatrix".equals(tag)) {
			if (currentTileMatrix != null) {
				// end processing the current tile matrix.
				tileMatrixByIdentifier.put(currentTileMatrix.getIdentifier(),
						currentTileMatrix);
				sortedTileMatrices.add(currentTileMatrix);
				currentTileMatrix = null;
			}
		}
		super.endElement(localNames);
	}

	@Override
	public void characters(char[] chars, int start, int length) {
		// Text is fed both to the open matrix and to this parser's own buffer, because both keep
		// their own mData.
		if (currentTileMatrix != null) {
			currentTileMatrix.characters(chars, start, length);
		}
		super.characters(chars, start, length);
	}

	/**
	 * Sets the value for supported CRS tag.
	 * 
	 * @param value
	 */
	private void setSupportedCrs(String value) {
		supportedCrsCode = normalizeCrs(value);
		supportedCRS = SpatialReference
				.create(BoundingBox.toWkid(supportedCrsCode));
		// Covers the case where SupportedCRS is read while a matrix is already open, so that
		// matrix also uses the swapped axis order.
		if (currentTileMatrix != null && BoundingBox.isAxisOrderSwapped("1.3.0", supportedCrsCode)) {
			// Update the status of the current tile matrix.
			// Support for CRS with changed coordinate ordering.
			currentTileMatrix.setLatLonOrder();
		}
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
	 * Applies the crs from the bounding box.
	 * 
	 * @param attributes
	 */
	private void applyBoundingBoxAttributes(Attributes attributes) {
		if (extentBuilder != null) {
			extentBuilder.setCrs(normalizeCrs(attributes.getValue("crs")));// use crs from Envelope if available.
		}
	}

	/**
	 * Strips url from the CRS value and reformats it to the usual EPSG:WKID.
	 * Alter CRS values that do not conform inorder for ArcGIS to understand.
	 * 
	 * @param value
	 * @return the normalized CRS, or an empty string
	 */
	private String normalizeCrs(String value) {
		String normalized = "";
		if (value != null && value.toLowerCase().contains("epsg")) {
			String[] parts = value.split(":");
			int wkid = 0;
			try {
				wkid = Integer.parseInt(parts[parts.length - 1]);
			} catch (NumberFormatException e) {
			}
			// 900913 is an unofficial code for Web Mercator.
			if (wkid == 900913) {
				wkid = SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE_10;
			}
			if (wkid > 0) {
				normalized = "EPSG:" + wkid;
			}
		}
		return normalized;
	}

	/**
	 * Sets the value for UpperCorner tag.
	 * 
	 * @param value 
	 */
	private void setUpperCorner(String value) {
		if (extentBuilder != null) {
			Envelope env = extentBuilder.getEnvelope();
			// Split on single spaces, this accepts exactly two parts read as x y, with no axis
			// swap. Any other count is ignored.
			String[] parts = value.split(" ");
			if (parts.length == 2) {
				env.setXMax(Double.parseDouble(parts[0]));
				env.setYMax(Double.parseDouble(parts[1]));
			}
		}
	}

	/**
	 * Sets the value for LowerCorner tag.
	 * 
	 * @param value 
	 */
	private void setLowerCorner(String value) {
		if (extentBuilder != null) {
			Envelope env = extentBuilder.getEnvelope();
			String[] parts = value.split(" ");
			if (parts.length == 2) {
				env.setXMin(Double.parseDouble(parts[0]));
				env.setYMin(Double.parseDouble(parts[1]));
			}
		}
	}

	/**
	 * Loads information about the available tile matrices.
	 * 
	 * @param tileInfo
	 */
	private void loadTileMatrices(TileInfo tileInfo) {
		// Each LOD is keyed by its level value. LODs whose scales match to 6 digits are collapsed
		// in the sorted set.
		for (LOD lod : tileInfo.getLODs()) {
			WMTSTileMatrix tileMatrix = new WMTSTileMatrix(tileInfo, lod);
			tileMatrixByIdentifier.put(lod.getLevelValue(), tileMatrix);
			sortedTileMatrices.add(tileMatrix);
		}
	}

}
