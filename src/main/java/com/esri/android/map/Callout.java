package com.esri.android.map;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.ShapeDrawable;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.FrameLayout;

import com.esri.core.geometry.Point;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A bubble with a view in it that points at a map location of a MapView. Its view lies over the
 * map and follows the location as the map moves.
 */
public class Callout {

	final CalloutView view;
	private final MapView mapView;
	private CalloutStyle style;
	private boolean showing = false;

	Callout(MapView mapView) {
		this.mapView = mapView;
		this.style = new CalloutStyle(mapView.getContext());
		this.view = new CalloutView(mapView.getContext());
		// Hidden until show is called.
		this.view.setVisibility(View.GONE);
	}

	/**
	 * Shows a view in the callout, pointing at a map location.
	 */
	public void show(Point location, View content) {
		// The content is set before showing, so the position and background are computed for the
		// new view.
		view.setContent(location, content);
		show();
	}

	public void show() {
		showing = true;
		view.setVisibility(View.VISIBLE);
		// Placed with the current sizes. The layout that refresh requests places it again once the
		// content is measured.
		view.updatePosition();
		view.refresh();
	}

	/** Shows the callout again after a map animation hid it. */
	void reshow() {
		show();
	}

	public void hide() {
		showing = false;
		view.setVisibility(View.GONE);
	}

	public boolean isShowing() {
		return showing;
	}

	/**
	 * Applies the calloutViewStyle element of an XML resource.
	 */
	public void setStyle(int resId) {
		XmlResourceParser parser = mapView.getContext().getResources().getXml(resId);
		try {
			// Skips parser events until the calloutViewStyle start tag. Reaching the end of the
			// document first throws, and the catch below handles it.
			while (parser.getEventType() != XmlResourceParser.START_TAG
					|| !"calloutViewStyle".equals(parser.getName())) {
				if (parser.next() == XmlResourceParser.END_DOCUMENT)
					throw new XmlPullParserException("No calloutViewStyle element");
			}
			style = new CalloutStyle(mapView.getContext(), Xml.asAttributeSet(parser));
			view.refresh();
		} catch (Exception e) {
			Log.e("ArcGIS", "Can not read the callout style " + resId, e);
		}
	}

	public CalloutStyle getStyle() {
		return style;
	}

	/**
	 * Fills the MapView and places the callout's content with its bottom centre at the screen point
	 * of the location.
	 */
	class CalloutView extends FrameLayout {
		private Point location;
		private View content;

		CalloutView(Context context) {
			super(context);
		}

		void setContent(Point location, View content) {
			this.location = location;
			// Passing the same content view again keeps the children; only the location changes.
			if (this.content != content) {
				removeAllViews();
				this.content = content;
				if (content != null)
					addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
		}

		void updatePosition() {
			// A null location, or a null screen point from toScreenPoint, leaves the content where
			// it was.
			Point screen = location == null ? null : mapView.toScreenPoint(location);
			if (content != null && screen != null) {
				// Bottom centre on the point: a 200x80 view at screen point (500, 300) moves to
				// (400, 220).
				content.setTranslationX((float) screen.getX() - content.getWidth() / 2f);
				content.setTranslationY((float) screen.getY() - content.getHeight());
			}
		}

		void refresh() {
			if (content != null)
				content.setBackground(new ShapeDrawable(new CalloutPopupWindow.CalloutShape(style)));
			requestLayout();
			invalidate();
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			// Widths and heights are known only after layout, so the content is placed again here.
			super.onLayout(changed, left, top, right, bottom);
			updatePosition();
		}
	}
}
