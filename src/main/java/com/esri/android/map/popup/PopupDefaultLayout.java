package com.esri.android.map.popup;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The default layout of a Popup: a vertical column of four place holders, for the title, the
 * attributes, the media and the attachments, in that order.
 */
public class PopupDefaultLayout extends LinearLayout {

	final LinearLayout titleViewPlaceHolder;
	final LinearLayout attributesViewPlaceHolder;
	final LinearLayout mediaViewPlaceHolder;
	final LinearLayout attachmentsViewPlaceHolder;

	public PopupDefaultLayout(Context context) {
		super(context);
		setOrientation(VERTICAL);
		// The order of these four calls is the order on screen, since each placeholder is appended
		// below the previous one.
		titleViewPlaceHolder = addPlaceHolder(context);
		attributesViewPlaceHolder = addPlaceHolder(context);
		mediaViewPlaceHolder = addPlaceHolder(context);
		attachmentsViewPlaceHolder = addPlaceHolder(context);
	}

	private LinearLayout addPlaceHolder(Context context) {
		LinearLayout placeHolder = new LinearLayout(context);
		placeHolder.setOrientation(VERTICAL);
		// MATCH_PARENT width makes each section span the popup. WRAP_CONTENT height means an empty
		// placeholder takes no space.
		addView(placeHolder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return placeHolder;
	}
}
