/*
 * Draws each series' values as filled rectangles, outlined when an outline colour is set. Each
 * rectangle is recorded with its selection so a later point can find the bar. Bar width and
 * position come from the x unit length and the bar spacing, and for side-by-side bars also from
 * the number of series.
 */
package org.achartengine.internal.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import org.achartengine.internal.model.SeriesSelection;
import org.achartengine.internal.model.XYMultipleSeriesDataset;
import org.achartengine.internal.model.XYSeries;
import org.achartengine.internal.renderer.SimpleSeriesRenderer;
import org.achartengine.internal.renderer.XYMultipleSeriesRenderer;

/**
 * A bar chart: one bar per value, from the baseline to the value, centred on its x.
 */
public class BarChart extends XYChart {

	private static final long serialVersionUID = 1L;

	/** DEFAULT puts the bars of several series side by side; STACKED puts them on each other. */
	public enum Type {
		DEFAULT, STACKED
	}

	private final Type type;

	public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
		super(dataset, renderer);
		this.type = type;
	}

	@Override
	protected void drawSeries(Canvas canvas, Paint paint, int seriesIndex, XYSeries series) {
		// Stacked bars share one full-width slot; side-by-side bars split the slot among all
		// series.
		int seriesCount = type == Type.STACKED ? 1 : getDataset().getSeriesCount();
		// With an x unit of 60 pixels and spacing 0.5 the slot is 40. With 4 series each bar is 10
		// wide, and series 2 starts at -20 + 2 * 10 = 0 from its x.
		float slot = xUnitLength() / (float) (1 + getRenderer().getBarSpacing());
		float barWidth = slot / seriesCount;
		float offset = type == Type.STACKED ? -slot / 2 : -slot / 2 + seriesIndex * barWidth;
		boolean vertical = getRenderer().getOrientation() == XYMultipleSeriesRenderer.Orientation.VERTICAL;
		// Sum of the series' y values, used for each bar's share. A zero sum gives a share of NaN
		// instead of a division by zero.
		double total = 0;
		for (int i = 0; i < series.getItemCount(); i++) {
			total += series.getY(i);
		}
		SimpleSeriesRenderer style = getRenderer().getSeriesRendererAt(seriesIndex);
		for (int i = 0; i < series.getItemCount(); i++) {
			PointF top = toScreen(series.getX(i), series.getY(i));
			PointF base = toScreen(series.getX(i), baseline());
			// In vertical orientation the bar spans x from base to value and the offset moves it
			// along y; otherwise the reverse. min and max keep the rectangle ordered when a value
			// lies below the baseline.
			RectF bar = vertical
					? new RectF(Math.min(base.x, top.x), top.y + offset, Math.max(base.x, top.x), top.y + offset + barWidth)
					: new RectF(top.x + offset, Math.min(base.y, top.y), top.x + offset + barWidth, Math.max(base.y, top.y));
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(style.getColor());
			canvas.drawRect(bar, paint);
			if (style.getOutlineColor() != Color.TRANSPARENT) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(style.getOutlineColor());
				canvas.drawRect(bar, paint);
			}
			// The bar's label is the x text label at its x, falling back to the series title.
			String label = getRenderer().getXTextLabels().get(series.getX(i));
			addArea(bar, new SeriesSelection(seriesIndex, i, label != null ? label : series.getTitle(),
					series.getY(i), total != 0 ? series.getY(i) / total : Double.NaN));
		}
	}
}
