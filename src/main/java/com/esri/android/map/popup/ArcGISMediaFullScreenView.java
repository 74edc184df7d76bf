package com.esri.android.map.popup;

import android.content.Context;
import android.support.v4.view.ViewPager;

/**
 * A view to display media in full screen
 */
public class ArcGISMediaFullScreenView extends ViewPager {

	/**
	 * Shows every media item of the adapter as a swipeable page, starting at selectedMediaIndex.
	 */
	public ArcGISMediaFullScreenView(Context context, ArcGISMediaAdapter mMediaAdapter, int selectedMediaIndex) {
		super(context);

		// show the full screen background
		this.setBackgroundColor(mMediaAdapter.popup
				.getLayout().getStyle().getPopupBackgroundColor());
		this.setAdapter(new ArcGISMediaFullScreenPageAdapter(context, mMediaAdapter));
		this.setCurrentItem(selectedMediaIndex);
	
	}
}
