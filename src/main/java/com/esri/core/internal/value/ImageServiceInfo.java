package com.esri.core.internal.value;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.ImageServiceParameters;
import com.esri.core.map.TimeInfo;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The description of an image service (its REST resource with f=json).
 */
public class ImageServiceInfo extends MosaicInfo {
	private static final long serialVersionUID = 1L;

	private String name;

	private MapGeometry fullExtent;

	private Envelope initialExtent;

	private double minScale;

	private double maxScale;

	private double pixelSizeX;

	private double pixelSizeY;

	private ImageServiceParameters.PIXEL_TYPE pixelType;

	private int bandCount;

	private String copyrightText;

	private TimeInfo timeInfo;

	/**
	 * "fullExtent" is used when given, else "extent"; the initial extent falls back to the full
	 * one. Unknown fields are skipped.
	 */
	static ImageServiceInfo parse(JsonParser parser, String url) throws Exception {
		// A parser that is not at the start of an object gives null instead of an exception.
		if (!EsriJsonUtils.atStartObject(parser)) {
			return null;
		}
		// Fields the JSON lacks keep 0 or null; mosaic method and operation keep -1.
		ImageServiceInfo info = new ImageServiceInfo();
		// Kept aside until the loop ends, because "fullExtent" may come before or after "extent".
		MapGeometry extent = null;
		MapGeometry initial = null;
		// Each turn reads one field name, steps to its value and consumes it; the loop stops at
		// the object's closing brace.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String field = parser.getCurrentName();
			// Moves onto the value, so each branch reads it directly, and skipChildren drops an
			// unknown object or array whole.
			parser.nextToken();
			if ("name".equals(field)) {
				info.name = parser.getText();
			} else if ("extent".equals(field)) {
				extent = EsriJsonUtils.readMapGeometry(parser);
			} else if ("fullExtent".equals(field)) {
				info.fullExtent = EsriJsonUtils.readMapGeometry(parser);
			} else if ("initialExtent".equals(field)) {
				initial = EsriJsonUtils.readMapGeometry(parser);
			} else if ("minScale".equals(field)) {
				info.minScale = parser.getDoubleValue();
			} else if ("maxScale".equals(field)) {
				info.maxScale = parser.getDoubleValue();
			} else if ("pixelSizeX".equals(field)) {
				info.pixelSizeX = parser.getDoubleValue();
			} else if ("pixelSizeY".equals(field)) {
				info.pixelSizeY = parser.getDoubleValue();
			} else if ("pixelType".equals(field)) {
				info.pixelType = toPixelType(parser.getText());
			} else if ("bandCount".equals(field)) {
				info.bandCount = parser.getIntValue();
			} else if ("copyrightText".equals(field)) {
				info.copyrightText = parser.getText();
			} else if ("timeInfo".equals(field)) {
				info.timeInfo = TimeInfo.fromJson(parser);
			} else if ("defaultMosaicMethod".equals(field)) {
				// Unknown method or operator names become -1 through MosaicInfo's lookups.
				info.method = toMethod(parser.getText());
			} else if ("mosaicOperator".equals(field)) {
				info.operation = toOperation(parser.getText());
			} else if ("sortField".equals(field)) {
				info.sortField = parser.getText();
			} else if ("sortValue".equals(field)) {
				// A JSON null gives a null sortValue rather than the text "null".
				info.sortValue = parser.getCurrentToken() == JsonToken.VALUE_NULL ? null : parser.getText();
			} else {
				parser.skipChildren();
			}
		}
		// Example: when only "extent" is present, fullExtent takes it, and with no "initialExtent"
		// the initial extent becomes that same envelope.
		if (info.fullExtent == null) {
			info.fullExtent = extent;
		}
		if (initial == null) {
			initial = info.fullExtent;
		}
		// An initial geometry that is not an Envelope leaves initialExtent null.
		if (initial != null && initial.getGeometry() instanceof Envelope) {
			info.initialExtent = (Envelope) initial.getGeometry();
		}
		return info;
	}

	/**
	 * valueOf matches constant names exactly; a null or unmatched name throws, and that gives
	 * UNKNOWN.
	 */
	private static ImageServiceParameters.PIXEL_TYPE toPixelType(String s) {
		try {
			return ImageServiceParameters.PIXEL_TYPE.valueOf(s);
		} catch (RuntimeException e) {
			return ImageServiceParameters.PIXEL_TYPE.UNKNOWN;
		}
	}

	public String getName() {
		return name;
	}

	public MapGeometry getFullExtent() {
		return fullExtent;
	}

	public Envelope getInitialExtent() {
		return initialExtent;
	}

	public double getMinScale() {
		return minScale;
	}

	public double getMaxScale() {
		return maxScale;
	}

	public double getPixelSizeX() {
		return pixelSizeX;
	}

	public double getPixelSizeY() {
		return pixelSizeY;
	}

	public ImageServiceParameters.PIXEL_TYPE getPixelType() {
		return pixelType;
	}

	public int getBandCount() {
		return bandCount;
	}

	public String getCopyrightText() {
		return copyrightText;
	}

	public TimeInfo getTimeInfo() {
		return timeInfo;
	}
}
