/*
 * Draws each series of an XY chart as straight segments between consecutive points, then a marker
 * on every point, and registers a square touch area per point that maps back to a SeriesSelection.
 * Screen positions come from the inherited toScreen, which reads the ranges and plot rectangle set
 * by XYChart.draw, so drawSeries places points correctly only when called from that draw.
 */
package org.achartengine.internal.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import org.achartengine.internal.model.SeriesSelection;
import org.achartengine.internal.model.XYMultipleSeriesDataset;
import org.achartengine.internal.model.XYSeries;
import org.achartengine.internal.renderer.SimpleSeriesRenderer;
import org.achartengine.internal.renderer.XYMultipleSeriesRenderer;
import org.achartengine.internal.renderer.XYSeriesRenderer;

/**
 * A line chart: the points of each series joined by a line, with a marker at each point.
 */
public class LineChart extends XYChart {

	private static final long serialVersionUID = 1L;

	public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(dataset, renderer);
	}

	@Override
	protected void drawSeries(Canvas canvas, Paint paint, int seriesIndex, XYSeries series) {
		SimpleSeriesRenderer style = getRenderer().getSeriesRendererAt(seriesIndex);
		// Series renderers that are not XYSeriesRenderer get a plain point marker, unfilled.
		PointStyle marker = style instanceof XYSeriesRenderer ? ((XYSeriesRenderer) style).getPointStyle() : PointStyle.POINT;
		boolean fill = style instanceof XYSeriesRenderer && ((XYSeriesRenderer) style).isFillPoints();
		float size = getRenderer().getPointSize();
		paint.setColor(style.getColor());
		paint.setStrokeWidth(2);
		// Null until the first point, so n points give n - 1 segments and a single point draws no
		// line.
		PointF last = null;
		for (int i = 0; i < series.getItemCount(); i++) {
			PointF p = toScreen(series.getX(i), series.getY(i));
			if (last != null) {
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawLine(last.x, last.y, p.x, p.y, paint);
			}
			last = p;
		}
		// A second pass, so the markers are painted over the lines rather than under them.
		for (int i = 0; i < series.getItemCount(); i++) {
			PointF p = toScreen(series.getX(i), series.getY(i));
			paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
			drawMarker(canvas, paint, marker, p, size);
			String label = getRenderer().getXTextLabels().get(series.getX(i));
			// The touch box is four marker sizes wide: with the default size 3, a 12 by 12 square
			// centred on the point. The label is the x text label stored at exactly this x, else
			// the series title; the share is NaN because a line has no share of a total.
			addArea(new RectF(p.x - 2 * size, p.y - 2 * size, p.x + 2 * size, p.y + 2 * size),
					new SeriesSelection(seriesIndex, i, label != null ? label : series.getTitle(),
							series.getY(i), Double.NaN));
		}
	}

	private void drawMarker(Canvas canvas, Paint paint, PointStyle marker, PointF p, float size) {
		switch (marker) {
		case CIRCLE:
			canvas.drawCircle(p.x, p.y, size, paint);
			break;
		case SQUARE:
			canvas.drawRect(p.x - size, p.y - size, p.x + size, p.y + size, paint);
			break;
		// Both shapes start at the top vertex; the triangle points up, with its base one size
		// below the centre.
		case TRIANGLE:
		case DIAMOND:
			Path path = new Path();
			path.moveTo(p.x, p.y - size);
			if (marker == PointStyle.DIAMOND) {
				path.lineTo(p.x + size, p.y);
				path.lineTo(p.x, p.y + size);
				path.lineTo(p.x - size, p.y);
			} else {
				path.lineTo(p.x + size, p.y + size);
				path.lineTo(p.x - size, p.y + size);
			}
			path.close();
			canvas.drawPath(path, paint);
			break;
		default:
			canvas.drawPoint(p.x, p.y, paint);
		}
	}
}
