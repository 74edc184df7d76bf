package com.esri.core.renderer;

import com.esri.core.internal.util.ArrayUtils;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.raster.FunctionRasterSource;
import com.esri.core.raster.RasterSource;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * The blend renderer shades the image with color blends.
 * It needs an elevation source to display the blend effects.
 * 
 */

public class BlendRenderer extends HillshadeRenderer {

  /**
   * The blend renderer type.
   */
  private static final String TYPE_BLEND = "blend";

  private RasterSource elevationSource;
  private double[] minValues;
  private double[] maxValues;
  /**
   * Unlike the NaN defaults checked below, -1 is not NaN. Gamma is therefore written as -1 unless
   * a caller sets it to NaN.
   */
  private double gamma = -1;

  /**
   * Construct a blend renderer instance.
   */
  public BlendRenderer() {
    super();
  }

  @Override
  public String toJson() throws Exception {
    StringWriter writer = new StringWriter();
    JsonGenerator jsonGen = EsriJsonUtils.createGenerator(writer);
    jsonGen.writeStartObject();
    toJson(jsonGen);
    jsonGen.writeEndObject();
    jsonGen.close();
    return writer.toString();
  }

  @Override
  protected void toJson(JsonGenerator jg) throws Exception {
    // No inherited toJson is called, so only the fields below are written. rotationType and
    // rotationExpression never appear for a blend renderer.
    EsriJsonUtils.writeOptionalString(jg, BaseRenderer.TYPE, TYPE_BLEND);
    // Inherited hillshade settings are written only when set, with NaN marking an unset value.
    if (mSlopeType != null) {
      mSlopeType.toJson(jg);
    }
    if (!Double.isNaN(mAltitude)) {
      EsriJsonUtils.writeDouble(jg, "altitude", mAltitude);
    }
    if (!Double.isNaN(mAzimuth)) {
      EsriJsonUtils.writeDouble(jg, "azimuth", mAzimuth);
    }
    if (!Double.isNaN(mZFactor)) {
      EsriJsonUtils.writeDouble(jg, "zfactor", mZFactor);
    }
    if (!Double.isNaN(mPixelSizeFactor)) {
      EsriJsonUtils.writeDouble(jg, "pixelSizeFactor", mPixelSizeFactor);
    }
    if (!Double.isNaN(mPixelSizePower)) {
      EsriJsonUtils.writeDouble(jg, "pixelSizePower", mPixelSizePower);
    }
    if (!Double.isNaN(gamma)) {
      EsriJsonUtils.writeDouble(jg, "gamma", gamma);
    }
    // Arrays for which ArrayUtils.isEmpty holds are left out.
    if (!ArrayUtils.isEmpty(minValues)) {
      EsriJsonUtils.writeDoubleArray(jg, "minValues", minValues);
    }
    if (!ArrayUtils.isEmpty(maxValues)) {
      EsriJsonUtils.writeDoubleArray(jg, "maxValues", maxValues);
    }
    if (elevationSource != null) {
      // The source is referenced by its native id. An id of 0, as from a disposed
      // FileRasterSource, leaves the field out.
      long esId = elevationSource.getId();
      if (esId != 0) {
        EsriJsonUtils.writeLong(jg, "elevationSource", elevationSource.getId());
      }
    }
  }

  /**
   * Gets the elevation source of the renderer.
   * If the renderer is applied to a function raster
   * source, the elevation source must be one of the raster
   * functions in the chain defined by that raster
   * source. Otherwise the elevation source shall be
   * a file raster. At the 10.2.4 release, only file raster
   * is supported.
   * 
   * @return The elevation raster source.
   */
  public RasterSource getElevationSource() {
    return elevationSource;
  }

  /**
   * Sets the elevation source of the renderer.
   * If the renderer is applied to a function raster
   * source, the elevation source must be one of the raster
   * functions in the chain defined by that raster
   * source. Otherwise the elevation source shall be
   * a file raster. At the 10.2.4 release, only file raster
   * is supported.
   * 
   * @param elevationSource The source to be set.
   */
  public void setElevationSource(RasterSource elevationSource) {
    // A FunctionRasterSource is not stored: a message is printed and the previous elevation source
    // is kept. Any other value, including null, replaces it.
    if (elevationSource instanceof FunctionRasterSource) {
      System.out.println("At the 10.2.4 release, " + "BlendRenderer only supports FileRasterSources as elevation sources.");
    } else {
      this.elevationSource = elevationSource;
    }
  }

  /**
   * Gets per band minimum statistics values within which a clipping is applied,
   * before stretching, to the raw pixel values.
   * 
   * @return The min statistical values.
   */
  public double[] getMinValues() {
    return minValues;
  }

  /**
   * Sets per band minimum statistics values within which a clipping is applied,
   * before stretching, to the raw pixel values.
   * 
   * @param minValues The min statistical values.
   */
  public void setMinValues(double[] minValues) {
    this.minValues = minValues;
  }

  /**
   * Gets per band maximum statistics values within which a clipping is applied,
   * before stretching, to the raw pixel values.
   * 
   * @return The max statistical values.
   */
  public double[] getMaxValues() {
    return maxValues;
  }

  /**
   * Sets per band maximum statistics values within which a clipping is applied,
   * before stretching, to the raw pixel values.
   * 
   * @param maxValues
   */
  public void setMaxValues(double[] maxValues) {
    this.maxValues = maxValues;
  }

  /**
   * Gets the gamma value.
   * 
   * @return
   */
  public double getGamma() {
    return gamma;
  }

  /**
   * Sets the gamma value.
   * 
   * @param gamma
   */
  public void setGamma(double gamma) {
    this.gamma = gamma;
  }
}
