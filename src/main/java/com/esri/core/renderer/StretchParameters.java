package com.esri.core.renderer;

import com.esri.core.internal.util.EsriJsonUtils;

import org.codehaus.jackson.JsonGenerator;

/**
 * An abstract class for StretchType parameters.
 */
public abstract class StretchParameters {

  /**
   * The stretch type: MINIMUM_MAXIMUM(1), STANDARD_DEVIATION(2),
   * HISTOGRAM_EQUALIZATION(3), PERCENT_CLIP (4), or NONE (0).
   */
  public static enum StretchType {
    /**
     * The stretch type has not been set.
     */
    NONE(0),
    /**
     * The minimum maximum value for the current bands is between the defined
     * minimum and maximum values.
     */
    MINIMUM_MAXIMUM(1),
    /**
     * Defined per band by the mean or average, divided by the determined
     * standard deviation.
     */
    STANDARD_DEVIATION(2),
    /**
     * All cell values have a similar number of cells.
     */
    HISTOGRAM_EQUALIZATION(3),
    /**
     * Clipping around the mean values.
     */
    PERCENT_CLIP(4);

    /**
     * The numeric code written as "stretchType"; NONE writes 0.
     */
    private int code;

    private StretchType(int code) {
      this.code = code;
    }

    /**
     * Writes only the type field, into an object the caller has already opened.
     */
    void toJson(JsonGenerator jg) throws Exception {
      EsriJsonUtils.writeInt(jg, "stretchType", code);
    }
  }

  /**
   * The minimum and maximum values for the current bands within a defined range
   * of values.
   */
  public final static class MinMaxStretchParameters
      extends
        StretchParameters {

    /**
     * Creates MINIMUM_MAXIMUM stretch type.
     */
    public MinMaxStretchParameters() {
      super();
      // Set after the base constructor has set NONE, so these instances never report NONE.
      mType = StretchType.MINIMUM_MAXIMUM;
    }
  }

  /**
   * Defined per band by the mean or average, multiplied by the determined
   * standard deviation.
   */
  public final static class StdDevStretchParameters
      extends
        StretchParameters {

    /**
     * The number of standard deviations from the mean. The default deviation is
     * 2.
     */
    private double stdDev = 2.0;

    /**
     * Creates STANDARD_DEVIATION stretch type.
     */
    public StdDevStretchParameters() {
      super();
      mType = StretchType.STANDARD_DEVIATION;
    }

    @Override
    void toJson(JsonGenerator jg) throws Exception {
      super.toJson(jg);

      // Always written, and 2.0 unless it has been changed.
      EsriJsonUtils.writeDouble(jg, "stdDev", stdDev);
    }

    /**
     * Sets the standard deviation. The default standard deviation is 2.
     *
     * @param stdDev
     *          The standard deviation.
     */
    public void setStdDev(double stdDev) {
      this.stdDev = stdDev;
    }

    /**
     * Gets the current standard deviation.
     *
     * @return The standard deviation.
     */
    public double getStdDev() {
      return stdDev;
    }
  }

  /**
   * All cell values will have a similar count.
   */
  public final static class HistogramStretchParamaeters
      extends
        StretchParameters {

    /**
     * Creates HISTOGRAM_EQUALIZATION stretch type.
     */
    public HistogramStretchParamaeters() {
      super();
      mType = StretchType.HISTOGRAM_EQUALIZATION;
    }
  }

  /**
   * Clips a percentage of cell values (either equally from each side, or
   * defined based on minClip and maxClip) that exceed a defined clipping range.
   */
  public final static class ClipStretchParameters
      extends
        StretchParameters {

    /**
     * Minimum linear clip in a percentage. Can be used in combination with
     * maxclip.
     */
    private double minClip = -1.0;
    /**
     * Maximum linear clip in a percentage. Can be used in combination with
     * minClip.
     */
    private double maxClip = -1.0;

    /**
     * Creates PERCENT_CLIP stretch type.
     */
    public ClipStretchParameters() {
      super();
      mType = StretchType.PERCENT_CLIP;
    }

    @Override
    void toJson(JsonGenerator jg) throws Exception {
      super.toJson(jg);

      // -1 marks an unset clip. Only positive values are written, so a zero or negative clip is
      // omitted, and either clip can be sent without the other.
      if (minClip > 0) {
        EsriJsonUtils.writeDouble(jg, "minClip", minClip);
      }
      if (maxClip > 0) {
        EsriJsonUtils.writeDouble(jg, "maxClip", maxClip);
      }
    }

    /**
     * Sets the minimum clip. Minimum linear clip in a percentage. Use this in
     * combination with maxclip.
     *
     * @param minClip
     *          The minimum cutoff (minclip), which represents a percentage
     *          between 0 and 1 (exclusive) describing the range of values of
     *          the pixels in a source image that are to be clipped. If the
     *          upper-end of a pixel value histogram represents 100 percent, the
     *          minClip parameter will be represented by a height greater than 0
     *          and less than 1, where 0 represents zero pixel frequency, and 1
     *          represents 100 percent pixel frequency. This height describes
     *          the range of values from the maximum value of pixels in a source
     *          image to the minimum value.
     * @see #setMaxClip(double)
     */
    public void setMinClip(double minClip) {
      // Stored without a range check.
      this.minClip = minClip;
    }

    /**
     * Gets the minimum clip. See setMinClip(double).
     *
     * @return The minimum clip percentage.
     */
    public double getMinClip() {
      return minClip;
    }

    /**
     * Sets the maximum clip. See setMinClip(double).
     *
     * @param maxClip
     *          The maximum clip percentage.
     */
    public void setMaxClip(double maxClip) {
      this.maxClip = maxClip;
    }

    /**
     * Gets the maximum clip.
     *
     * @return The maximum clip.
     */
    public double getMaxClip() {
      return maxClip;
    }
  }

  /**
   * The stretch type for the renderer. A StretchParameters object for one of
   * the StrechType types must be set for the stretch parameters to be used.
   */
  protected StretchType mType = StretchType.NONE;

  /**
   * The gamma value for the rasterREST object. The gamma transformation
   * parameter like the exponent in Y = X^γ. Typically γ is value
   * between 0 and 1
   */
  protected double mGamma = -1.0;

  /**
   * Writes fields into the enclosing object, not a nested one. Subclasses call this first and then
   * append their own keys. "gamma" is always written, as -1.0 when it was never set.
   */
  void toJson(JsonGenerator jg) throws Exception {

    mType.toJson(jg);
    EsriJsonUtils.writeDouble(jg, "gamma", mGamma);
  }

  /**
   * Sets the gamma value which is like the exponent in Y = X^γ.
   *
   * @param gamma
   *          A Double that is between 0 and 1
   */
  public void setGamma(double gamma) {
    // Not validated; any double is stored and serialized.
    mGamma = gamma;
  }

  /**
   * Get The gamma value for the raster REST object.
   * <p>
   * The gamma transformation parameter like the exponent in Y = X^γ
   * Typically γ is value between 0 and 1.
   */
  public double getGamma() {
    return mGamma;
  }

  /**
   * Returns the type of stretch.
   * @return the StretchType
   */
  public StretchType getType() {
    return mType;
  }
}
