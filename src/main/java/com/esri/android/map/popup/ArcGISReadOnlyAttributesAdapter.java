/*
 * Builds the read-only rows of a popup's attribute list. If the popup info has a description other
 * than the text "null", the list shrinks to a single WebView that shows that formatted
 * description. Otherwise each visible, supported field becomes a vertical row made of a label, a
 * separator and a value. Rows and the description view register with the popup's ArcGISPopupStyle,
 * so a later style setter restyles them in place. The description view is built in a runnable
 * posted to the UI thread, so getCount and getView switch to description mode only after that
 * runnable has run.
 */
package com.esri.android.map.popup;

import android.app.Activity;
import android.content.Context;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.esri.android.map.popup.ArcGISPopupStyle.IPopupStylable;
import com.esri.android.map.popup.ArcGISPopupStyle.STYLE_ELEMENT;
import com.esri.core.map.popup.PopupInfo;

import java.util.EnumSet;
import java.util.Set;

public class ArcGISReadOnlyAttributesAdapter extends ArcGISAttributesAdapter {

  private WebView descriptionView;

  public ArcGISReadOnlyAttributesAdapter(Context context, Popup popup) {
    super(context, popup);

    final PopupInfo popupInfo = mPopup.popupInfo;
    if (popupInfo != null && popupInfo.getDescription() != null
        && !popupInfo.getDescription().equalsIgnoreCase("null")) {

      // Only an Activity offers runOnUiThread. With any other context no description view is
      // built, and the adapter falls back to showing the field rows.
      if (context instanceof Activity) {
        ((Activity) context).runOnUiThread(new Runnable() {
          public void run() {
            descriptionView = new DescriptionView(mContext, popupInfo);
          }
        });
      }
    }
  }

  public int getCount() {
    // In description mode the adapter reports exactly one row, which getView fills with
    // descriptionView.
    int count = descriptionView != null ? 1 : super.getCount();

    return count;
  }

  @Override
  public void refresh() {
  }

  protected ViewGroup createDefaultLayout(FIELD_TYPE fieldType) {
    // In description mode no layout is built; getView builds field rows only in its other branch.
    if (descriptionView != null) {
      return null;
    }

    // Create an empty layout and add custom views for fields prior to display
    LinearLayout layout = new LinearLayout(mContext);
    layout.setOrientation(LinearLayout.VERTICAL);

    ArcGISPopupStyle style = (ArcGISPopupStyle) mPopup.getLayout()
        .getStyle();
    FieldLabelView fieldLabel = new FieldLabelView(mContext, "", style);

    fieldLabel.setId(1); // this id value will be used for updating text
    layout.addView(fieldLabel);

    // Use either your custom separator view or the default separator view
    View fieldSeparator = null;
    if (style.getCustomFieldSeparator() != null) {
      fieldSeparator = style.getCustomFieldSeparator();
    } else {
      fieldSeparator = new SeparatorView(mContext, style);
    }
    layout.addView(fieldSeparator);

    FieldValueView fieldValue = new FieldValueView(mContext, "", style);
    fieldValue.setId(2); // this id value will be used for updating text
    layout.addView(fieldValue);

    return layout;
  }

  @Override
  public View getView(int position, View view, final ViewGroup parent) {
    ViewGroup popupAttributeView = null;

    if (descriptionView != null) {
      // Each touch is sent as a copy to the parent list. MotionEvent.obtain keeps the parent's
      // handling from altering the event the WebView receives. Move events are withheld from the
      // WebView, so a drag reaches the parent while taps still reach the page. The listener
      // returns true only when the WebView consumed the event.
      descriptionView.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          boolean touched = false;

          parent.onTouchEvent(MotionEvent.obtain(event));

          if (event.getAction() != MotionEvent.ACTION_MOVE) {
            touched = descriptionView.onTouchEvent(event);
          }

          return touched;
        }
      });

      popupAttributeView = descriptionView;

    } else {

      // If the field has no FieldInfo, or its FieldInfo is visible, the row is built. Otherwise
      // popupAttributeView stays null and null is returned for this position.
      AttributeInfo attributeInfo = getAttributeInfo(position);

      // respect field info visibility
      if (attributeInfo.fieldInfo == null || attributeInfo.fieldInfo.isVisible()) {
        FIELD_TYPE fieldType = determineFieldType(attributeInfo);

        if (fieldType != FIELD_TYPE.UNSUPPORTED) {
          // field labels:
          // prefer alias from FieldInfo to name from Map value

          LayoutResource layoutRes = getLayoutResource(fieldType);
          popupAttributeView = layoutRes.createLayout();

          // Uses the FieldInfo label when there is one; otherwise falls back to the attribute's
          // name at this position.
          String label = (attributeInfo.fieldInfo == null ? getAttributeName(position) : attributeInfo.fieldInfo.getLabel());
          ((TextView) popupAttributeView.findViewById(layoutRes.mLabelViewId)).setText(label);

          // field values:
          // prefer formatted value from FieldInfo to raw value from Map
          String value = mValueFormat.formatValue(mFeatureType,
                                                  attributeInfo.value,
                                                  attributeInfo.fieldInfo);

          ((TextView) popupAttributeView.findViewById(layoutRes.mValueViewId)).setText(value);
        }
      }
    }

    return popupAttributeView;
  }

  /**
   * Takes the current style before registering, then restyles itself only on FIELD_VALUE changes.
   * Its padding is 0 left, 13 top, 10 right and 5 bottom in dp, converted to pixels. Web URLs in
   * its text become links.
   */
  public static class FieldValueView extends TextView implements IPopupStylable {

    public FieldValueView(Context context, String value, ArcGISPopupStyle style) {
      super(context);

      setPadding(0, PopupUtil.convertDpInPixels(context, 13),
                 PopupUtil.convertDpInPixels(context, 10),
                 PopupUtil.convertDpInPixels(context, 5));

      applyStyle(style, STYLE_ELEMENT.FIELD_VALUE);

      setText(value);
      setAutoLinkMask(Linkify.WEB_URLS);
      setGravity(Gravity.CENTER_VERTICAL);
      style.registerStylable(this);
    }

    @Override
    public Set<STYLE_ELEMENT> getRegisteredStyle() {
      return EnumSet.of(STYLE_ELEMENT.FIELD_VALUE);
    }

    @Override
    public void applyStyle(ArcGISPopupStyle style, STYLE_ELEMENT styleElement) {
      if (style != null) {
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, style.getFieldValueFontSize());
        setTypeface(style.getFieldValueFontType(), style.getFieldValueFontStyle());
        setTextColor(style.getFieldValueColor());
      }
    }

  }

  /**
   * Inner, not static, because it reads the adapter's mValueFormat, mFeatureType and mPopup.
   */
  public class DescriptionView extends WebView implements IPopupStylable {

    String description;

    public DescriptionView(Context context, PopupInfo popupInfo) {
      super(context);

      description = (popupInfo == null) ? ""
          : mValueFormat.formatValue(mFeatureType, popupInfo.getDescription(), null);

      ArcGISPopupStyle style = (ArcGISPopupStyle) mPopup.getLayout()
          .getStyle();
      style.registerStylable(this);
      // These two calls set the background and load the page once at build time. Later calls come
      // only through notifyStylables.
      applyStyle(style, STYLE_ELEMENT.POPUP_BACKGROUND);
      applyStyle(style, STYLE_ELEMENT.FIELD_VALUE);
    }

    @Override
    public Set<STYLE_ELEMENT> getRegisteredStyle() {
      return EnumSet.of(STYLE_ELEMENT.POPUP_BACKGROUND,
                        STYLE_ELEMENT.FIELD_VALUE);
    }

    @Override
    public void applyStyle(ArcGISPopupStyle style, STYLE_ELEMENT styleElement) {
      if (style != null) {
        if (STYLE_ELEMENT.POPUP_BACKGROUND.equals(styleElement)) {
          setBackgroundColor(style.getPopupBackgroundColor());
        } else if (STYLE_ELEMENT.FIELD_VALUE.equals(styleElement)) {
          // With an empty description, a text colour change loads nothing.
          if (description == null || "".equals(description)) {
            return;
          }
          // For example, 0xFF0099CC masked to 0x0099CC gives "#0099CC". The alpha byte is dropped
          // because an HTML font colour takes six hex digits.
          String hex = String.format("#%06X", (0xFFFFFF & style.getFieldValueColor()));
          String content = "<font color='"
              + hex
              + "'>"
              + description
              + "</font>";
          loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        }
      }
    }
  }
}
