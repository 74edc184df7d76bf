/*
 * Builds the full-screen pages of a ViewPager, one page per item counted by the media adapter. A
 * page is built only when the popup info is an ArcGISPopupInfo with at least one media info. Each
 * PageView stacks a formatted title at the top, the media content in the middle and a two-line
 * caption at the bottom. The media content is a chart, a bitmap or an error text. Loading state is
 * shared through the adapter's mMediaViewCache: a page starts a load only for NOT_LOADED items.
 * While loading, it shows a progress placeholder that its load status listener swaps for the real
 * content once LOADED is reported.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.android.map.popup.ArcGISMediaAdapter.MediaView;
import com.esri.android.map.popup.ArcGISMediaAdapter.MediaView.LoadStatusListener;
import com.esri.android.map.popup.ArcGISMediaAdapter.MediaView.STATUS;
import com.esri.core.map.popup.PopupImageMediaValue;
import com.esri.core.map.popup.PopupMediaInfo;

import java.text.DecimalFormat;

import org.achartengine.internal.GraphicalView;
import org.achartengine.internal.chart.AbstractChart;
import org.achartengine.internal.chart.XYChart;
import org.achartengine.internal.model.ValueObject;
import org.achartengine.internal.model.SeriesSelection;

/**
 * PagerAdapter to display media in full screen.
 */
public class ArcGISMediaFullScreenPageAdapter extends PagerAdapter {
	/** ArcGISMediaAdapter instance to access methods/fields from */
	ArcGISMediaAdapter mediaAdapter;
	
	/**
	 * Context for each PageView and for the dp-to-pixel conversions of its sizes and margins.
	 */
	Context context;

	/**
	 * Creates the adapter for the media of the given media adapter.
	 * 
	 * @param mediaAdapter
	 *            ArcGISMediaAdapter instance to access methods/fields from
	 */
	public ArcGISMediaFullScreenPageAdapter(Context context, ArcGISMediaAdapter mediaAdapter) {
		this.mediaAdapter = mediaAdapter;
		this.context = context;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The object is the page view that instantiateItem returned, so removing it detaches that
		// page from the pager.
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Stays null when no page is built, and null is then returned as the page key.
		View pageView = null;

		// instanceof is false for null popup info as well, so only ArcGISPopupInfo with a
		// non-empty media info array gets a page.
		if (mediaAdapter.popup.popupInfo instanceof ArcGISPopupInfo) {
			PopupMediaInfo[] mediaInfoArray = mediaAdapter.popup.popupInfo == null ? null
					: ((ArcGISPopupInfo) mediaAdapter.popup.popupInfo)
							.getMediaInfos();
			// if media exists, then initialize the view
			if (mediaInfoArray != null && mediaInfoArray.length > 0) {
				// The position indexes both the media adapter's items and its media view cache.
				pageView = new PageView(context, position);
				container.addView(pageView);
			}
		}
		return pageView;
	}

	@Override
	public int getCount() {
		// number of media items
		return mediaAdapter.getCount();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The key returned by instantiateItem is the page view itself, so the match is by
		// reference.
		return (PageView) object == view;
	}

	/**
	 * PageView to display the title, caption and picture of the current media
	 * item.
	 */
	private class PageView extends RelativeLayout {

		/**
		 * Views 1 and 2 anchor the media content through RelativeLayout rules, and scrollView
		 * holds the expanded caption once a long caption is tapped.
		 */
		TextView titleView;
		TextView captionView;
		ScrollView scrollView;

		/**
		 * Chooses content by what the media view holds: a chart first, then a bitmap, otherwise
		 * its error message; whichever is built gets id 4.
		 */
		View createMediaView(ArcGISPopupStyle style, final MediaView mediaView,
				final int position) {
			View mediaContentView;
			if (mediaView.getChart() != null) {

				final AbstractChart chart = mediaView.getChart();

				/*
				 * to avoid double background (popup and chart)
				 */
				if (chart instanceof XYChart) {
					((XYChart) chart).getRenderer().setBackgroundColor(
							style.getPopupBackgroundColor());
				}

				// Tapping the chart replaces this page's caption text, so chart feedback and the
				// caption share one TextView.
				final GraphicalView chartView = new GraphicalView(getContext(), chart);
				mediaContentView = chartView;
				// add the gesture detector to provide feedback on tap in chart
				chartView.setGestureDetector(new GestureDetector(getContext(),
						new GestureDetector.SimpleOnGestureListener() {
							@Override
							public boolean onSingleTapConfirmed(MotionEvent e) {
								// get the selected series info from chart
								ValueObject result = chartView.valueAt(
										e.getX(), e.getY());
								// A SeriesSelection means the tap hit a data point; for example a
								// share of 0.256 becomes 25.6 and is shown as " (25.60%)" after
								// the label and value.
								if (result instanceof SeriesSelection) {
									// format the percentage with two decimal
									// places
									String percentage = "";
									SeriesSelection dataResult = (SeriesSelection) result;
									// A NaN share leaves the percentage suffix empty.
									if (!Double.isNaN(dataResult.getShare())) {
										percentage = " ("
												+ new DecimalFormat("##.00")
														.format(dataResult.getShare() * 100.0)
												+ "%)";
									}
									captionView.setText(dataResult.getLabel()
											+ " " + dataResult.getValue()
											+ percentage);
								} else {
									// update the caption with given media
									// caption
									captionView.setText(mediaAdapter.valueFormat.formatValue(mediaAdapter
											.getItem(position)
											.getCaption(), null));
								}
								// Hides an expanded caption so the updated two-line caption is
								// visible.
								if (scrollView != null) {
									scrollView.setVisibility(View.GONE);
								}
								captionView.invalidate();
								return true;
							}

							@Override
							public boolean onDown(MotionEvent e) {
								// Returning true from onDown lets the detector receive the rest of
								// the gesture, which single-tap confirmation needs.
								return true;
							}

						}));
			} else if (mediaView.getBitmap() != null) {
				// The anonymous ImageView sends every touch to its own detector, so a confirmed
				// tap opens the image's link.
				final ImageView imageView = new ImageView(getContext()) {
					// add the gesture detector to provide feedback on tap of
					// the view
					GestureDetector gestureDetector = new GestureDetector(
							getContext(), new GestureDetector.SimpleOnGestureListener() {
								@Override
								public boolean onSingleTapConfirmed(
										MotionEvent e) {
									/*
									 * get the info for the media that is
									 * currently selected
									 */
									PopupImageMediaValue value = (PopupImageMediaValue) mediaAdapter
											.getItem(position).getValue();
									// The link URL is formatted against the feature type, and only
									// a non-empty result opens a viewer.
									final String linkURL = mediaAdapter.valueFormat.formatValue(mediaAdapter.popup.mFeatureType,
											value.getLinkURL(), null);
									if (linkURL != null && linkURL.length() > 0) {
										Uri uri = Uri.parse(linkURL);
										Intent intent = new Intent(
												Intent.ACTION_VIEW, uri);
										// NEW_TASK is required because the activity is started
										// from the application context rather than an Activity.
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										getContext().getApplicationContext().startActivity(intent);
									}
									return true;
								}

								@Override
								public boolean onDown(MotionEvent e) {
									return true;
								}

							});

					@Override  
			        public boolean onTouchEvent(MotionEvent event) {
			            return gestureDetector.onTouchEvent(event);
			        }
				};
				
				mediaContentView = imageView;
				// If the bitmap is not yet loaded, a progress drawable is shown and this media
				// view's listener is replaced to set the bitmap later.
				if(!STATUS.LOADED.equals(mediaView.getStatus())) {
					ProgressBar progressBar = new ProgressBar(getContext());
					imageView.setImageDrawable(progressBar.getProgressDrawable());
					mediaView.loadStatusListener = new LoadStatusListener() {
						
						@Override
						public void onLoadStatusChanged(STATUS status) {
							// Runs on any status change, not only LOADED, and sets whatever bitmap
							// the media view holds at that time.
							imageView.setImageBitmap(mediaView.getBitmap());
						}
					};
				}else {
					imageView.setImageBitmap(mediaView.getBitmap());
				}
				
				imageView.setId(4);
			} else {
				// display the error message
				TextView errView = new TextView(getContext());
				mediaContentView = errView;
				errView.setGravity(Gravity.CENTER);

				errView.setText(mediaView.getErrorMessage());
				errView.setTextColor(Color.RED);
				errView.setTypeface(Typeface.DEFAULT_BOLD);
				errView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
			}
			mediaContentView.setId(4);
			return mediaContentView;
		}

		public PageView(Context context, final int position) {
			super(context);
			// The popup layout's style is cast to ArcGISPopupStyle, so colors, fonts and sizes
			// below come from it.
			final ArcGISPopupStyle style = (ArcGISPopupStyle) mediaAdapter.popup
					.getLayout().getStyle();

			setBackgroundColor(style.getPopupBackgroundColor());
			this.setGravity(Gravity.CENTER_VERTICAL);

			// set up the title view
			titleView = new TextView(getContext());
			// Ids 1 and 2 must differ, because the media content's BELOW and ABOVE rules find
			// these views by id.
			titleView.setId(1);
			captionView = new TextView(getContext());
			captionView.setId(2);
			// set up the ScrollView for displaying full caption when tapped
			scrollView = new ScrollView(getContext());

			titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					style.getMediaFullScreenTitleFontSize());
			titleView.setTypeface(
					style.getMediaFullScreenTitleFontType(),
					style.getMediaFullScreenTitleFontStyle());
			titleView.setTextColor(style.getMediaFullScreenTitleColor());
			String title = mediaAdapter.getItem(position).getTitle();
			// The title is formatted with the feature type; the caption below is formatted without
			// it.
			titleView.setText(mediaAdapter.valueFormat.formatValue(mediaAdapter.popup.mFeatureType, title, null));
			titleView.setGravity(Gravity.CENTER);
			titleView.setLines(2);
			LayoutParams titleParams = new LayoutParams(
					LayoutParams.MATCH_PARENT,
					PopupUtil.convertDpInPixels(context, 80));
			titleParams.alignWithParent = true;
			// show the title on top of the view
			this.addView(titleView, titleParams);

			// set up the picture view
			final MediaView mediaView = mediaAdapter.mMediaViewCache.get(position);
			if(mediaView.getStatus() == STATUS.NOT_LOADED) {
				mediaView.load();
			}
			
			final LayoutParams imageParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			imageParams.alignWithParent = false;
			// show the picture below the title
			imageParams.addRule(RelativeLayout.BELOW, titleView.getId());
			// The caption is added after this rule is set, which works because RelativeLayout
			// resolves anchors by id at layout time.
			imageParams.addRule(RelativeLayout.ABOVE, captionView.getId());
			imageParams.addRule(RelativeLayout.CENTER_IN_PARENT,
					RelativeLayout.TRUE);

			// leave margins around the media
			imageParams.leftMargin = PopupUtil.convertDpInPixels(context, 20);
			imageParams.rightMargin = PopupUtil.convertDpInPixels(context, 20);
			imageParams.bottomMargin = PopupUtil.convertDpInPixels(context, 50);
			imageParams.topMargin = PopupUtil.convertDpInPixels(context, 50);
			
			View mediaContentView = null;
			// The status check and the listener installation happen while holding the monitor of
			// the current status value.
			synchronized(mediaView.getStatus()) {
				if(!STATUS.LOADED.equals(mediaView.getStatus())) {
					mediaContentView = new ImageView(getContext());
					((ImageView)mediaContentView).setImageDrawable(new ProgressBar(getContext()).getProgressDrawable());
					final View placeholder = mediaContentView;
					// On LOADED the placeholder is swapped for real content built by
					// createMediaView, reusing imageParams so the layout position stays the same;
					// other statuses keep the placeholder.
					mediaView.loadStatusListener = new LoadStatusListener() {
						
						@Override
						public void onLoadStatusChanged(STATUS status) {
							if(STATUS.LOADED.equals(status)) {
								removeView(placeholder);
								View view = createMediaView(style, mediaView, position);
								addView(view, imageParams);
							}
						}
					};
				}else {
					mediaContentView = createMediaView(style, mediaView, position);
				}
			}
			
			this.addView(mediaContentView, imageParams);

			// set up the caption view
			captionView.setTypeface(style.getMediaCaptionFontType(),
					style.getMediaCaptionFontStyle());
			captionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					style.getMediaCaptionFontSize());
			captionView.setTextColor(style.getMediaCaptionColor());
			// The caption is cut to two lines with an ellipsis; the full text is shown through the
			// click handler below.
			captionView.setText(mediaAdapter.valueFormat.formatValue(mediaAdapter.getItem(position).getCaption(), null));

			captionView.setGravity(Gravity.CENTER_HORIZONTAL);
			captionView.setLines(2);
			captionView.setEllipsize(TextUtils.TruncateAt.END);

			LayoutParams captionParams = new LayoutParams(
					LayoutParams.MATCH_PARENT,
					PopupUtil.convertDpInPixels(context, 80));
			captionParams.alignWithParent = true;
			// show the caption at the bottom of the view
			captionParams.addRule(ALIGN_PARENT_BOTTOM);
			this.addView(captionView, captionParams);

			// show the full caption on click of the caption
			captionView.setOnClickListener(new OnClickListener() {

				// Created on the first expanding tap and reused by later taps, which serves as the
				// marker for whether scrollView has been added yet.
				TextView captionView2;

				@Override
				public void onClick(View v) {
					// get the right size of the image view to be used
					int captionViewhintWidth = v.getWidth();
					String captionViewText = (String) captionView.getText();
					float captionViewTextAreaWidth = captionView.getPaint().measureText(captionViewText);
					
						// Text narrower than about two view widths already fits the two caption
						// lines; for example, width 400 and text width 700 gives 700 < 796, so
						// nothing expands.
						if (captionViewTextAreaWidth < (captionViewhintWidth * 1.99)) {
							return;
						}
						// Height in dp is 55 per view-width of text, capped at 350; text width
						// 1200 over width 400 gives 165dp, and 3000 over 400 gives 412, capped to
						// 350.
						int captionViewtextareapop = (int) ((captionViewTextAreaWidth / captionViewhintWidth) * 55);
						captionViewtextareapop = Math.min(350,
								captionViewtextareapop);
						captionViewtextareapop = PopupUtil.convertDpInPixels(
								context, captionViewtextareapop);

						// scrollView is set in the constructor, so this branch depends on
						// captionView2: later taps only refresh text, visibility and height.
						if (scrollView != null && captionView2 != null) {
							captionView2.setText(((TextView) v).getText());
							scrollView.setVisibility(View.VISIBLE);
							LayoutParams scrollParams = new LayoutParams(
									LayoutParams.MATCH_PARENT,
									captionViewtextareapop);
							scrollParams.alignWithParent = true;
							scrollParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							scrollView.setLayoutParams(scrollParams);
							scrollView.invalidate();
							requestLayout();
						} else {
							// First expansion builds the full-screen caption inside scrollView and
							// pins scrollView to the bottom of the page, over the two-line
							// caption.
							scrollView.setBackgroundColor(style
									.getPopupBackgroundColor());
							captionView2 = new TextView(getContext());
							// The single-argument setTextSize takes scaled pixels, unlike the dip
							// sizes used elsewhere on the page.
							captionView2.setTextSize(
									style.getMediaFullScreenCaptionFontSize());
							captionView2.setTextColor(style
									.getMediaFullScreenCaptionColor());
							captionView2.setTypeface(
									style.getMediaFullScreenCaptionFontType(),
									style.getMediaFullScreenCaptionFontStyle());
							captionView2
									.setBackgroundColor(style
											.getPopupBackgroundColor());
							captionView2.setText(((TextView) v).getText());
							captionView2.setGravity(Gravity.CENTER);
							scrollView.addView(captionView2,
									new RelativeLayout.LayoutParams(
											LayoutParams.MATCH_PARENT,
											LayoutParams.MATCH_PARENT));
							LayoutParams scrollParams = new LayoutParams(
									LayoutParams.MATCH_PARENT,
									captionViewtextareapop);
							scrollParams.alignWithParent = true;
							scrollParams.addRule(ALIGN_PARENT_BOTTOM);
							addView(scrollView, scrollParams);

							// hide the full caption on click of it
							captionView2.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									scrollView.setVisibility(View.GONE);
								}
							});
						}
					}
			});
		}
	}

}
