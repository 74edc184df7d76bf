package com.esri.android.map;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Displays the callout content over the MapView.
 */
@Deprecated
public class CalloutPopupWindow {
	static final String TAG = CalloutPopupWindow.class.getSimpleName();
	private static CalloutPopupWindow dragWindow;

	public enum MODE {
		/**
		 * In CLIP MODE, the callout is hidden as soon as its point leaves the
		 * map view rectangle.
		 */
		CLIP,

		/**
		 * In OVERFLOW MODE, the callout stays shown while its point is within
		 * the callout size of the map view rectangle.
		 */
		OVERFLOW
	};
	private static final int MIN_PADDING = 6;
	private static final int DEFAULT_TOLERANCE = 20;

	enum ANCHOR {

		UPPER_LEFT_CORNER, UPPER_MIDDLE, UPPER_RIGHT_CORNER, RIGHT_MIDDLE, LOWER_RIGHT_CORNER, LOWER_MIDDLE, LOWER_LEFT_CORNER, LEFT_MIDDLE, FLOATING;

		/**
		 * gets ANCHOR from id passed in. This is used where users use int const
		 * to specify desired properties.
		 */
		static ANCHOR fromIndex(int anchor) {
			ANCHOR newAnchor;
			switch (anchor) {
			case 0:
				newAnchor = ANCHOR.UPPER_LEFT_CORNER;
				break;
			case 1:
				newAnchor = ANCHOR.UPPER_MIDDLE;
				break;
			case 2:
				newAnchor = ANCHOR.UPPER_RIGHT_CORNER;
				break;
			case 3:
				newAnchor = ANCHOR.RIGHT_MIDDLE;
				break;
			case 4:
				newAnchor = ANCHOR.LOWER_RIGHT_CORNER;
				break;
			case 5:
				newAnchor = ANCHOR.LOWER_MIDDLE;
				break;
			case 6:
				newAnchor = ANCHOR.LOWER_LEFT_CORNER;
				break;
			case 7:
				newAnchor = ANCHOR.LEFT_MIDDLE;
				break;
			case 8:
				newAnchor = ANCHOR.FLOATING;
				break;
			default:
				// Indices outside 0..8 fall back to LOWER_LEFT_CORNER.
				newAnchor = ANCHOR.LOWER_LEFT_CORNER;
				break;
			}
			return newAnchor;
		}

		/**
		 * Padding around the content that leaves room for the arrow.
		 * 
		 * @return left, top,right,bottom order
		 */
		private int[] getPadding() {
			int[] padding;
			switch (this) {
			case LEFT_MIDDLE:
				// Middle anchors on the left or right side also keep 10 pixels above and below,
				// matching the 10-pixel inset in getInnerRect.
				padding = new int[] { ANCHOR.ARROW_SIZE, 10, 0, 10 };
				break;
			case RIGHT_MIDDLE:
				padding = new int[] { 0, 10, ANCHOR.ARROW_SIZE, 10 };
				break;
			case LOWER_MIDDLE:
				padding = new int[] { 0, 0, 0, ANCHOR.ARROW_SIZE };
				break;
			case UPPER_MIDDLE:
				padding = new int[] { 0, ANCHOR.ARROW_SIZE, 0, 0 };
				break;
			case LOWER_LEFT_CORNER:
				padding = new int[] { ANCHOR.ARROW_SIZE, 0, 0, ANCHOR.ARROW_SIZE };
				break;
			case UPPER_LEFT_CORNER:
				padding = new int[] { ANCHOR.ARROW_SIZE, ANCHOR.ARROW_SIZE, 0, 0 };
				break;
			case UPPER_RIGHT_CORNER:
				padding = new int[] { 0, ANCHOR.ARROW_SIZE, ANCHOR.ARROW_SIZE, 0 };
				break;
			case LOWER_RIGHT_CORNER:
				padding = new int[] { 0, 0, ANCHOR.ARROW_SIZE, ANCHOR.ARROW_SIZE };
				break;
			default:
				// FLOATING gets no arrow padding, but applyAnchor never stores FLOATING in the
				// shape.
				padding = new int[] { 0, 0, 0, 0 };
			}
			return padding;
		}

		/**
		 * when the callout window is about to be out-of-bound, either top, left,
		 * right or bottom, adjust the anchor to keep the callout view in bound.
		 * This is not guaranteed, so the pop-up window could still go out of
		 * bound at certain edges.
		 * 
		 * @return the adjusted anchor
		 */
		public ANCHOR adjust(int width, int height, int x, int y, int pWidth, int pHeight) {
			// Each case tries to switch to an anchor that opens the window away from the edge it
			// would cross; FLOATING and any anchor not listed are returned unchanged.
			ANCHOR adjusted = this;
			switch (adjusted) {
			case LOWER_MIDDLE:
				// A middle anchor centres the window on x, so it needs pWidth / 2 free on each
				// side; e.g. pWidth 200 at x 90 lacks room on the left.
				if (x >= pWidth / 2) {
					if ((pWidth / 2 + x) > width) {
						adjusted = ANCHOR.LOWER_RIGHT_CORNER;
					} else {
						// LOWER_MIDDLE puts the window above the point, so a point closer to the
						// top than the window height flips it below.
						if (y < pHeight) {
							adjusted = ANCHOR.UPPER_MIDDLE;
						}
					}
				} else {
					// x < pWidth /2
					adjusted = ANCHOR.LOWER_LEFT_CORNER;
				}
				break;
			case UPPER_LEFT_CORNER:
				if ((x + pWidth) > width) {
					adjusted = ANCHOR.UPPER_MIDDLE;
				} else {
					if ((y + pHeight) > height) {
						adjusted = ANCHOR.LEFT_MIDDLE;
					}
				}
				break;
			case UPPER_MIDDLE:
				if (x >= pWidth / 2) {
					if ((pWidth / 2 + x) > width) {
						adjusted = ANCHOR.UPPER_RIGHT_CORNER;
					} else {
						if ((y + pHeight) > height) {
							adjusted = ANCHOR.LOWER_MIDDLE;
						}
					}
				} else {
					// x < pWidth /2
					adjusted = ANCHOR.UPPER_LEFT_CORNER;
				}
				break;
			case UPPER_RIGHT_CORNER:
				// A right corner extends the window to the left of x, so x must be at least the
				// window width.
				if (x < pWidth) {
					adjusted = ANCHOR.UPPER_MIDDLE;
				} else {
					if ((y + pHeight) > height) {
						adjusted = ANCHOR.RIGHT_MIDDLE;
					}
				}
				break;
			case LOWER_LEFT_CORNER:
				if ((x + pWidth) > width) {
					adjusted = ANCHOR.LOWER_MIDDLE;
				} else {
					if (y < pHeight) {
						adjusted = ANCHOR.LEFT_MIDDLE;
					}
				}
				break;
			case LEFT_MIDDLE:
				if ((x + pWidth) > width) {
					adjusted = ANCHOR.RIGHT_MIDDLE;
				} else {
					// A side-middle anchor centres the window vertically on y, so it needs pHeight
					// / 2 above and below.
					if ((pHeight / 2 + y) > height) {
						adjusted = ANCHOR.LOWER_LEFT_CORNER;
					} else {
						if (y < pHeight / 2) {
							adjusted = ANCHOR.UPPER_LEFT_CORNER;
						}
					}
				}
				break;
			case RIGHT_MIDDLE:
				if (x < pWidth) {
					adjusted = ANCHOR.LEFT_MIDDLE;
				} else {
					if ((pHeight / 2 + y) > height) {
						adjusted = ANCHOR.LOWER_RIGHT_CORNER;
					} else {
						if (y < pHeight / 2) {
							adjusted = ANCHOR.UPPER_RIGHT_CORNER;
						}
					}
				}
				break;
			case LOWER_RIGHT_CORNER:
				if (x < pWidth) {
					adjusted = ANCHOR.LOWER_MIDDLE;
				} else {
					if (y < pHeight) {
						adjusted = ANCHOR.RIGHT_MIDDLE;
					}
				}
				break;
			}
			return adjusted;
		}

		final static int ARROW_SIZE = 20;
		/**
		 * Half of the arrow's base: the base of an equilateral triangle whose height is
		 * ARROW_SIZE, so 20 / sin(60°) / 2 ≈ 11.55 pixels.
		 */
		final static float ARROW_HALF_WIDTH = (float) (ARROW_SIZE / Math.sin(Math.PI / 3)) / 2.0F;
		/**
		 * Distance along each edge from a corner to where a corner arrow meets the body:
		 * ARROW_SIZE plus the base projected at 45 degrees, about 20 + 23.09 * 0.707 ≈ 36.3
		 * pixels.
		 */
		final static float CORNER_ARROW_LENGTH = ARROW_SIZE
				+ (float) (ARROW_HALF_WIDTH * 2.0F * Math.sin(Math.PI / 4));

		/**
		 * 
		 * <pre>
		 *         3     
		 *         |     start
		 *    1--- + ------5
		 *         2     
		 * </pre>
		 * 
		 * @param rect
		 * @return [x1,y1,x2,y2,x3,y3]
		 */
		private float[] getArrowPoints(Rect rect) {
			float[] points;
			switch (this) {
			case LEFT_MIDDLE:
				// from top to bottom: the upper base point, the tip at x = 0,
				// then the lower base point
				points = new float[] { rect.left + ANCHOR.ARROW_SIZE,
						(rect.bottom - rect.top) / 2 - ANCHOR.ARROW_HALF_WIDTH, 0.0F,
						(rect.bottom - rect.top) / 2, rect.left + ANCHOR.ARROW_SIZE,
						(rect.bottom - rect.top) / 2 + ANCHOR.ARROW_HALF_WIDTH };
				break;
			case RIGHT_MIDDLE:
				points = new float[] { rect.right - ANCHOR.ARROW_SIZE,
						(rect.bottom - rect.top) / 2 + ANCHOR.ARROW_HALF_WIDTH, rect.right,
						(rect.bottom - rect.top) / 2, rect.right - ANCHOR.ARROW_SIZE,
						(rect.bottom - rect.top) / 2 - ANCHOR.ARROW_HALF_WIDTH };
				break;
			case LOWER_MIDDLE:
				points = new float[] {
						(rect.right - rect.left) / 2 + rect.left - ANCHOR.ARROW_HALF_WIDTH,
						rect.bottom - ANCHOR.ARROW_SIZE, (rect.right - rect.left) / 2 + rect.left,
						rect.bottom,
						rect.left + (rect.right - rect.left) / 2 + ANCHOR.ARROW_HALF_WIDTH,
						rect.bottom - ANCHOR.ARROW_SIZE };
				break;
			case UPPER_MIDDLE:
				points = new float[] {
						rect.left + (rect.right - rect.left) / 2 + ANCHOR.ARROW_HALF_WIDTH,
						rect.top + ANCHOR.ARROW_SIZE, rect.left + (rect.right - rect.left) / 2,
						rect.top,
						rect.left + (rect.right - rect.left) / 2 - ANCHOR.ARROW_HALF_WIDTH,
						rect.top + ANCHOR.ARROW_SIZE };

				break;
			case LOWER_LEFT_CORNER:
				points = new float[] { rect.left + ANCHOR.ARROW_SIZE,
						rect.bottom - ANCHOR.CORNER_ARROW_LENGTH, rect.left, rect.bottom,
						rect.left + ANCHOR.CORNER_ARROW_LENGTH, rect.bottom - ANCHOR.ARROW_SIZE };
				break;
			case LOWER_RIGHT_CORNER:
				points = new float[] { rect.right - ANCHOR.CORNER_ARROW_LENGTH,
						rect.bottom - ANCHOR.ARROW_SIZE, rect.right, rect.bottom,
						rect.right - ANCHOR.ARROW_SIZE,
						rect.bottom - ANCHOR.CORNER_ARROW_LENGTH };
				break;
			case UPPER_LEFT_CORNER:
				points = new float[] { rect.left + ANCHOR.CORNER_ARROW_LENGTH, rect.top + ANCHOR.ARROW_SIZE,
						rect.left, rect.top, rect.left + ANCHOR.ARROW_SIZE,
						rect.top + ANCHOR.CORNER_ARROW_LENGTH };
				break;
			case UPPER_RIGHT_CORNER:
				points = new float[] { rect.right - ANCHOR.ARROW_SIZE,
						rect.top + ANCHOR.CORNER_ARROW_LENGTH, rect.right, rect.top,
						rect.right - ANCHOR.CORNER_ARROW_LENGTH, rect.top + ANCHOR.ARROW_SIZE };
				break;
			default:
				/*
				 * default : [LOWER_MIDDLE]
				 */
				points = new float[] {
						(rect.right - rect.left) / 2 + rect.left - ANCHOR.ARROW_HALF_WIDTH,
						rect.bottom - ANCHOR.ARROW_SIZE, (rect.right - rect.left) / 2 + rect.left,
						rect.bottom,
						rect.left + (rect.right - rect.left) / 2 + ANCHOR.ARROW_HALF_WIDTH,
						rect.bottom - ANCHOR.ARROW_SIZE };
				break;
			}
			return points;
		}

		/**
		 * <pre>
		 *        +--------------------+
		 *        |                    |
		 *        |                    |
		 *   \ th/| <- inner rectangle |
		 *    \  /|                    |
		 *     \/ |                    |
		 *        +--------------------+   
		 * </pre>   
		 * 
		 * @param rect
		 * @return the rectangle left for the bubble body once the arrow area is removed
		 */
		private RectF getInnerRect(Rect rect) {
			RectF frame;
			switch (this) {
			case UPPER_LEFT_CORNER:
				frame = new RectF(rect.left + ANCHOR.ARROW_SIZE, rect.top + ANCHOR.ARROW_SIZE,
						rect.right, rect.bottom);
				break;
			case UPPER_RIGHT_CORNER:
				frame = new RectF(rect.left, rect.top + ANCHOR.ARROW_SIZE, rect.right
						- ANCHOR.ARROW_SIZE, rect.bottom);
				break;
			case LOWER_LEFT_CORNER:
				frame = new RectF(rect.left + ANCHOR.ARROW_SIZE, rect.top,
						rect.right, rect.bottom - ANCHOR.ARROW_SIZE);
				break;
			case LOWER_RIGHT_CORNER:
				frame = new RectF(rect.left, rect.top, rect.right - ANCHOR.ARROW_SIZE, rect.bottom
						- ANCHOR.ARROW_SIZE);
				break;
			case UPPER_MIDDLE:
				frame = new RectF(rect.left, rect.top + ANCHOR.ARROW_SIZE, rect.right, rect.bottom);
				break;
			case LEFT_MIDDLE:
				frame = new RectF(rect.left + ANCHOR.ARROW_SIZE, rect.top + 10, rect.right,
						rect.bottom - 10);
				break;
			case RIGHT_MIDDLE:
				frame = new RectF(rect.left, rect.top + 10, rect.right - ANCHOR.ARROW_SIZE,
						rect.bottom - 10);
				break;
			case LOWER_MIDDLE:
				frame = new RectF(rect.left, rect.top, rect.right, rect.bottom - ANCHOR.ARROW_SIZE);
				break;
			default:
				frame = new RectF(rect.left, rect.top, rect.right, rect.bottom - ANCHOR.ARROW_SIZE);
				break;
			}
			return frame;
		}

		/**
		 * after moving graphic's location to mapView, the content view's left
		 * top corner need to reposition accordingly. This method returns the
		 * offset of that corner from the anchored point.
		 * <pre>
		 *   +---O------------------+
		 *   |   |                  |
		 *   A---+ <- content       |
		 *   |                      |
		 *   |        B----+        |
		 *   |        |    |        |
		 *   |        |    | content|        
		 *   |        +----C        |
		 *   |                      |
		 *   |                      |
		 *   |              D---+   |            
		 *   |              |   |   |
		 *   |              +---E   |
		 *   |                      |
		 *   |                      |
		 *   |         G----+       |
		 *   |         |    |       |
		 *   |         |    | content
		 *   |         |    |       |
		 *   |         F----+       |
		 *   +----------------------+
		 *     LEFT_MIDDLE = A
		 *     LOWER_MIDDLE = B
		 *     LOWER_LEFT_CORNER = C
		 *     LOWER_RIGHT_CORNER = D     
		 *     RIGHT_MIDDLE = E
		 *     UPPER_RIGHT_CORNER = F      
		 *     UPPER_MIDDLE = G
		 *     UPPER_LEFT_CORNER = O
		 * </pre>
		 * 
		 * @param width
		 * @param height
		 * @return x,y offset
		 */
		private int[] getArrowOffset(int width, int height) {
			int[] offset;
			switch (this) {
			case LEFT_MIDDLE:
				// Offsets are negative or zero, from the anchored point to the window's top-left
				// corner; e.g. LOWER_MIDDLE for a 200x100 window gives (-100, -100).
				offset = new int[] { 0, -height / 2 };
				break;
			case RIGHT_MIDDLE:
				offset = new int[] { -width, -height / 2 };
				break;
			case LOWER_MIDDLE:
				offset = new int[] { -width / 2, -height };
				break;
			case UPPER_MIDDLE:
				offset = new int[] { -width / 2, 0 };
				break;
			case LOWER_LEFT_CORNER:
				offset = new int[] { 0, -height };
				break;
			case LOWER_RIGHT_CORNER:
				offset = new int[] { -width, -height };
				break;
			case UPPER_RIGHT_CORNER:
				offset = new int[] { -width, 0 };
				break;
			case UPPER_LEFT_CORNER:
			default:
				offset = new int[] { 0, 0 };
				break;
			}
			return offset;
		}

	}

	/**
	 * Draws the callout bubble and its arrow, sized to the canvas clip bounds and styled by a
	 * CalloutStyle.
	 */
	static class CalloutShape extends Shape {

		public CalloutShape(CalloutStyle style) {
			setStyle2(style);
		}

		private ANCHOR mAnchor;
		private boolean mFloating;
		/**
		 * A fixed anchor is never replaced by an adjusted one.
		 */
		void setAnchorIfFloating(ANCHOR anchor) {
			if (mFloating) {
				mAnchor = anchor;
			}
		}
		/**
		 * FLOATING is stored as LOWER_MIDDLE plus a flag, so getAnchor never returns FLOATING and
		 * every per-anchor switch has a real side to handle.
		 */
		void applyAnchor(ANCHOR anchor) {
			this.mAnchor = anchor;
			// if floating, the default anchor should be LOWER_MIDDLE
			if (anchor == ANCHOR.FLOATING) {
				mAnchor = ANCHOR.LOWER_MIDDLE;
				mFloating = true;
			} else {
				mFloating = false;
			}
		}

		void setAnchorIndex(int anchor) {
			applyAnchor(ANCHOR.fromIndex(anchor));
		}
		private CalloutStyle mStyle;
		public void setStyle2(CalloutStyle style) {
			if (style != null) {
				mStyle = style;
				setAnchorIndex(style.getAnchor());
			}
		}
		private CalloutStyle getStyle2() {
			return mStyle;
		}
		ANCHOR getAnchor() {
			return mAnchor;
		}
		boolean isFloating() {
			return mFloating;
		}

		private float[] mArrowPoints;

		@Override
		public void draw(Canvas canvas, Paint paint) {
			// The clip bounds are the window's full rectangle, which includes the arrow area on
			// the anchored side.
			Rect rect = canvas.getClipBounds();
			RectF frame = mAnchor.getInnerRect(rect);

			paint.setAntiAlias(true);

			// Use mAnchor to determine which points are arrow points
			// arrow points : (0:x1 ,1:y1 ,2:x2 ,3:y2 ,4:x3 ,5:y3 )
			mArrowPoints = mAnchor.getArrowPoints(rect);
			Path path = new Path();
			// The stored corner curve is a radius; the arc's bounding square needs twice that.
			int curve = mStyle.getCornerCurve() * 2;
			float smallest = Math.min(frame.bottom - frame.top, frame.right - frame.left);
			// make sure it round corner won't exceed half of rectangle
			if(curve > (int)(smallest/2)){
				curve = (int)(smallest/2);
			}
			final RectF tlCorner = new RectF(0, 0, curve, curve);
			tlCorner.offsetTo(frame.left, frame.top);
			// The outline is traced clockwise from the top-left corner; at each corner either an
			// arc or the arrow is drawn, and a middle arrow is inserted between the two corners of
			// its side.
			if (mAnchor != ANCHOR.UPPER_LEFT_CORNER) {
				// This will draw 90 degree curve from middle point of left line to
				// the middle point of top.
				path.addArc(tlCorner, 180, 90);
			} else {
				// With the arrow at the top-left corner the path starts at the arrow's third point
				// because appendArrow first draws a line to that point.
				path.moveTo(mArrowPoints[4], mArrowPoints[5]);
				appendArrow(mArrowPoints, path);
			}
			if (mAnchor == ANCHOR.UPPER_MIDDLE) {
				appendArrow(mArrowPoints, path);
			}
			tlCorner.offsetTo(frame.right - curve, frame.top);
			if (mAnchor != ANCHOR.UPPER_RIGHT_CORNER) {
				path.arcTo(tlCorner, 270, 90);
			} else {
				appendArrow(mArrowPoints, path);
			}
			if (mAnchor == ANCHOR.RIGHT_MIDDLE) {
				appendArrow(mArrowPoints, path);
			}
			tlCorner.offsetTo(frame.right - curve, frame.bottom - curve);
			if (mAnchor != ANCHOR.LOWER_RIGHT_CORNER) {
				path.arcTo(tlCorner, 0, 90);
			} else {
				appendArrow(mArrowPoints, path);
			}
			if (mAnchor == ANCHOR.LOWER_MIDDLE) {
				appendArrow(mArrowPoints, path);
			}
			tlCorner.offsetTo(frame.left, frame.bottom - curve);
			if (mAnchor != ANCHOR.LOWER_LEFT_CORNER) {
				path.arcTo(tlCorner, 90, 90);
			} else {
				appendArrow(mArrowPoints, path);
			}
			if (mAnchor == ANCHOR.LEFT_MIDDLE) {
				appendArrow(mArrowPoints, path);
			}
			path.close();

			paint.setStyle(Style.FILL);
			paint.setColor(mStyle.getBackgroundColor());
			paint.setAlpha(mStyle.getBackgroundAlpha());
			canvas.drawPath(path, paint);

			// Border
			paint.setStyle(Style.STROKE);
			if (mHighlighted) {
				paint.setColor(Color.CYAN);
				paint.setStrokeWidth(3);
			} else {
				paint.setColor(mStyle.getFrameColor());
				paint.setStrokeWidth(1);
			}
			canvas.drawPath(path, paint);
		}

		/**
		 * Points are visited in reverse order (3, 2, 1) so the arrow fits the clockwise tracing of
		 * the outline.
		 */
		private void appendArrow(float[] mArrowPoints, Path path) {
			path.lineTo(mArrowPoints[4], mArrowPoints[5]);
			path.lineTo(mArrowPoints[2], mArrowPoints[3]);
			path.lineTo(mArrowPoints[0], mArrowPoints[1]);
		}

		private boolean mHighlighted;
		public void setHighlighted(boolean highlighted) {
			mHighlighted = highlighted;
		}
	}

	

	/* --------------------------------------------------------------------- */
	private View content;
	private RelativeLayout container; // for popupWindow content a view
	private PopupWindow popupWindow;

	private CalloutShape shape;
	private int contentWidth, contentHeight;
	private Point screenPoint;
	private Point coordinates;
	private int maxWidth;
	private int maxHeight;
	private int xOffset;
	private int yOffset;
	private boolean hidden;
	private int[] locationOnScreen = new int[2];
	private MODE mode = MODE.CLIP;
	/**
	 * -1 means DEFAULT_TOLERANCE is used for picking and snapping.
	 */
	private int tolerance = -1;
	private int calloutX = -1;
	private int calloutY = -1;

	// specify whether we want to set content's width and height 
	private boolean fixedSize = false;

	/**
	 * Windows that have been shown and not yet hidden or removed; a callout is also tracked while
	 * it is hidden because it is out of bounds. Static, so it is shared by all map views.
	 */
	private static List<CalloutPopupWindow> openWindows = Collections
			.synchronizedList(new ArrayList<CalloutPopupWindow>());

	
	/**
	 * Constructor which passes in the callout content view.
	 * 
	 * @param content
	 *            The View that needs to be shown as callout content
	 * @param mode
	 *            Specifies the mode of the callout. Refer {@link MODE}
	 */
	public CalloutPopupWindow(View content, MODE mode, CalloutStyle style) {
		this.content = content;
		
		// Content padding is raised to at least MIN_PADDING on each side; larger padding stays.
		applyPadding(content);
		if (mode != null) {
			this.mode = mode;
		}
		// A placeholder view fills the window until attachToContainer installs the container.
		this.popupWindow = new PopupWindow(new View(content.getContext()));
		shape = new CalloutShape(style);
		popupWindow.setBackgroundDrawable(new ShapeDrawable(shape));
	}

	/**
	 * Constructor which passes in the callout content view.
	 * 
	 * @param content
	 *            The View that needs to be shown as callout content
	 */
	public CalloutPopupWindow(View content) {
		this(content, MODE.CLIP, null);
	}

	/**
	 * Constructor which passes in the callout content view.
	 * 
	 * @param content
	 *            The View that needs to be shown as callout content
	 * @param mode
	 *            Specifies the mode of the callout. Refer {@link MODE}
	 */
	public CalloutPopupWindow(View content, MODE mode) {
		this(content, mode, null);
	}

	private void measureContent() {
		if(!fixedSize) {
			// Without a fixed size the content is re-measured unconstrained on every call, so a
			// change in content size shows up on the next refresh.
			this.content.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));			
			this.content.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			// must be at least large enough for the anchor arrow to show
			this.contentWidth = (int) Math.max(4 * ANCHOR.ARROW_HALF_WIDTH, this.content.getMeasuredWidth());
			this.contentHeight = (int) Math.max(4 * ANCHOR.ARROW_HALF_WIDTH, this.content.getMeasuredHeight());			
		}
	}
		
	public void setAnchor(int anchor) {
		shape.setAnchorIndex(anchor);
	}

	/**
	 * sets the content's fixed width and height. If this is not specified, the callout will measure content size and width.
	 * @param width
	 * @param height
	 */
	public void setSize(int width, int height) {
		this.fixedSize=true;
		this.contentWidth = width;
		this.contentHeight = height;
	}
	
	/**
	 * set the maximum width callout window can display.
	 * @param maxWidth
	 */
	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}

	/**
	 * set the maximum height callout window can display.
	 * @param maxHeight
	 */
	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

	/**
	 * get the maximum width callout window can display.
	 */
	public int getMaxWidth() {
		return this.maxWidth;
	}

	/**
	 * get the maximum height callout window can display.
	 */
	public int getMaxHeight() {
		return this.maxHeight;
	}
	

	public void setCoordinates(Point coordinates) {
		this.coordinates = coordinates;
	}

	public Point getCoordinates() {
		return this.coordinates;
	}

	public void setContent(View content) {
		this.content = content;
		applyPadding(content);
		if (isShowing()) {
			// The content is added again with new size and margins only while showing; otherwise
			// the first show attaches it.
			this.container.removeAllViews();
			int[] padding = shape.getAnchor().getPadding();
			int[] size = computeWindowSize();

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size[0], size[1]);
			params.setMargins(padding[0], padding[1], padding[2], padding[3]);
			this.container.addView(content, params);
			refresh();
		}
	}
	/**
	 * Only sides below MIN_PADDING are raised to it; e.g. padding 2 becomes 6 and 10 stays 10.
	 */
	private void applyPadding(View content) {
		content.setPadding(content.getPaddingLeft() > MIN_PADDING ? content.getPaddingLeft()
				: MIN_PADDING, content.getPaddingTop() > MIN_PADDING ? content.getPaddingTop()
				: MIN_PADDING, content.getPaddingRight() > MIN_PADDING ? content.getPaddingRight()
				: MIN_PADDING, content.getPaddingBottom() > MIN_PADDING ? content
				.getPaddingBottom() : MIN_PADDING);
	}

	/**
	 * specifies the offsets in addition to default view x and y.
	 * @param xOffset
	 * @param yOffset
	 */
	public void setOffset(int xOffset, int yOffset) {
		this.xOffset = xOffset;
		this.yOffset = yOffset;
	}

	/**
	 * gets the offsets specified. <code>int[0] = x offset; int[1] = y offset</code>
	 * @return
	 */
	public int[] getOffset() {
		return new int[] { this.xOffset, this.yOffset };
	}

	/**
	 * sets the callout style programmatically	
	 * @param style
	 */
	public void setStyle(CalloutStyle style) {
		if (style != null) {
			shape.setStyle2(style);
		}
	}

	/*
	 * sets the callout style from the calloutViewStyle element of an XML
	 * resource, or the default style when the id is -1
	 */
	public void setStyle(Context context, int calloutStyleId) {
		if (calloutStyleId != (-1)) {
			XmlResourceParser mParser = context.getResources().getXml(calloutStyleId);
			// find correct xml File
			try {
				// Skips events until the start of the calloutViewStyle element so the attribute
				// set reads that tag.
				while ((mParser.getEventType() != XmlResourceParser.START_TAG)
						|| !(mParser.getName().equals("calloutViewStyle"))) {
					mParser.next();
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			AttributeSet set = Xml.asAttributeSet(mParser);
			// create a CalloutStyle from the tag
			setStyle(new CalloutStyle(context, set));
		} else {
			setStyle(new CalloutStyle(context));
		}

	}

	/**
	 * gets the callout style
	 * @return
	 */
	public CalloutStyle getStyle() {
		return shape.getStyle2();
	}

	/**
	 * whether the callout is showing. If the content goes out boundary, it will return false
	 * @return
	 */
	public boolean isShowing() {
		return popupWindow.isShowing() && !hidden;
	}

	/**
	 * display callout content at coordinate specified within callout
	 * @param mapView
	 * @param pt
	 * @param xOff
	 * @param yOff
	 */
	public void showCallout(MapView mapView, Point pt, int xOff, int yOff) {

		// A shown or hidden window is dismissed first so it is shown again with fresh size and
		// position.
		if (popupWindow.isShowing() || hidden) {
			popupWindow.dismiss();
			hidden = false;
		}

		if (!openWindows.contains(this)) {
			openWindows.add(this);
		}
		this.coordinates = pt;
		mapView.getLocationOnScreen(locationOnScreen);
		screenPoint = mapView.toScreenPoint(this.coordinates);		
		// Without a style the map view's own callout style is borrowed.
		if(shape.getStyle2() == null){
			shape.setStyle2(mapView.callout.getStyle());
		}
		int[] size = computeWindowSize();
		if (shape.isFloating()) {			
			// Only a floating callout may change its anchor; the adjusted anchor is stored so that
			// padding, offset and drawing all use the same side.
			shape.setAnchorIfFloating(shape.getAnchor().adjust(mapView.viewWidth, mapView.viewHeight,
					(int) screenPoint.getX(), (int) screenPoint.getY(), size[0], size[1]));			
		}

		// A point out of bounds still counts as an open window, and hidden stays true so that a
		// later position update can show it again.
		if (isOutOfBounds(mapView, (int) screenPoint.getX(), (int) screenPoint.getY())) {
			hidden = true;
			return; // don't show callout
		} else {
			xOffset = xOff;
			yOffset = yOff;
			// Clipping is off so the window may be placed partly outside the screen instead of
			// being pushed back inside it.
			popupWindow.setClippingEnabled(false);
			// attach callout view to popupWindow
			int[] wrappedSize = attachToContainer();
			popupWindow.setWidth(wrappedSize[0]);
			popupWindow.setHeight(wrappedSize[1]);
			int[] offset = shape.getAnchor().getArrowOffset(wrappedSize[0], wrappedSize[1]);
			// The anchor offset puts the arrow tip on the screen point; the map view's own screen
			// location is added because showAtLocation takes screen coordinates.
			calloutX = (int) screenPoint.getX() + offset[0] + xOff + locationOnScreen[0];
			// The y offset is subtracted, so a positive yOff moves the callout up on screen while
			// a positive xOff moves it right.
			calloutY = (int) screenPoint.getY() + offset[1] - yOff + locationOnScreen[1];
			popupWindow.showAtLocation(mapView, Gravity.NO_GRAVITY, calloutX, calloutY);
		}
	}

	/**
	 * display callout at its coordinates with its offsets
	 * @param mapView
	 */
	public void showCallout(MapView mapView) {
		this.showCallout(mapView, this.coordinates, xOffset, yOffset);
	}

	/**
	 * set the callout mode
	 * @param mode MODE.CLIP, MODE.OVERFLOW
	 */
	public void setMode(MODE mode) {
		this.mode = mode;
	}

	/**
	 * removes all callout windows
	 */
	public static void removeAll() {
		// Every window is dismissed and removed, including hidden ones.
		Iterator<CalloutPopupWindow> it = openWindows.iterator();
		while (it.hasNext()) {
			CalloutPopupWindow cw = it.next();
			if (cw != null) {
				cw.popupWindow.dismiss();
			}
			it.remove();
		}
	}

	public void refresh() {
		// only a window that is shown and not hidden is moved and resized
		if (popupWindow.isShowing() && !hidden) {
			container.invalidate();
			int[] size = computeWindowSize();
			int[] offset = shape.getAnchor().getArrowOffset(size[0], size[1]);
			int x = (int) screenPoint.getX() + offset[0] + xOffset + locationOnScreen[0];
			int y = (int) screenPoint.getY() + offset[1] - yOffset + locationOnScreen[1];
			popupWindow.update(x, y, size[0], size[1]);
		}
	}

	private int[] attachToContainer() {
		int[] padding = shape.getAnchor().getPadding();
		int[] size = computeWindowSize();

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size[0], size[1]);
		params.setMargins(padding[0], padding[1], padding[2], padding[3]);
		// The container is created only once; later calls reset the content's layout
		// parameters, or add the content if it was replaced.
		if (this.container == null) {
			this.container = new RelativeLayout(content.getContext());
			this.container.addView(content, params);
			popupWindow.setContentView(container);
		} else if (content.getParent() != this.container) {
			this.container.removeAllViews();
			this.container.addView(content, params);
		} else {
			// content has already been added to the container, so only its
			// layout parameters are reset
			content.setLayoutParams(params);
			this.container.invalidate();
		}
		return size;
	}
	/*
	 * following are internal communication API
	 */

	static int getInstanceCount() {
		// Counts tracked windows, including hidden ones.
		return openWindows == null ? 0 : openWindows.size();
	}

	static void refreshAll(MapView mv) {
		for (CalloutPopupWindow window : openWindows) {
			window.updatePosition(mv);
		}
	}

	/**
	 * update the callout location
	 * @param mapView
	 */
	private void updatePosition(final MapView mapView) {
		// Nothing is placed before coordinates are set or the map is loaded.
		if (coordinates == null) {
			return;
		} else {
			if (!mapView.isLoaded()){
				return;
			}
			// executed on the UI thread
			if (popupWindow.isShowing() || hidden) {
				// Work is posted so screen conversion and window updates run on the UI thread
				// after the current event.
				mapView.post(new Runnable() {

					@Override
					public void run() {
						screenPoint = mapView.toScreenPoint(coordinates);
						mapView.getLocationOnScreen(locationOnScreen);
						ANCHOR animAnchor = shape.getAnchor();
						// compute content size
						int[] size = computeWindowSize();
						if (shape.isFloating()) {
							// The adjusted anchor is applied to the shape only in the update
							// branch below; a re-show after hiding keeps the stored anchor.
							animAnchor = shape.getAnchor().adjust(mapView.viewWidth,
									mapView.viewHeight, (int) screenPoint.getX(),
									(int) screenPoint.getY(), size[0], size[1]);
						}
						int[] offset = animAnchor.getArrowOffset(size[0], size[1]);
						int x = (int) screenPoint.getX() + offset[0] + xOffset
								+ locationOnScreen[0];
						int y = (int) screenPoint.getY() + offset[1] - yOffset
								+ locationOnScreen[1];

						if (isOutOfBounds(mapView, (int) screenPoint.getX(),
								(int) screenPoint.getY())) {
							// make sure it's hidden; it is shown again on a
							// later update
							popupWindow.dismiss();
							hidden = true;
						} else {
							if (hidden) {
								// it's hidden and dismissed, so show it again
								hidden = false;
								if (container == null || content.getParent() != container) {
									attachToContainer();
								}
								popupWindow.showAtLocation(mapView, Gravity.NO_GRAVITY, x, y);
							} else {
								// update need to make sure anchor animation is in place
								if (animAnchor != shape.getAnchor()) {
									shape.setAnchorIfFloating(animAnchor);
								}								
								int[] wrappedSize = attachToContainer();
								popupWindow.update(x, y, wrappedSize[0], wrappedSize[1]);
							}
						}
					}
				});
			}
		}
	}

	private int[] computeWindowSize() {
		// measures the content unless a fixed size was set
		measureContent();
		
		int width ;
		// A maximum of zero or less means no limit.
		if (this.maxWidth > 0){
			width = Math.min(this.maxWidth , this.contentWidth);
		}else {
			width = this.contentWidth;
		}
		int height;
		if (this.maxHeight > 0){
			height = Math.min(this.maxHeight , this.contentHeight);
		}else {
			height = this.contentHeight;
		}
		int[] padding = shape.getAnchor().getPadding();
		// Window size is the content size, capped by any positive maximum, plus the arrow padding
		// of the current anchor; e.g. content 150x80 with LOWER_LEFT_CORNER gives 170x100.
		return new int[] { width + padding[0] + padding[2], height + padding[1] + padding[3] };
	}

	private boolean isOutOfBounds(MapView mapView, int screenX, int screenY) {
		if (this.mode == MODE.CLIP) {
			// In CLIP mode a point exactly on the right or bottom edge (x == viewWidth) still
			// counts as in bounds.
			if ((screenX < 0) || (screenY < 0) || (screenX > mapView.viewWidth)
					|| (screenY > mapView.viewHeight)) {
				return true;
			}
		} else {
			int[] size = computeWindowSize();
			// In OVERFLOW mode the point may lie up to one window size beyond any edge, e.g. with
			// a 200-pixel-wide window, x = -150 is still in bounds but x = -201 is not.
			if ((screenX + size[0] < 0) || (screenY + size[1] < 0)
					|| (screenX - size[0] > mapView.viewWidth)
					|| (screenY - size[1]) > mapView.viewHeight) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * hides the callout
	 */
	public void hide() {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		// Removing from the list stops refreshAll and onLongPress from reaching this window.
		if (openWindows.contains(this)) {
			openWindows.remove(this);
		}
	}
	
	/**
	 * starts dragging the first showing callout whose point is within the
	 * tolerance of the press
	 * @param point
	 * @return whether a callout was picked
	 */
	public static boolean onLongPress(MotionEvent point) {
		// iterate through CalloutPopupWindow
		for (CalloutPopupWindow w : openWindows) {
			if (!w.isShowing()) {
				continue;
			}
			// Distance is measured in map view pixels between the touch and the callout's anchored
			// point, not its body.
			double diffX = w.screenPoint.getX() - point.getX();
			double diffY = w.screenPoint.getY() - point.getY();
			int tolerance = w.tolerance > 0 ? w.tolerance : DEFAULT_TOLERANCE;
			// The first matching callout in list order wins; the distance must be strictly less
			// than the tolerance.
			if (Math.sqrt(diffX * diffX + diffY * diffY) < tolerance) {
				dragWindow = w;
				dragWindow.shape.setHighlighted(true);
				dragWindow.refresh();
				return true;
			}			
		}
		return false;
	}

	public static void onDragPointerMove(MapView mMapView, MotionEvent event) {
		if (dragWindow != null) {
			dragWindow.coordinates = mMapView.toMapPoint(event.getX(), event.getY());
			dragWindow.updatePosition(mMapView);
		}
	}

	public static void onDragPointerUp(MapView mMapView, MotionEvent event) {
		if (dragWindow != null) {
			dragWindow.coordinates = mMapView.toMapPoint(event.getX(), event.getY());
			if (dragWindow.snappingLayer != null) {
				int[] hitGids = dragWindow.snappingLayer.getGraphicIDs(event.getX(), event.getY(),
						dragWindow.tolerance > 0 ? dragWindow.tolerance : DEFAULT_TOLERANCE, 1);
				if (hitGids != null && hitGids.length > 0) {
					Geometry geometry = dragWindow.snappingLayer.getGraphic(hitGids[0]).getGeometry();
					// Snapping is to point geometries only; otherwise the released location is
					// kept.
					if (Geometry.isPoint(geometry.getType().value())) {
						dragWindow.coordinates = (Point) geometry;
					}
				}
			}
			dragWindow.shape.setHighlighted(false);
			dragWindow.screenPoint = mMapView.toScreenPoint(dragWindow.coordinates);
			dragWindow.refresh();
			// Clearing the drag window ends the drag, so further moves are ignored.
			dragWindow = null;
		}
	}

	private GraphicsLayer snappingLayer;
	/**
	 * sets the graphics layer whose point graphics a dragged callout snaps to
	 * when it is released over them.
	 * @param layer
	 */
	public void setSnappingLayer(GraphicsLayer layer) {
		this.snappingLayer = layer;		
	}
	
	/**
	 * sets the touch tolerance in pixels used for picking and snapping a callout.
	 * @param tolerancePixel
	 */
	public void setTolerance(int tolerancePixel){
		// Negative values are ignored; zero is stored but still means the default tolerance.
		if(tolerancePixel > -1){
			this.tolerance = tolerancePixel;
		}		
	}
	
}
