package org.achartengine.internal.renderer;

import java.util.Map;
import java.util.TreeMap;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * How an XY chart is drawn: the chart renderer plus its axes ranges, text labels on the x axis,
 * orientation, bar spacing and point size.
 */
public class XYMultipleSeriesRenderer extends DefaultRenderer {

	private static final long serialVersionUID = 1L;

	/** HORIZONTAL draws columns standing on the x axis; VERTICAL turns the chart on its side. */
	public enum Orientation {
		HORIZONTAL, VERTICAL
	}

	private Orientation orientation = Orientation.HORIZONTAL;
	private boolean panEnabled = true;
	private double barSpacing;
	private Paint.Align xLabelsAlign = Paint.Align.CENTER;
	private Paint.Align yLabelsAlign = Paint.Align.CENTER;
	/**
	 * Labels are sorted by x, and a second label at the same x replaces the first. LineChart looks
	 * labels up by exact double equality, so 1.0 and 1.0000001 are different keys.
	 */
	private final Map<Double, String> xTextLabels = new TreeMap<Double, String>();
	/**
	 * NaN means the bound comes from the data at each draw; setting Double.NaN again restores
	 * that.
	 */
	private double xMin = Double.NaN;
	private double xMax = Double.NaN;
	private double yMin = Double.NaN;
	private double yMax = Double.NaN;
	private int xLabels = 5;
	/**
	 * The chart draws one more y label than this count, counting both ends.
	 */
	private int yLabels = 5;
	private int axesColor = Color.LTGRAY;
	/**
	 * Half the marker size, in pixels. The touch area around a point reaches twice this far.
	 */
	private float pointSize = 3;
	private float axisTitleTextSize = 12;

	/** Sets the orientation. */
	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
	}

	/** Sets whether the chart may be panned. */
	public void setPanEnabled(boolean panEnabled) {
		this.panEnabled = panEnabled;
	}

	/** Sets the space between bars, as a share of a bar's width. */
	public void setBarSpacing(double barSpacing) {
		this.barSpacing = barSpacing;
	}

	/** Sets the alignment of the x labels. */
	public void setXLabelsAlign(Paint.Align align) {
		this.xLabelsAlign = align;
	}

	/** Sets the alignment of the y labels. */
	public void setYLabelsAlign(Paint.Align align) {
		this.yLabelsAlign = align;
	}

	/** Adds a text label on the x axis at x. */
	public void addXTextLabel(double x, String text) {
		xTextLabels.put(x, text);
	}

	/** Sets the start of the x axis. */
	public void setXAxisMin(double xMin) {
		this.xMin = xMin;
	}

	/** Sets the end of the x axis. */
	public void setXAxisMax(double xMax) {
		this.xMax = xMax;
	}

	/** Sets the start of the y axis. */
	public void setYAxisMin(double yMin) {
		this.yMin = yMin;
	}

	/** Sets the end of the y axis. */
	public void setYAxisMax(double yMax) {
		this.yMax = yMax;
	}

	/** Sets how many numeric x labels are drawn (0: only the text labels). */
	public void setXLabels(int xLabels) {
		this.xLabels = xLabels;
	}

	/** Sets how many numeric y labels are drawn. */
	public void setYLabels(int yLabels) {
		// With 0, only yMin is labelled.
		this.yLabels = yLabels;
	}

	/** Sets the colour of the axes. */
	public void setAxesColor(int axesColor) {
		this.axesColor = axesColor;
	}

	/** Sets the size of point markers. */
	public void setPointSize(float pointSize) {
		this.pointSize = pointSize;
	}

	/** Sets the size of axis title text. */
	public void setAxisTitleTextSize(float axisTitleTextSize) {
		this.axisTitleTextSize = axisTitleTextSize;
	}

	public Orientation getOrientation() {
		return orientation;
	}

	public boolean isPanEnabled() {
		return panEnabled;
	}

	public double getBarSpacing() {
		return barSpacing;
	}

	public Paint.Align getXLabelsAlign() {
		return xLabelsAlign;
	}

	public Paint.Align getYLabelsAlign() {
		return yLabelsAlign;
	}

	public Map<Double, String> getXTextLabels() {
		return xTextLabels;
	}

	public double getXAxisMin() {
		return xMin;
	}

	public double getXAxisMax() {
		return xMax;
	}

	public double getYAxisMin() {
		return yMin;
	}

	public double getYAxisMax() {
		return yMax;
	}

	public int getXLabels() {
		return xLabels;
	}

	public int getYLabels() {
		return yLabels;
	}

	public int getAxesColor() {
		return axesColor;
	}

	public float getPointSize() {
		return pointSize;
	}

	public float getAxisTitleTextSize() {
		return axisTitleTextSize;
	}
}
