package com.esri.core.ags;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * One level of detail of a tiling scheme: its level, scale and resolution (map units per pixel).
 */
public class LOD implements Serializable {

	private static final long serialVersionUID = 1L;

	private int level;
	private String levelValue;
	private double resolution;
	private double scale;

	public double getResolution() {
		return resolution;
	}

	public double getScale() {
		return scale;
	}

	/**
	 * The level's identifier: "levelValue" when the JSON has one, otherwise the level number.
	 */
	public String getLevelValue() {
		return levelValue != null ? levelValue : String.valueOf(level);
	}

	/**
	 * Reads one entry of a tile info's "lods" array. Returns null unless the parser is at the
	 * start of an object.
	 */
	public static LOD fromJson(JsonParser parser) throws Exception {
		if (!EsriJsonUtils.atStartObject(parser)) {
			return null;
		}
		LOD lod = new LOD();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String key = parser.getCurrentName();
			// Moves onto the value; keys that are missing leave their fields at 0 or null.
			parser.nextToken();
			if ("level".equals(key)) {
				lod.level = parser.getIntValue();
			} else if ("levelValue".equals(key)) {
				// getText keeps levelValue as written, even when the JSON holds a number.
				lod.levelValue = parser.getText();
			} else if ("resolution".equals(key)) {
				lod.resolution = parser.getDoubleValue();
			} else if ("scale".equals(key)) {
				lod.scale = parser.getDoubleValue();
			} else {
				// skipChildren consumes a nested object or array whole. On a scalar it does
				// nothing.
				parser.skipChildren();
			}
		}
		return lod;
	}

	@Override
	public String toString() {
		return "LOD [level=" + getLevelValue() + ", resolution=" + resolution + ", scale=" + scale + "]";
	}
}
