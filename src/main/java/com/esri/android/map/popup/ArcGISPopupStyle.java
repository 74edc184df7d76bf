package com.esri.android.map.popup;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;

import java.util.ArrayList;
import java.util.Set;

/**
 * Holds every popup style value. Each setter stores its value and then tells the registered
 * components that subscribed to that value's STYLE_ELEMENT, so views change as soon as the style
 * does.
 */
public class ArcGISPopupStyle implements PopupStyle {

  /**
   * Implemented by views that follow a style. getRegisteredStyle is asked on every notification
   * and must not return null. applyStyle gets one element per call and must re-read the values it
   * needs through the style's getters.
   */
  static interface IPopupStylable {
    void applyStyle(ArcGISPopupStyle style, STYLE_ELEMENT styleElement);

    Set<STYLE_ELEMENT> getRegisteredStyle();
  }

  /**
   * Notification groups. Several setters share one group, so a listener learns which area changed
   * but not which value within it.
   */
  public static enum STYLE_ELEMENT {
    POPUP_BACKGROUND, POPUP_TITLE, FIELD_LABEL, SEPARATOR, EDIT_FIELD, FIELD_VALUE,
    MEDIA_CAPTION, MEDIA_VALUES, MEDIA_FULLSCREEN_CAPTION,
    MEDIA_FULLSCREEN_TITLE, MEDIA_FULLSCREEN_VALUES
  }

  /**
   * Kept in registration order, which is the order of notification. Duplicates are allowed, so a
   * component registered twice gets applyStyle twice per change. Entries stay referenced until
   * they are unregistered.
   */
  private ArrayList<IPopupStylable> stylables = new ArrayList<IPopupStylable>();

  /**
   * Register a component to start listening for changes done to this style.
   * 
   * @param stylable
   *          the stylable component that we want to register.
   */
  public void registerStylable(IPopupStylable stylable) {
    stylables.add(stylable);
  }

  /**
   * Unregister a component that is listening for changes done to this style.
   * 
   * @param stylable
   *          the stylable component that we want to unregister.
   */
  public void unregisterStylable(IPopupStylable stylable) {
    // ArrayList.remove drops only the first match, so a component registered twice is still
    // notified once after one call.
    if (stylables.contains(stylable)) {
      stylables.remove(stylable);
    }
  }

  /**
   * Iterates the live list. A stylable that registers or unregisters a component from inside
   * applyStyle changes the list mid-loop, and the ArrayList iterator then throws
   * ConcurrentModificationException.
   */
  private void notifyStylables(STYLE_ELEMENT styleElement) {
    for (IPopupStylable stylable : stylables) {
      Set<STYLE_ELEMENT> registeredStyle = stylable.getRegisteredStyle();
      if (registeredStyle.contains(styleElement)) {
        stylable.applyStyle(this, styleElement);
      }
    }
  }

  // style values
  private int popupBackgroundColor = Color.WHITE;
  private int popupTitleFontSize = 16;
  private Typeface popupTitleFontType = Typeface.SANS_SERIF;
  private int popupTitleFontStyle = Typeface.BOLD;
  private int popupTitleColor = Color.BLACK;
  private int fieldLabelFontSize = 14;
  private Typeface fieldLabelFontType = Typeface.SANS_SERIF;
  private int fieldLabelFontStyle = Typeface.BOLD;
  private int fieldLabelColor = Color.parseColor("#FF0099CC");
  private boolean showFieldSeparator = true;
  private int fieldSeparatorColor = Color.parseColor("#FF0099CC");
  private int fieldSeparatorWidth = 2;
  private View customFieldSeparator = null;
  private int fieldValueFontSize = 14;
  private Typeface fieldValueFontType = Typeface.SANS_SERIF;
  private int fieldValueFontStyle = Typeface.NORMAL;
  private int fieldValueColor = Color.BLACK;
  private int editFieldColor = Color.BLACK;
  private int mediaCaptionFontSize = 14;
  private Typeface mediaCaptionFontType = Typeface.SANS_SERIF;
  private int mediaCaptionFontStyle = Typeface.NORMAL;
  private int mediaCaptionColor = Color.BLACK;
  private int mediaFullScreenCaptionFontSize = 14;
  private Typeface mediaFullScreenCaptionFontType = Typeface.SANS_SERIF;
  private int mediaFullScreenCaptionFontStyle = Typeface.ITALIC;
  private int mediaFullScreenCaptionColor = Color.BLACK;
  private int mediaFullScreenTitleFontSize = 14;
  private Typeface mediaFullScreenTitleFontType = Typeface.SANS_SERIF;
  private int mediaFullScreenTitleFontStyle = Typeface.BOLD;
  private int mediaFullScreenTitleColor = Color.BLACK;
  private int mediaChartValuesFontSize = 14;
  private Typeface mediaChartValuesFontType = Typeface.SANS_SERIF;
  private int mediaChartValuesFontStyle = Typeface.NORMAL;
  private int mediaChartValuesColor = Color.BLACK;
  /**
   * By default this is the shared static array itself. Writing into the array returned by
   * getPieChartColors changes the defaults for every instance and for getColorRamp.
   */
  private String[] pieChartColors = defaultColors;
  /**
   * Null means getColorRamp uses only the defaults. Otherwise this holds flat start/end pairs:
   * entries 2i and 2i+1 are ramp i.
   */
  private int[] chartColors = null;

  /**
   * Fifteen start/end pairs, 30 entries; the comment numbers the pair. The length must stay even
   * because getColorRamp reads by pair. The entries are parsed with Color.parseColor on every
   * call, so each must be a valid color string.
   */
  private final static String[] defaultColors = {
      /* # 0 */"#FFB9D6F7", /* # 0 */"#FF284B70", /* # 1 */"#FFFBB7B5",
      /* # 1 */"#FF702828", /* # 2 */"#FFB8C0AC", /* # 2 */"#FF5F7143",
      /* # 3 */"#FFFDE79C", /* # 3 */"#FFF6BC0C", /* # 4 */"#FFA9A3BD",
      /* # 4 */"#FF382C6C", /* # 5 */"#FFB1A1B1", /* # 5 */"#FF50224F",
      /* # 6 */"#FF9DC2B3", /* # 6 */"#FF1D7554", /* # 7 */"#FFB5B5B5",
      /* # 7 */"#FF4C4C4C", /* # 8 */"#FF98C1DC", /* # 8 */"#FF0271AE",
      /* # 9 */"#FFC1C0AE", /* # 9 */"#FF706E41", /* #10 */"#FFADBDC0",
      /* #10 */"#FF446A73", /* #11 */"#FF2F8CE2", /* #11 */"#FF0C3E69",
      /* #12 */"#FFDCDCDC", /* #12 */"#FF757575", /* #13 */"#FFF4F4F4",
      /* #13 */"#FFB7B7B7", /* #14 */"#FFF4F4F4", /* #14 */"#FFA3A3A3"

  };

  @Override
  public int getPopupBackgroundColor() {
    return popupBackgroundColor;
  }

  /**
   * Customize the background color of the popup.
   * 
   * @param color
   *          Use Color.TRANSPARENT to have no color.
   */
  @Override
  public void setPopupBackgroundColor(int color) {
    this.popupBackgroundColor = color;
    // Notify only after the field is set, because stylables read the new value back through the
    // getters.
    notifyStylables(STYLE_ELEMENT.POPUP_BACKGROUND);
  }

  // Popup Title Font Customization
  public int getPopupTitleFontSize() {
    return popupTitleFontSize;
  }

  public void setPopupTitleFontSize(int popupTitleFontSize) {
    this.popupTitleFontSize = popupTitleFontSize;
    notifyStylables(STYLE_ELEMENT.POPUP_TITLE);
  }

  public Typeface getPopupTitleFontType() {
    return popupTitleFontType;
  }

  public int getPopupTitleFontStyle() {
    return popupTitleFontStyle;
  }

  /**
   * Style the Popup Title by setting its typeface.
   * 
   * @param popupTitleFontType
   *          typeface enumeration constants for SANS_SERIF, SERIF, or
   *          MONOSPACE.
   */
  public void setPopupTitleFontType(Typeface popupTitleFontType) {
    this.popupTitleFontType = popupTitleFontType;
    notifyStylables(STYLE_ELEMENT.POPUP_TITLE);
  }

  /**
   * Style the Popup Title by setting the typeface and intrinsic style of it.
   * 
   * @param popupTitleFontType
   *          typeface enumeration constants for SANS_SERIF, SERIF, or
   *          MONOSPACE.
   * @param popupTitleFontStyle
   *          integer constants making up the style of the Typeface to create.
   *          Passing Typeface.BOLD_ITALIC, for example.
   */
  public void setPopupTitleFontTypeAndStyle(Typeface popupTitleFontType,
                                            int popupTitleFontStyle) {
    // Both fields are set before one notification, so listeners rebuild the typeface once and
    // never see a new type with an old style.
    this.popupTitleFontType = popupTitleFontType;
    this.popupTitleFontStyle = popupTitleFontStyle;
    notifyStylables(STYLE_ELEMENT.POPUP_TITLE);
  }

  // Popup Title Color Customization
  public int getPopupTitleColor() {
    return popupTitleColor;
  }

  public void setPopupTitleColor(int popupTitleColor) {
    this.popupTitleColor = popupTitleColor;
    notifyStylables(STYLE_ELEMENT.POPUP_TITLE);
  }

  // Field Label Font Customization
  public int getFieldLabelFontSize() {
    return fieldLabelFontSize;
  }

  public void setFieldLabelFontSize(int fieldLabelFontSize) {
    this.fieldLabelFontSize = fieldLabelFontSize;
    notifyStylables(STYLE_ELEMENT.FIELD_LABEL);
  }

  public Typeface getFieldLabelFontType() {
    return fieldLabelFontType;
  }

  public int getFieldLabelFontStyle() {
    return fieldLabelFontStyle;
  }

  /**
   * Style the Field Labels by setting their typeface.
   * 
   * @param fieldLabelFontType
   *          typeface enumeration constants for SANS_SERIF, SERIF, or
   *          MONOSPACE.
   */
  public void setFieldLabelFontType(Typeface fieldLabelFontType) {
    this.fieldLabelFontType = fieldLabelFontType;
    notifyStylables(STYLE_ELEMENT.FIELD_LABEL);
  }

  /**
   * Style the Field Label by setting the typeface and intrinsic style of it.
   * 
   * @param labelFontType
   *          typeface enumeration constants for SANS_SERIF, SERIF, or
   *          MONOSPACE.
   * @param labelFontStyle
   *          integer constants making up the style of the Typeface to create.
   *          Passing Typeface.BOLD_ITALIC, for example.
   */
  public void setFieldLabelFontTypeAndStyle(Typeface labelFontType,
                                            int labelFontStyle) {
    // Both fields are set first, so a single FIELD_LABEL notification applies the type and style
    // together.
    this.fieldLabelFontType = labelFontType;
    this.fieldLabelFontStyle = labelFontStyle;
    notifyStylables(STYLE_ELEMENT.FIELD_LABEL);
  }

  // Field Label Color Customization
  public int getFieldLabelColor() {
    return fieldLabelColor;
  }

  public void setFieldLabelColor(int fieldLabelColor) {
    this.fieldLabelColor = fieldLabelColor;
    notifyStylables(STYLE_ELEMENT.FIELD_LABEL);
  }

  // Field Separator View Customization
  public boolean isShowFieldSeparator() {
    return showFieldSeparator;
  }

  public void setShowFieldSeparator(boolean showFieldSeperator) {
    this.showFieldSeparator = showFieldSeperator;
    notifyStylables(STYLE_ELEMENT.SEPARATOR);
  }

  public int getFieldSeparatorColor() {
    return fieldSeparatorColor;
  }

  public void setFieldSeparatorColor(int seperatorColor) {
    this.fieldSeparatorColor = seperatorColor;
    notifyStylables(STYLE_ELEMENT.SEPARATOR);
  }

  public int getFieldSeparatorWidth() {
    return fieldSeparatorWidth;
  }

  public void setFieldSeparatorWidth(int fieldSeparatorWidth) {
    this.fieldSeparatorWidth = fieldSeparatorWidth;
    notifyStylables(STYLE_ELEMENT.SEPARATOR);
  }

  // Custom Field Separator View Customization
  public View getCustomFieldSeparator() {
    return customFieldSeparator;
  }

  public void setCustomFieldSeparator(View customFieldSeparator) {
    this.customFieldSeparator = customFieldSeparator;
    notifyStylables(STYLE_ELEMENT.FIELD_VALUE);
  }

  // Field Value Font Customization
  public int getFieldValueFontSize() {
    return fieldValueFontSize;
  }

  /**
   * FieldValueView applies this size in dip.
   */
  public void setFieldValueFontSize(int fieldFontSize) {
    this.fieldValueFontSize = fieldFontSize;
    notifyStylables(STYLE_ELEMENT.FIELD_VALUE);
  }

  public Typeface getFieldValueFontType() {
    return fieldValueFontType;
  }

  /**
   * Style the Field Value by setting its typeface.
   * 
   * @param fieldFontType
   *          typeface enumeration constants for SANS_SERIF, SERIF, or
   *          MONOSPACE.
   */
  public void setFieldValueFontType(Typeface fieldFontType) {
    this.fieldValueFontType = fieldFontType;
    notifyStylables(STYLE_ELEMENT.FIELD_VALUE);
  }

  /**
   * Style the Field Value by setting the typeface and intrinsic style of them.
   * 
   * @param fieldValueFontType
   *          typeface enumeration constants for SANS_SERIF, SERIF, or
   *          MONOSPACE.
   * @param fieldValueFontStyle
   *          integer constants making up the style of the Typeface to create.
   *          Passing Typeface.BOLD_ITALIC, for example.
   */
  public void setFieldValueFontTypeAndStyle(Typeface fieldValueFontType,
                                            int fieldValueFontStyle) {
    // Both fields are set before one notification, so listeners apply the type and style in a
    // single pass.
    this.fieldValueFontType = fieldValueFontType;
    this.fieldValueFontStyle = fieldValueFontStyle;
    notifyStylables(STYLE_ELEMENT.FIELD_VALUE);
  }

  public int getFieldValueFontStyle() {
    return fieldValueFontStyle;
  }

  public void setFieldValueFontStyle(int fieldFontStyle) {
    this.fieldValueFontStyle = fieldFontStyle;
    notifyStylables(STYLE_ELEMENT.FIELD_VALUE);
  }

  // Field Value Color Customization
  public int getFieldValueColor() {
    return fieldValueColor;
  }

  public void setFieldValueColor(int fieldValueColor) {
    this.fieldValueColor = fieldValueColor;
    notifyStylables(STYLE_ELEMENT.FIELD_VALUE);
  }

  // Edit Field Color Customization
  public int getEditFieldColor() {
    return this.editFieldColor;
  }

  public void setEditFieldColor(int editFieldColor) {
    this.editFieldColor = editFieldColor;
    notifyStylables(STYLE_ELEMENT.EDIT_FIELD);
  }

  // Media Caption Customization
  public int getMediaCaptionFontSize() {
    return mediaCaptionFontSize;
  }

  public void setMediaCaptionFontSize(int mediaCaptionFontSize) {
    this.mediaCaptionFontSize = mediaCaptionFontSize;
    notifyStylables(STYLE_ELEMENT.MEDIA_CAPTION);
  }

  public Typeface getMediaCaptionFontType() {
    return mediaCaptionFontType;
  }

  /**
   * @param mediaCaptionFontType
   *          typeface enumeration constants for SANS_SERIF, SERIF, or
   *          MONOSPACE.
   */
  public void setMediaCaptionFontType(Typeface mediaCaptionFontType) {
    this.mediaCaptionFontType = mediaCaptionFontType;
    notifyStylables(STYLE_ELEMENT.MEDIA_CAPTION);
  }

  public void setMediaCaptionFontTypeAndStyle(Typeface mediaCaptionFontType,
                                              int mediaCaptionFontStyle) {
    this.mediaCaptionFontType = mediaCaptionFontType;
    this.mediaCaptionFontStyle = mediaCaptionFontStyle;
    notifyStylables(STYLE_ELEMENT.MEDIA_CAPTION);
  }

  public int getMediaCaptionFontStyle() {
    return mediaCaptionFontStyle;
  }

  public void setMediaCaptionFontStyle(int mediaCaptionFontStyle) {
    this.mediaCaptionFontStyle = mediaCaptionFontStyle;
    notifyStylables(STYLE_ELEMENT.MEDIA_CAPTION);
  }

  public int getMediaCaptionColor() {
    return mediaCaptionColor;
  }

  public void setMediaCaptionColor(int mediaCaptionColor) {
    this.mediaCaptionColor = mediaCaptionColor;
    notifyStylables(STYLE_ELEMENT.MEDIA_CAPTION);
  }

  // Media Full Screen Caption Customization
  public int getMediaFullScreenCaptionFontSize() {
    return mediaFullScreenCaptionFontSize;
  }

  public void setMediaFullScreenCaptionFontSize(int mediaFullScreenCaptionFontSize) {
    this.mediaFullScreenCaptionFontSize = mediaFullScreenCaptionFontSize;
    notifyStylables(STYLE_ELEMENT.MEDIA_FULLSCREEN_CAPTION);
  }

  public Typeface getMediaFullScreenCaptionFontType() {
    return mediaFullScreenCaptionFontType;
  }

  /**
   * @param mediaFullScreenCaptionFontType
   *          typeface enumeration constants for SANS_SERIF, SERIF, or
   *          MONOSPACE.
   */
  public void setMediaFullScreenCaptionFontType(Typeface mediaFullScreenCaptionFontType) {
    this.mediaFullScreenCaptionFontType = mediaFullScreenCaptionFontType;
    notifyStylables(STYLE_ELEMENT.MEDIA_FULLSCREEN_CAPTION);
  }

  public void setMediaFullScreenCaptionFontTypeAndStyle(Typeface mediaFullScreenCaptionFontType,
                                                        int mediaFullScreenCaptionFontStyle) {
    this.mediaFullScreenCaptionFontType = mediaFullScreenCaptionFontType;
    this.mediaFullScreenCaptionFontStyle = mediaFullScreenCaptionFontStyle;
    notifyStylables(STYLE_ELEMENT.MEDIA_FULLSCREEN_CAPTION);
  }

  public int getMediaFullScreenCaptionFontStyle() {
    return mediaFullScreenCaptionFontStyle;
  }

  public void setMediaFullScreenCaptionFontStyle(int mediaFullScreenCaptionFontStyle) {
    this.mediaFullScreenCaptionFontStyle = mediaFullScreenCaptionFontStyle;
    notifyStylables(STYLE_ELEMENT.MEDIA_FULLSCREEN_CAPTION);
  }

  public int getMediaFullScreenCaptionColor() {
    return mediaFullScreenCaptionColor;
  }

  public void setMediaFullScreenCaptionColor(int mediaFullScreenCaptionColor) {
    this.mediaFullScreenCaptionColor = mediaFullScreenCaptionColor;
    notifyStylables(STYLE_ELEMENT.MEDIA_FULLSCREEN_CAPTION);
  }

  // Media Full Screen Title Customization
  public int getMediaFullScreenTitleFontSize() {
    return mediaFullScreenTitleFontSize;
  }

  public void setMediaFullScreenTitleFontSize(int mediaFullScreenTitleFontSize) {
    this.mediaFullScreenTitleFontSize = mediaFullScreenTitleFontSize;
    notifyStylables(STYLE_ELEMENT.MEDIA_FULLSCREEN_TITLE);
  }

  public Typeface getMediaFullScreenTitleFontType() {
    return mediaFullScreenTitleFontType;
  }

  /**
   * @param mediaFullScreenTitleFontType
   *          typeface enumeration constants for SANS_SERIF, SERIF, or
   *          MONOSPACE.
   */
  public void setMediaFullScreenTitleFontType(Typeface mediaFullScreenTitleFontType) {
    this.mediaFullScreenTitleFontType = mediaFullScreenTitleFontType;
    notifyStylables(STYLE_ELEMENT.MEDIA_FULLSCREEN_TITLE);
  }

  /**
   * @param mediaFullScreenTitleFontType
   *          typeface enumeration constants for SANS_SERIF, SERIF, or
   *          MONOSPACE.
   * @param mediaFullScreenTitleFontStyle
   *          integer constants making up the style of the Typeface to create.
   *          Passing Typeface.BOLD_ITALIC, for example.
   */
  public void setMediaFullScreenTitleFontTypeAndStyle(Typeface mediaFullScreenTitleFontType,
                                                      int mediaFullScreenTitleFontStyle) {
    this.mediaFullScreenTitleFontType = mediaFullScreenTitleFontType;
    this.mediaFullScreenTitleFontStyle = mediaFullScreenTitleFontStyle;
    notifyStylables(STYLE_ELEMENT.MEDIA_FULLSCREEN_TITLE);
  }

  public int getMediaFullScreenTitleFontStyle() {
    return mediaFullScreenTitleFontStyle;
  }

  public void setMediaFullScreenTitleFontStyle(int mediaFullScreenTitleFontStyle) {
    this.mediaFullScreenTitleFontStyle = mediaFullScreenTitleFontStyle;
    notifyStylables(STYLE_ELEMENT.MEDIA_FULLSCREEN_TITLE);
  }

  public int getMediaFullScreenTitleColor() {
    return mediaFullScreenTitleColor;
  }

  public void setMediaFullScreenTitleColor(int mediaFullScreenTitleColor) {
    this.mediaFullScreenTitleColor = mediaFullScreenTitleColor;
    notifyStylables(STYLE_ELEMENT.MEDIA_FULLSCREEN_TITLE);
  }

  // Media Chart Values Customization
  public int getMediaChartValuesFontSize() {
    return mediaChartValuesFontSize;
  }

  public void setMediaChartValuesFontSize(int mediaChartValuesFontSize) {
    this.mediaChartValuesFontSize = mediaChartValuesFontSize;
    notifyStylables(STYLE_ELEMENT.MEDIA_VALUES);
  }

  public Typeface getMediaChartValuesFontType() {
    return mediaChartValuesFontType;
  }

  /**
   * @param mediaChartValuesFontType
   *          typeface enumeration constants for SANS_SERIF, SERIF, or
   *          MONOSPACE.
   */
  public void setMediaChartValuesFontType(Typeface mediaChartValuesFontType) {
    this.mediaChartValuesFontType = mediaChartValuesFontType;
    notifyStylables(STYLE_ELEMENT.MEDIA_VALUES);
  }

  public void
      setMediaChartValuesFontTypeAndStyle(Typeface mediaChartValuesFontType,
                                          int mediaChartValuesFontStyle) {
    this.mediaChartValuesFontType = mediaChartValuesFontType;
    this.mediaChartValuesFontStyle = mediaChartValuesFontStyle;
    notifyStylables(STYLE_ELEMENT.MEDIA_VALUES);
  }

  public int getMediaChartValuesFontStyle() {
    return mediaChartValuesFontStyle;
  }

  public void setMediaChartValuesFontStyle(int mediaChartValuesFontStyle) {
    this.mediaChartValuesFontStyle = mediaChartValuesFontStyle;
    notifyStylables(STYLE_ELEMENT.MEDIA_VALUES);
  }

  public int getMediaChartValuesColor() {
    return mediaChartValuesColor;
  }

  public void setMediaChartValuesColor(int mediaChartValuesColor) {
    this.mediaChartValuesColor = mediaChartValuesColor;
    notifyStylables(STYLE_ELEMENT.MEDIA_VALUES);
  }

  public String[] getPieChartColors() {
    return pieChartColors;
  }

  /**
   * Stores the caller's array reference and notifies MEDIA_VALUES listeners. getColorRamp does not
   * read this array.
   */
  public void setPieChartColors(String[] cc) {
    this.pieChartColors = cc;
    notifyStylables(STYLE_ELEMENT.MEDIA_VALUES);
  }

  public int[] getChartColors() {
    return chartColors;
  }

  /**
   * A null array restores the default ramps. An odd final entry is never read, because ramps are
   * read in whole pairs.
   */
  public void setChartColors(int[] cc) {
    this.chartColors = cc;
    notifyStylables(STYLE_ELEMENT.MEDIA_VALUES);
  }

  /**
   * Returns the starting and ending color of gradient number id, taken from
   * the chart colors if they cover it, else from a predefined list of color
   * gradients.
   */
  public int[] getColorRamp(int id) {
    // n is the number of default ramps: 30 / 2 = 15. Ids wrap on n, so id 17 gives ramp 2. An id
    // must not be negative: it skips the wrap and then indexes out of bounds.
    int n = (ArcGISPopupStyle.defaultColors.length / 2);
    if (id >= n) {
      id = id % n;
    }

    // A new array is built on every call, so callers may change it.
    int[] colors = new int[2];

    // chartColors wins only for ids it covers. With 6 ints (3 ramps), id 2 takes chartColors[4]
    // and [5], and id 3 falls back to defaultColors[6] and [7]. Because of the wrap, custom ramps
    // past the fifteenth are never reached.
    if (this.chartColors != null && id < (this.chartColors.length / 2)) {
      colors[0] = this.chartColors[id * 2];
      colors[1] = this.chartColors[id * 2 + 1];
    } else {
      colors[0] = Color.parseColor(ArcGISPopupStyle.defaultColors[id * 2]);
      colors[1] = Color.parseColor(ArcGISPopupStyle.defaultColors[id * 2 + 1]);
    }
    return colors;
  }

}
