package com.esri.core.renderer;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.StringWriter;
import java.util.Arrays;

import org.codehaus.jackson.JsonGenerator;

/**
 * Use this renderer to select red, green, blue bands to specific red, green, and blue bands of 
 * rendering device in creating a color composite image.
 * 
 * <pre>{@code
 * RGBRenderer renderer = new RGBRenderer();
 * int [] bandIds =new int [] { 2, 5, 4};
 * renderer.setBandIds(bandIds);
 * 
 * }</pre>
 */
public class RGBRenderer implements RasterRenderer {

	private static final long serialVersionUID = -1034759416674605085L;
	private static final String rgbType = "rgb";

	private StretchParameters stretchParameters = null;
	/**
	 * bandIds starts empty and the setter rejects null.
	 */
	private int [] bandIds = new int [0];

	public RGBRenderer() {
		super();
	}

	/**
	 * Set the band IDs.
	 * 
	 * @param bandIds
	 * @throws IllegalArgumentException
	 *             If bandIds is null.
	 */
	public void setBandIds(int[] bandIds) {
		if (bandIds == null) {
			throw new IllegalArgumentException("Input bandIds cannot be null.");
		}

		// The array is copied, so later changes to the caller's array do not reach the renderer.
		this.bandIds = Arrays.copyOf(bandIds, bandIds.length);
	}

	/**
	 * Get a copy of the band IDs.
	 */
	public int[] getBandIds() {
		// A copy is returned, so callers cannot change the stored IDs.
		return Arrays.copyOf(this.bandIds, this.bandIds.length);
	}

	/**
	 * Get the stretching parameters applied to the rendering process.
	 */
	public StretchParameters getStretchParameters() {
		return this.stretchParameters;
	}

	/**
	 * Set the stretching parameters applied to the rendering process.
	 * 
	 * @param stretchParameters
	 *            stretch parameters used to modify the rendered image.
	 */
	public void setStretchParameters(StretchParameters stretchParameters) {
		this.stretchParameters = stretchParameters;
	}

	@Override
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator jw = EsriJsonUtils.createGenerator(writer);
		jw.writeStartObject();
		toJson(jw);
		jw.writeEndObject();
		jw.close();
		return writer.toString();
	}

	protected void toJson(JsonGenerator w) throws Exception {
		EsriJsonUtils.writeOptionalString(w, "type", rgbType);

		// An empty array leaves "bandIds" out entirely.
		if (bandIds != null && bandIds.length > 0) {
			EsriJsonUtils.writeIntArray(w, "bandIds", bandIds);
		}

		if (this.stretchParameters != null) {
			// The stretch parameters write their fields into this same object.
			this.stretchParameters.toJson(w);
		}

	}

}
