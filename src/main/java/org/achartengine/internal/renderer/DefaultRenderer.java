package org.achartengine.internal.renderer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * How a chart is drawn: margins, background, labels, legend and the renderers of its series.
 */
public class DefaultRenderer implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Top, left, bottom, right in pixels, the order in which the charts read them.
	 */
	private int[] margins = new int[] { 20, 30, 10, 20 };
	private boolean showLegend = true;
	private float labelsTextSize = 10;
	/**
	 * The typeface is not serialized, but the style is; getTypeface applies the style to the
	 * family anew on each call.
	 */
	private transient Typeface typeface = Typeface.DEFAULT;
	private int typefaceStyle = Typeface.NORMAL;
	private int labelsColor = Color.LTGRAY;
	/**
	 * Transparent means the charts draw no background at all.
	 */
	private int backgroundColor = Color.TRANSPARENT;
	/**
	 * Renderer i draws series i; a pie cycles through them.
	 */
	private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();

	/** Sets the margins: top, left, bottom, right. */
	public void setMargins(int[] margins) {
		// The array is kept, not copied, so later changes to it show in the next draw.
		this.margins = margins;
	}

	/** Sets whether the legend is drawn. */
	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
	}

	/** Sets the size of label text. */
	public void setLabelsTextSize(float labelsTextSize) {
		this.labelsTextSize = labelsTextSize;
	}

	/** Sets the typeface of all text. */
	public void setTypeface(Typeface typeface, int style) {
		this.typeface = typeface;
		this.typefaceStyle = style;
	}

	/** Sets the colour of label text. */
	public void setLabelsColor(int labelsColor) {
		this.labelsColor = labelsColor;
	}

	/** Sets the background colour. */
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	/** The number of series renderers. */
	public int getSeriesRendererCount() {
		return renderers.size();
	}

	/** The series renderer at the index. */
	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	/** Adds a series renderer. */
	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	/** Removes a series renderer. */
	public void removeSeriesRenderer(SimpleSeriesRenderer renderer) {
		// Removes the first entry equal to renderer. The renderers after it move down one index,
		// so they pair with other series.
		renderers.remove(renderer);
	}

	public int[] getMargins() {
		return margins;
	}

	public boolean isShowLegend() {
		return showLegend;
	}

	public float getLabelsTextSize() {
		return labelsTextSize;
	}

	public Typeface getTypeface() {
		return Typeface.create(typeface, typefaceStyle);
	}

	public int getLabelsColor() {
		return labelsColor;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}
}
