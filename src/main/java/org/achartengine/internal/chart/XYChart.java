/*
 * Lays out an XY chart: draw fixes the plot rectangle inside the margins, resolves the axis
 * ranges, draws the axes, the x text labels and the numeric y labels, then hands each series to
 * the subclass's drawSeries. The plot rectangle and ranges are shared state that toScreen,
 * xUnitLength and baseline read, so those helpers are meaningful only during or after draw.
 */
package org.achartengine.internal.chart;

import java.util.Map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import org.achartengine.internal.model.XYMultipleSeriesDataset;
import org.achartengine.internal.model.XYSeries;
import org.achartengine.internal.renderer.XYMultipleSeriesRenderer;

/**
 * An XY chart: background, axes and labels within the renderer's margins, then each series of
 * its dataset through {@link #drawSeries}.
 */
public abstract class XYChart extends AbstractChart {

	private static final long serialVersionUID = 1L;

	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;

	private transient Rect plot;
	private transient double xMin, xMax, yMin, yMax;

	protected XYChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		this.dataset = dataset;
		this.renderer = renderer;
	}

	/** The renderer. */
	public XYMultipleSeriesRenderer getRenderer() {
		return renderer;
	}

	/** The dataset. */
	public XYMultipleSeriesDataset getDataset() {
		return dataset;
	}

	@Override
	public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		clearAreas();
		int[] m = renderer.getMargins();
		// The plot area sits inside the margins, which are read as top, left, bottom, right;
		// toScreen maps values into this rectangle.
		plot = new Rect(x + m[1], y + m[0], x + width - m[3], y + height - m[2]);
		if (renderer.getBackgroundColor() != Color.TRANSPARENT) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(renderer.getBackgroundColor());
			canvas.drawRect(x, y, x + width, y + height, paint);
		}
		computeRanges();
		paint.setTypeface(renderer.getTypeface());
		paint.setTextSize(renderer.getLabelsTextSize());
		paint.setColor(renderer.getAxesColor());
		paint.setStrokeWidth(1);
		// The horizontal axis runs at y = 0, clamped into the y range: with y from 5 to 20 it sits
		// at 5, and with y from -10 to 10 it sits at 0.
		PointF origin = toScreen(xMin, Math.max(yMin, Math.min(0, yMax)));
		PointF xEnd = toScreen(xMax, Math.max(yMin, Math.min(0, yMax)));
		PointF yStart = toScreen(xMin, yMin);
		PointF yEnd = toScreen(xMin, yMax);
		canvas.drawLine(origin.x, origin.y, xEnd.x, xEnd.y, paint);
		canvas.drawLine(yStart.x, yStart.y, yEnd.x, yEnd.y, paint);
		paint.setColor(renderer.getLabelsColor());
		paint.setTextAlign(renderer.getXLabelsAlign());
		for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
			PointF p = toScreen(label.getKey(), yMin);
			canvas.drawText(label.getValue(), p.x, p.y + renderer.getLabelsTextSize(), paint);
		}
		paint.setTextAlign(renderer.getYLabelsAlign());
		// Draws yLabels + 1 evenly spaced values, including both ends: 0 to 10 with 5 labels gives
		// 0, 2, 4, 6, 8, 10. Nothing is drawn when the range is empty, and the max guards the
		// division when yLabels is 0.
		for (int i = 0; i <= renderer.getYLabels() && yMax > yMin; i++) {
			double value = yMin + (yMax - yMin) * i / Math.max(1, renderer.getYLabels());
			PointF p = toScreen(xMin, value);
			// Rounds to one decimal place: 3.14159 becomes 3.1.
			canvas.drawText(String.valueOf(Math.round(value * 10) / 10.0), p.x - 2, p.y, paint);
		}
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			// A series beyond the last series renderer is not drawn.
			if (s < renderer.getSeriesRendererCount()) {
				drawSeries(canvas, paint, s, dataset.getSeriesAt(s));
			}
		}
	}

	/** Draws one series with the series renderer of the same index. */
	protected abstract void drawSeries(Canvas canvas, Paint paint, int seriesIndex, XYSeries series);

	/** The screen point of the value (x, y) in the last drawing. */
	protected PointF toScreen(double x, double y) {
		// Values become fractions of their range; an empty x range centres the points, and an
		// empty y range puts them at the bottom. With x from 0 to 10 on a plot 100 px wide, x = 5
		// lands 50 px from the left.
		double fx = xMax > xMin ? (x - xMin) / (xMax - xMin) : 0.5;
		double fy = yMax > yMin ? (y - yMin) / (yMax - yMin) : 0;
		// VERTICAL turns the chart on its side: x runs down from the top and y runs across from
		// the left. Otherwise y grows upward from plot.bottom.
		if (renderer.getOrientation() == XYMultipleSeriesRenderer.Orientation.VERTICAL) {
			return new PointF((float) (plot.left + fy * plot.width()), (float) (plot.top + fx * plot.height()));
		}
		return new PointF((float) (plot.left + fx * plot.width()), (float) (plot.bottom - fy * plot.height()));
	}

	/** The length on screen of one unit of x. */
	protected float xUnitLength() {
		float length = renderer.getOrientation() == XYMultipleSeriesRenderer.Orientation.VERTICAL ? plot.height() : plot.width();
		// Gives pixels per x unit: 200 px over x from 0 to 4 gives 50; an empty range gives the
		// whole length.
		return xMax > xMin ? (float) (length / (xMax - xMin)) : length;
	}

	/** The y value the bars stand on. */
	protected double baseline() {
		return Math.max(yMin, Math.min(0, yMax));
	}

	private void computeRanges() {
		xMin = renderer.getXAxisMin();
		xMax = renderer.getXAxisMax();
		yMin = renderer.getYAxisMin();
		yMax = renderer.getYAxisMax();
		// Holds the running min x, max x, min y and max y over every point of every series.
		double[] data = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				data[0] = Math.min(data[0], series.getX(i));
				data[1] = Math.max(data[1], series.getX(i));
				data[2] = Math.min(data[2], series.getY(i));
				data[3] = Math.max(data[3], series.getY(i));
			}
		}
		// NaN marks an axis end that the renderer leaves unset, so each end falls back to the data
		// extreme on its own.
		xMin = Double.isNaN(xMin) ? data[0] : xMin;
		xMax = Double.isNaN(xMax) ? data[1] : xMax;
		yMin = Double.isNaN(yMin) ? data[2] : yMin;
		yMax = Double.isNaN(yMax) ? data[3] : yMax;
	}
}
