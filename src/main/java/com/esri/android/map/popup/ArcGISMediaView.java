package com.esri.android.map.popup;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;

/**
 * A view to display the media attached to the feature
 */
public class ArcGISMediaView extends ArcGISAbstractMediaView implements PopupEditable, PopupRefreshable {

	/** Adapter for displaying media */
	protected ArcGISMediaAdapter mMediaAdapter;

	/**
	 * Creates a view to display media attached to the feature. This class can
	 * be sub classed and added to popup to display custom media on popup.
	 * 
	 */
	public ArcGISMediaView(Context context, Popup popup) {
		// The grid and popup fields used below are set up by the superclass constructor.
		super(context, popup, "Media");
		// retrieve the media from the popup record.
		mMediaAdapter = new ArcGISMediaAdapter(context, popup);

		mGrid.setAdapter(mMediaAdapter);

		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Tapping a grid item opens all media full screen in a dialog, starting at the
				// tapped item.
				ArcGISMediaFullScreenView mediaFullScreenView = new ArcGISMediaFullScreenView(getContext(), mMediaAdapter, position);
				Dialog dialog = new Dialog(getContext(),
						android.R.style.Animation_Dialog);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(mediaFullScreenView,
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.MATCH_PARENT));
				dialog.show();

			}
		});

		// Hides this view right away when the popup has no media.
		refresh();
	}

	@Override
	public void refresh() {
		// if the media is available, show it and update the display.
		if (mMediaAdapter != null && mMediaAdapter.getCount() >= 1) {
			mGrid.postInvalidate();
		} else {
			this.setVisibility(View.GONE);
		}
	}

	@Override
	public void setEditMode(boolean editMode) {
		// With no media the view stays hidden whatever the edit mode; otherwise media is hidden
		// while editing.
		if (mMediaAdapter == null || mMediaAdapter.getCount() <= 0) {
			return;
		}
		int visibility = (editMode == true) ? GONE : VISIBLE;
		this.setVisibility(visibility);
	}

	/**
	 * Returns the media adapter used to display
	 * 
	 * @return ArcGISMediaAdapter instance
	 */
	public ArcGISMediaAdapter getMediaAdapter() {
		return mMediaAdapter;
	}

	/**
	 * Sets the media adapter with the given adapter.
	 * 
	 * @param mediaAdapter
	 *            the ArcGISMediaAdapter instance to set
	 */
	public void setMediaAdapter(ArcGISMediaAdapter mediaAdapter) {
		this.mMediaAdapter = mediaAdapter;
		refresh();
	}

	/**
	 * @see ArcGISAbstractMediaView#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The column width is known only after the superclass measures, so the adapter is updated
		// afterwards.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// adjust media adapter size to match layout
		if (mMediaAdapter != null)
			mMediaAdapter.setColumnWidth(mAdjustedColumnWidth);
	}

	/**
	 * @see ArcGISAbstractMediaView#setVisibility(int)
	 */
	@Override
	public void setVisibility(int visibility) {
		// Requests to show the view are ignored while there is no media; hiding is always allowed.
		if (visibility != View.VISIBLE
				|| (mMediaAdapter != null && mMediaAdapter.getCount() >= 1)) {
			super.setVisibility(visibility);
		}
	}

}
