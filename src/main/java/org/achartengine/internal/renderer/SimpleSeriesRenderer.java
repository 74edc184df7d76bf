package org.achartengine.internal.renderer;

import java.io.Serializable;

import android.graphics.Color;

/**
 * How one series is drawn: its fill colour and its outline colour.
 */
public class SimpleSeriesRenderer implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Colours are ARGB ints as android.graphics.Color defines them. The fill defaults to blue and
	 * the outline to transparent.
	 */
	private int color = Color.BLUE;
	private int outlineColor = Color.TRANSPARENT;

	/** Sets the outline colour. */
	public void setOutlineColor(int outlineColor) {
		this.outlineColor = outlineColor;
	}

	/** Sets the fill colour. */
	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public int getOutlineColor() {
		return outlineColor;
	}
}
