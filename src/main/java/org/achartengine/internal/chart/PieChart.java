/*
 * Draws a pie within the renderer's margins, one wedge per value with a sweep proportional to its
 * share of the sum, and labels each wedge along its middle. draw stores the centre, radius and
 * each wedge's start angle, and valueAt reads them back to map a touch to a wedge, so valueAt
 * returns null until draw has run.
 */
package org.achartengine.internal.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.internal.model.CategorySeries;
import org.achartengine.internal.model.ValueObject;
import org.achartengine.internal.model.SeriesSelection;
import org.achartengine.internal.renderer.DefaultRenderer;

/**
 * A pie chart: one slice per value of its category series, sized by the value's share of the
 * total, in the colours of the renderer's series renderers.
 */
public class PieChart extends AbstractChart {

	private static final long serialVersionUID = 1L;

	private final CategorySeries dataset;
	private final DefaultRenderer renderer;

	private transient float centerX, centerY, radius;
	private transient float[] startAngles;

	public PieChart(CategorySeries dataset, DefaultRenderer renderer) {
		this.dataset = dataset;
		this.renderer = renderer;
	}

	/** The category series. */
	public CategorySeries getDataset() {
		return dataset;
	}

	/** The renderer. */
	public DefaultRenderer getRenderer() {
		return renderer;
	}

	@Override
	public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		clearAreas();
		int[] m = renderer.getMargins();
		if (renderer.getBackgroundColor() != Color.TRANSPARENT) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(renderer.getBackgroundColor());
			canvas.drawRect(x, y, x + width, y + height, paint);
		}
		// Margins are read as top, left, bottom, right. A 300 by 200 area with margins {20, 30,
		// 10, 20} leaves 250 by 170, so the radius is 85 and the centre is (155, 105).
		float left = x + m[1], top = y + m[0], right = x + width - m[3], bottom = y + height - m[2];
		radius = Math.min(right - left, bottom - top) / 2;
		centerX = (left + right) / 2;
		centerY = (top + bottom) / 2;
		RectF oval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
		double total = total();
		// One extra slot keeps the end angle, so valueAt can read startAngles[i + 1] for the last
		// wedge too.
		startAngles = new float[dataset.getItemCount() + 1];
		float angle = 0;
		paint.setTypeface(renderer.getTypeface());
		paint.setTextSize(renderer.getLabelsTextSize());
		for (int i = 0; i < dataset.getItemCount(); i++) {
			startAngles[i] = angle;
			// Values 1 and 3 sweep 90 and 270 degrees; a zero sum gives every wedge zero sweep
			// instead of dividing by zero.
			float sweep = total > 0 ? (float) (dataset.getValue(i) / total * 360) : 0;
			if (renderer.getSeriesRendererCount() > 0) {
				// Colours cycle through the series renderers; with none, the paint keeps whatever
				// colour it already has.
				paint.setColor(renderer.getSeriesRendererAt(i % renderer.getSeriesRendererCount()).getColor());
			}
			paint.setStyle(Paint.Style.FILL);
			canvas.drawArc(oval, angle, sweep, true, paint);
			double middle = Math.toRadians(angle + sweep / 2);
			paint.setColor(renderer.getLabelsColor());
			canvas.drawText(dataset.getCategory(i), centerX + (float) (Math.cos(middle) * radius * 0.6),
					centerY + (float) (Math.sin(middle) * radius * 0.6), paint);
			angle += sweep;
		}
		startAngles[dataset.getItemCount()] = angle;
	}

	@Override
	public ValueObject valueAt(float x, float y) {
		if (startAngles == null || Math.hypot(x - centerX, y - centerY) > radius) {
			return null;
		}
		// Screen y grows downward, so atan2 measures clockwise from the positive x axis, as
		// drawArc does; negative angles are shifted into 0 to 360. A point straight below the
		// centre gives 90.
		double angle = Math.toDegrees(Math.atan2(y - centerY, x - centerX));
		angle = angle < 0 ? angle + 360 : angle;
		double total = total();
		for (int i = 0; i < dataset.getItemCount(); i++) {
			// Half-open ranges: a zero-sweep wedge never matches, and a boundary angle belongs to
			// the later wedge.
			if (angle >= startAngles[i] && angle < startAngles[i + 1]) {
				return new SeriesSelection(0, i, dataset.getCategory(i), dataset.getValue(i), dataset.getValue(i) / total);
			}
		}
		return null;
	}

	private double total() {
		double total = 0;
		for (int i = 0; i < dataset.getItemCount(); i++) {
			total += dataset.getValue(i);
		}
		return total;
	}
}
