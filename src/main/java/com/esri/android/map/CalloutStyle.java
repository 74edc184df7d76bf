package com.esri.android.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;

/**
 * This object holds all values relating to a callout's style.
 * 
 */
public class CalloutStyle {

  static final int DEFAULT_INSET = 0;
  private static final int DEFAULT_CORNER_CURVE = 5;

  private int cornerCurve = DEFAULT_CORNER_CURVE;
  private int titleTextColor = Color.BLACK;
  private int titleTextSize = 10;
  private int titleTextStyle = 0;
  private Typeface titleTextTypeFace = Typeface.DEFAULT;
  private int backgroundColor = -1;
  private int backgroundAlpha = 255;
  private int frameColor = Color.BLACK;

  private int storedAnchor = DEFAULT_CORNER_CURVE;
  private int maxWidth = 0;
  private int maxHeight = 0;
  private boolean anchorOverride = false;

  /**
   * Instantiate a new instance using default values.
   */
  public CalloutStyle() {
    // use default values
  }

  /**
   * Instantiate a new instance using default values, with the corner curve
   * taken as dp.
   * 
   * @param context
   */
  public CalloutStyle(Context context) {
    // Only the corner curve is converted from dp here. Other defaults stay as raw values.
    this.cornerCurve = dpToPx(this.cornerCurve, context);
  }

  /**
   * @see android.view.View#View(Context, AttributeSet)
   * @param context
   * @param attrs
   */
  public CalloutStyle(Context context, AttributeSet attrs) {

    this.maxWidth = resolveDimension(context, attrs, "maxWidthDp", "maxWidth",
        this.maxWidth);
    this.maxHeight = resolveDimension(context, attrs, "maxHeightDp", "maxHeight",
        this.maxHeight);

    this.backgroundColor = resolveColor(context, attrs, "backgroundColor",
        this.backgroundColor);

    // a default value is used if none is set
    this.backgroundAlpha = attrs.getAttributeIntValue(null, "backgroundAlpha",
        this.backgroundAlpha);

    this.frameColor = resolveColor(context, attrs, "frameColor", this.frameColor);

    this.titleTextColor = resolveColor(context, attrs, "titleTextColor",
        this.titleTextColor);

    this.titleTextSize = attrs.getAttributeIntValue(null, "titleTextSize",
        this.titleTextSize);

    this.titleTextStyle = attrs.getAttributeIntValue(null, "titleTextStyle",
        this.titleTextStyle);

    // A missing typeface attribute gives a null family name, and style 0 is normal. This replaces
    // the Typeface.DEFAULT initializer.
    this.titleTextTypeFace = Typeface.create(
        attrs.getAttributeValue(null, "titleTextTypeface"), 0);

    this.cornerCurve = resolveDimension(context, attrs, "cornerCurveDp",
        "cornerCurve", this.cornerCurve);

    this.setAnchor(
        attrs.getAttributeIntValue(null, "anchor", this.storedAnchor));
  }

  private int resolveDimension(Context context, AttributeSet attrs,
      String valueDp, String value, int defaultValue) {
    // A dp attribute wins only if it is positive. Otherwise the raw pixel attribute is used as
    // given. If both are missing, the default is treated as dp and converted. For example,
    // maxWidth 0 gives 0.
    int res = attrs.getAttributeIntValue(null, valueDp, -1); // -1 marks a
                                                             // missing
                                                             // attribute
    if (res > 0) {
      res = dpToPx(res, context);
    } else {
      res = attrs.getAttributeIntValue(null, value, -1);

      if (res < 0) { // not present as attribute
        res = dpToPx(defaultValue, context);
      }
    }

    return res;
  }

  private int resolveColor(Context context, AttributeSet attrs,
      String colorAttributeName, int defaultValue) {
    // try resource vs color
    int color = attrs.getAttributeResourceValue(null, colorAttributeName, -1);

    // A resource reference is resolved through the context. Otherwise the attribute is read as a
    // literal int color, falling back to the default.
    if (color > -1) {
      color = context.getResources().getColor(color);
    } else {
      color = attrs.getAttributeIntValue(null, colorAttributeName, defaultValue);
    }

    return color;
  }

  /**
   * @return the cornerCurve
   */
  public int getCornerCurve() {
    return this.cornerCurve;
  }

  /**
   * @param context
   * @see #getCornerCurve()
   * @return the cornerCurve (in dp)
   */
  public int getCornerCurveDp(Context context) {
    return pxToDp(this.cornerCurve, context);
  }

  /**
   * @param cornerCurve
   *          the cornerCurve to set
   */
  public void setCornerCurve(int cornerCurve) {
    this.cornerCurve = cornerCurve;
  }

  /**
   * Sets the corner curve. Passed values are considered as dp.
   * 
   * @param cornerCurve
   * @param context
   * @see #setCornerCurve(int)
   */
  public void setCornerCurveDp(int cornerCurve, Context context) {
    this.cornerCurve = dpToPx(cornerCurve, context);
  }

  /**
   * @return the titleTextColor
   * @deprecated This attribute is not used any longer.
   */
  @Deprecated
  public int getTitleTextColor() {
    return this.titleTextColor;
  }

  /**
   * @param titleTextColor
   *          the titleTextColor to set
   * @deprecated This attribute is not used any longer.
   */
  @Deprecated
  public void setTitleTextColor(int titleTextColor) {
    this.titleTextColor = titleTextColor;
  }

  /**
   * @return the titleTextSize
   * @deprecated This attribute is not used any longer.
   */
  @Deprecated
  public int getTitleTextSize() {
    return this.titleTextSize;
  }

  /**
   * @param titleTextSize
   *          the titleTextSize to set
   * @deprecated This attribute is not used any longer.
   */
  @Deprecated
  public void setTitleTextSize(int titleTextSize) {
    this.titleTextSize = titleTextSize;
  }

  /**
   * @return the titleTextStyle
   * @deprecated This attribute is not used any longer.
   */
  @Deprecated
  public int getTitleTextStyle() {
    return this.titleTextStyle;
  }

  /**
   * @param titleTextStyle
   *          the titleTextStyle to set
   * @deprecated This attribute is not used any longer.
   */
  @Deprecated
  public void setTitleTextStyle(int titleTextStyle) {
    this.titleTextStyle = titleTextStyle;
  }

  /**
   * @return the titleTextTypeFace
   * @deprecated This attribute is not used any longer.
   */
  @Deprecated
  public Typeface getTitleTextTypeFace() {
    return this.titleTextTypeFace;
  }

  /**
   * @param titleTextTypeFace
   *          the titleTextTypeFace to set
   * @deprecated This attribute is not used any longer.
   */
  @Deprecated
  public void setTitleTextTypeFace(Typeface titleTextTypeFace) {
    this.titleTextTypeFace = titleTextTypeFace;
  }

  /**
   * @return the backgroundColor
   */
  public int getBackgroundColor() {
    return this.backgroundColor;
  }

  /**
   * @param backgroundColor
   *          the backgroundColor to set
   */
  public void setBackgroundColor(int backgroundColor) {
    this.backgroundColor = backgroundColor;
  }

  /**
   * @return the backgroundAlpha
   */
  public int getBackgroundAlpha() {
    return this.backgroundAlpha;
  }

  /**
   * @param backgroundAlpha
   *          the backgroundAlpha to set
   */
  public void setBackgroundAlpha(int backgroundAlpha) {
    this.backgroundAlpha = backgroundAlpha;
  }

  /**
   * @return the frameColor
   */
  public int getFrameColor() {
    return this.frameColor;
  }

  /**
   * @param frameColor
   *          the frameColor to set
   */
  public void setFrameColor(int frameColor) {
    this.frameColor = frameColor;
  }

  /**
   * @return the anchor
   */
  public int getAnchor() {
    // While free move is on, getAnchor reports 8 but storedAnchor keeps its last value, so that
    // anchor comes back once a different anchor is set.
    return this.anchorOverride ? 8 : this.storedAnchor;
  }
  
  int getStoredAnchor() {
	  return this.storedAnchor;
  }

  /**
   * Sets anchor point. The value 8 lets the callout move freely while the
   * previously stored anchor is kept.
   * 
   * @param anchor
   *          the anchor to set
   */
  public void setAnchor(int anchor) {
    // The stored anchor starts as DEFAULT_CORNER_CURVE, which is 5. Setting 8 only sets the
    // override flag. Setting any other value clears the override and stores the value, even if it
    // equals the stored one. Repeating the same value with no override set does nothing.
    if (this.storedAnchor != anchor
        || (anchor != 8 && this.anchorOverride)) {

      if (anchor == 8) {
        // free move overrides the stored anchor without replacing it
        this.anchorOverride = true;
      } else {
        // reset possible freeMove and store the new anchor
        this.anchorOverride = false;
        this.storedAnchor = anchor;
      }
    } // else: anchor not really set
  }
  
  /**
   * Bypasses the override logic and changes neither the anchorOverride flag nor getAnchor while
   * free move is on.
   */
  void setStoredAnchor(int anchor){
	  this.storedAnchor =  anchor;
  }

  /**
   * @return the maxWidth
   */
  public int getMaxWidth() {
    return this.maxWidth;
  }

  /**
   * @param context
   * @return the maxWidth (in dp)
   */
  public int getMaxWidthDp(Context context) {
    return pxToDp(this.maxWidth, context);
  }

  /**
   * @param maxWidth
   *          the maxWidth to set
   */
  public void setMaxWidth(int maxWidth) {
    // Values of zero or less are ignored, so once the maximum is set it can't be reset to 0
    // through this setter.
    if (maxWidth > 0)
      this.maxWidth = maxWidth;
  }

  /**
   * @param maxWidth
   *          the maxWidth to set
   * @param context
   */
  public void setMaxWidthDp(int maxWidth, Context context) {
    if (maxWidth > 0)
      this.maxWidth = dpToPx(maxWidth, context);
  }

  /**
   * @return the maxHeight
   */
  public int getMaxHeight() {
    return this.maxHeight;
  }

  /**
   * @param context
   * @return the maxHeight (in dp)
   */
  public int getMaxHeightDp(Context context) {
    return pxToDp(this.maxHeight, context);
  }

  /**
   * @param maxHeight
   *          the maxHeight to set
   */
  public void setMaxHeight(int maxHeight) {
    // Values of zero or less are ignored, the same rule as setMaxWidth.
    if (maxHeight > 0)
      this.maxHeight = maxHeight;
  }

  /**
   * @param maxHeight
   *          the maxHeight to set
   * @param context
   */
  public void setMaxHeightDp(int maxHeight, Context context) {
    if (maxHeight > 0)
      this.maxHeight = dpToPx(maxHeight, context);
  }

  private int pxToDp(int value, Context context) {
    float logicalDensity = context.getResources().getDisplayMetrics().density;
    double dp = value / logicalDensity;
    // Rounds away from zero, but the sign comes from the truncated value. For example, 0.6
    // truncates to 0, so it isn't rounded up.
    dp = dp + Integer.signum((int) dp) * 0.5; // round half away from zero
                                              // before truncating
    return (int) dp;
  }

  private int dpToPx(int value, Context context) {
    float logicalDensity = context.getResources().getDisplayMetrics().density;
    double px = value * logicalDensity;
    // Rounds half away from zero. For example, 5 dp at density 1.5 gives 7.5, which becomes 8 px.
    // Values below 1 px truncate to 0, so they get no rounding.
    px = px + Integer.signum((int) px) * 0.5; // round half away from zero
                                              // before truncating
    return (int) px;
  }

}
