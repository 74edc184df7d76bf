package com.esri.core.renderer;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.SlopeType;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * Use this object to optimize the clarity of terrain detail for an elevation
 * raster by creating a Hillshade effect. The hillshade simulates the cells in
 * an elevation raster being illuminated from a certain direction.
 */
public class HillshadeRenderer implements RasterRenderer {

	private static final long serialVersionUID = -1034759416674605085L;
	private static final String hillshadeType = "hillshade";

	/**
	 * The defaults are altitude 45, azimuth 315, and zfactor, pixel size factor and pixel size
	 * power all 1.
	 */
	protected double mAltitude = 45;
	protected double mAzimuth = 315;
	protected double mZFactor = 1;
	protected SlopeType mSlopeType = SlopeType.NONE;
	protected double mPixelSizeFactor = 1;
	protected double mPixelSizePower = 1;

	public HillshadeRenderer() {
		super();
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

	/**
	 * The type is written first. The slope type and each parameter follow only when set.
	 */
	protected void toJson(JsonGenerator w) throws Exception {
		EsriJsonUtils.writeOptionalString(w, "type", hillshadeType);

		// The slope type writes its own fields into this object; a null slope type leaves them
		// out.
		if (mSlopeType != null) {
			mSlopeType.toJson(w);
		}

		// hillshade-specific parameters...
		if (!Double.isNaN(mAltitude)) {
			EsriJsonUtils.writeDouble(w, "altitude", mAltitude);
		}
		if (!Double.isNaN(mAzimuth)) {
			EsriJsonUtils.writeDouble(w, "azimuth", mAzimuth);
		}
		if (!Double.isNaN(mZFactor)) {
			EsriJsonUtils.writeDouble(w, "zfactor", mZFactor);
		}
		if (!Double.isNaN(mPixelSizeFactor)) {
			EsriJsonUtils.writeDouble(w, "pixelSizeFactor", mPixelSizeFactor);
		}
		if (!Double.isNaN(mPixelSizePower)) {
			EsriJsonUtils.writeDouble(w, "pixelSizePower", mPixelSizePower);
		}
	}

	public double getAltitude() {
		return mAltitude;
	}

	/**
	 * Set the angle of the light above the horizon in degrees.
	 * 
	 * @param altitude
	 */
	public void setAltitude(double altitude) {
		mAltitude = altitude;
	}

	public double getAzimuth() {
		return mAzimuth;
	}

	/**
	 * Set the angle of the light source in degrees.
	 * 
	 * @param azimuth
	 */
	public void setAzimuth(double azimuth) {
		mAzimuth = azimuth;
	}

	public double getZfactor() {
		return mZFactor;
	}

	/**
	 * Set the vertical exaggeration to apply.
	 * 
	 * @param zfactor
	 */
	public void setZfactor(double zfactor) {
		mZFactor = zfactor;
	}

	public SlopeType getSlopeType() {
		return mSlopeType;
	}

	/**
	 * Set the slope type.
	 * 
	 * @param slopeType
	 */
	public void setSlopeType(SlopeType slopeType) {
		mSlopeType = slopeType;
	}

	public double getPixelSizeFactor() {
		return mPixelSizeFactor;
	}

	/**
	 * Multiplicative factor for calculating the mean elevation of raster cells
	 * in applying the pixelSizePower. The default is 1.
	 * 
	 * @param pixelSizeFactor
	 */
	public void setPixelSizeFactor(double pixelSizeFactor) {
		mPixelSizeFactor = pixelSizeFactor;
	}

	public double getPixelSizePower() {
		return mPixelSizePower;
	}

	/**
	 * Exponential value applied to mean calculation of an input cell and its
	 * eight adjacent cells.
	 * 
	 * @param pixelSizePower
	 */
	public void setPixelSizePower(double pixelSizePower) {
		mPixelSizePower = pixelSizePower;
	}

}
