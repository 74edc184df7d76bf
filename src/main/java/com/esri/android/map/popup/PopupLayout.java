package com.esri.android.map.popup;

import android.view.View;
import android.view.ViewGroup;

/**
 * The layout of a Popup: its parent view group, its title, attributes, media and attachments
 * views, and its style.
 */
public interface PopupLayout {

	ViewGroup getLayout();

	View getTitleView();

	View getAttributesView();

	View getMediaView();

	View getAttachmentsView();

	/**
	 * Each setter replaces one section, so a custom title view leaves the other sections as they
	 * are.
	 */
	void setTitleView(View view);

	void setAttributesView(View view);

	void setMediaView(View view);

	void setAttachmentsView(View view);

	PopupStyle getStyle();
}
