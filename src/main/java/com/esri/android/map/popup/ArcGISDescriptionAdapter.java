/*
 * Shows the popup description as a single list item: a WebView created on the activity's UI thread
 * holds the description HTML, with attribute values filled in by the value formatter. The
 * constructor registers the adapter with the popup style for background and field-value elements
 * and applies both. getView always hands back that one WebView and copies its touch events to the
 * parent.
 */
package com.esri.android.map.popup;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.esri.core.map.popup.PopupInfo;

import java.util.EnumSet;
import java.util.Set;

/**
 * Adapter used for generating a view for displaying the description of the
 * feature. This adapter uses a WebView. It displays the description
 * string provided in {@link PopupInfo#getDescription()} with the attribute
 * values of the feature substituted.
 * 
 *  @deprecated This class is no longer supported.
 */
@Deprecated
public class ArcGISDescriptionAdapter extends ArcGISAttributesAdapter implements ArcGISPopupStyle.IPopupStylable {
	WebView webView;
	String htmlDescription;
	private boolean touchListenerSet = false;

	/**
	 * Throws unless the context is an Activity, because the WebView is built through
	 * runOnUiThread. Off the UI thread that work is posted, so webView may still be null when
	 * getView is first called.
	 */
	public ArcGISDescriptionAdapter(Context context, Popup popup) throws Exception {
		super(context, popup);
		if(context instanceof Activity){
			((Activity) context).runOnUiThread(new Runnable(){

				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					webView = new WebView(mContext);
					PopupInfo popupInfo = mPopup.popupInfo;
					if (popupInfo != null) {
						htmlDescription = mValueFormat.substituteAttributes(mFeatureType, popupInfo.getDescription());
					}
					ArcGISPopupStyle style = (ArcGISPopupStyle) mPopup.getLayout().getStyle();
					style.registerStylable(ArcGISDescriptionAdapter.this);
					applyStyle(style,ArcGISPopupStyle.STYLE_ELEMENT.POPUP_BACKGROUND );
					applyStyle(style,ArcGISPopupStyle.STYLE_ELEMENT.FIELD_VALUE );
				}
			});
		}else {
			throw new Exception("The WebView cannot be created");
		}
	}

	/**
	 * Always one row, however many attributes the feature has.
	 */
	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		// Null until the UI-thread runnable has created the WebView.
		if (webView == null) {
			return null;
		}
		// The flag keeps the listener from being attached again on each getView call.
		if (touchListenerSet == false) {
            webView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                     // Pass a copy of every event to the parent
                     parent.onTouchEvent(MotionEvent.obtain(event));

                     // For any action other than a move, the WebView's own handling decides the
                     // result; a move returns false.
                     if (event.getAction() != MotionEvent.ACTION_MOVE) {
                           return webView.onTouchEvent(event);
                     }

                     return false;
                }
           });

           touchListenerSet = true;
      }

		return webView;
	}

	@SuppressWarnings({ "deprecation", "unused" })
	@Override
	protected ViewGroup createDefaultLayout(FIELD_TYPE type){
		return null;
	}

	@Override
	public void refresh(){
		// No-op
	}

	public Set<ArcGISPopupStyle.STYLE_ELEMENT> getRegisteredStyle() {
		return EnumSet.of(ArcGISPopupStyle.STYLE_ELEMENT.POPUP_BACKGROUND,ArcGISPopupStyle.STYLE_ELEMENT.FIELD_VALUE  );
	}
	
	public void applyStyle(ArcGISPopupStyle style, ArcGISPopupStyle.STYLE_ELEMENT styleElement) {
		if(ArcGISPopupStyle.STYLE_ELEMENT.POPUP_BACKGROUND.equals(styleElement) ){
			webView.setBackgroundColor(style.getPopupBackgroundColor());
		}else if(ArcGISPopupStyle.STYLE_ELEMENT.FIELD_VALUE.equals(styleElement) && htmlDescription != null && !"".equals(htmlDescription)){
			// Masks off the alpha byte so the hex has six digits, for example 0xFF336699 gives
			// #336699.
			int fieldColor = style.getFieldValueColor() & 0xFFFFFF;
			String styledHtmlDescription = "<font color='" + String.format("#%06X", fieldColor) + "'>" + htmlDescription + "</font>";
			webView.loadDataWithBaseURL(null, styledHtmlDescription, "text/html", "utf-8", null);
		}
	}
}
