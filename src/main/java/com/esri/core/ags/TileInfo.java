package com.esri.core.ags;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.EsriJsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The tiling scheme of a cached service: tile size, origin, dpi, spatial reference and the levels
 * of detail, as the service's "tileInfo" describes them.
 */
public class TileInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int rows;
	private int cols;
	private int dpi;
	private Point origin;
	private SpatialReference spatialReference;
	/**
	 * Defaults to empty so getLODs never returns null when "lods" is missing.
	 */
	private List<LOD> lods = new ArrayList<LOD>();

	/**
	 * The levels in the order the service lists them; empty when it lists none.
	 */
	public List<LOD> getLODs() {
		return lods;
	}

	/**
	 * The upper left corner of the tiling scheme, in the spatial reference below.
	 */
	public Point getOrigin() {
		return origin;
	}

	public int getDPI() {
		return dpi;
	}

	/**
	 * Tile width in pixels.
	 */
	public int getCols() {
		return cols;
	}

	/**
	 * Tile height in pixels.
	 */
	public int getRows() {
		return rows;
	}

	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	/**
	 * Reads a "tileInfo" object. Returns null unless the parser is at the start of an object.
	 */
	public static TileInfo fromJson(JsonParser parser) throws Exception {
		if (!EsriJsonUtils.atStartObject(parser)) {
			return null;
		}
		TileInfo tileInfo = new TileInfo();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String key = parser.getCurrentName();
			// Moves onto the value. Missing rows, cols or dpi stay 0.
			parser.nextToken();
			if ("rows".equals(key)) {
				tileInfo.rows = parser.getIntValue();
			} else if ("cols".equals(key)) {
				tileInfo.cols = parser.getIntValue();
			} else if ("dpi".equals(key)) {
				tileInfo.dpi = parser.getIntValue();
			} else if ("origin".equals(key)) {
				tileInfo.origin = readPoint(parser);
			} else if ("spatialReference".equals(key)) {
				tileInfo.spatialReference = SpatialReference.fromJson(parser);
			} else if ("lods".equals(key) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
				while (parser.nextToken() != JsonToken.END_ARRAY) {
					// Entries for which LOD.fromJson gives null are kept in the list as null.
					tileInfo.lods.add(LOD.fromJson(parser));
				}
			} else {
				parser.skipChildren();
			}
		}
		return tileInfo;
	}

	/**
	 * Reads {"x":..,"y":..}; other members of the object are skipped.
	 */
	private static Point readPoint(JsonParser parser) throws Exception {
		// A non-object origin gives null.
		if (!EsriJsonUtils.atStartObject(parser)) {
			return null;
		}
		// A missing x or y reads as 0, so an origin object always yields a point.
		double x = 0, y = 0;
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String key = parser.getCurrentName();
			parser.nextToken();
			if ("x".equals(key)) {
				x = parser.getDoubleValue();
			} else if ("y".equals(key)) {
				y = parser.getDoubleValue();
			} else {
				parser.skipChildren();
			}
		}
		// The point carries no spatial reference; use getSpatialReference for that.
		return new Point(x, y);
	}

	@Override
	public String toString() {
		return "TileInfo [rows=" + rows + ", cols=" + cols + ", dpi=" + dpi + ", origin=" + origin + ", lods=" + lods + "]";
	}
}
