package org.achartengine.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.internal.chart.AbstractChart;
import org.achartengine.internal.model.ValueObject;

/**
 * A view that draws its chart over its whole area and tells the value under a point.
 */
public class GraphicalView extends View {

	private final AbstractChart chart;
	/**
	 * One paint is reused for every draw. The chart changes its style and colour (BarChart does),
	 * and these carry over to the next draw.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private GestureDetector gestureDetector;

	public GraphicalView(Context context, AbstractChart chart) {
		super(context);
		this.chart = chart;
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

	/** The value drawn under (x, y), or null. */
	public ValueObject valueAt(float x, float y) {
		return chart.valueAt(x, y);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The chart always fills the whole view from (0, 0).
		chart.draw(canvas, 0, 0, getWidth(), getHeight(), paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector gets first chance. When it consumes the event, the default handling is
		// skipped.
		if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
			return true;
		}
		return super.onTouchEvent(event);
	}
}
