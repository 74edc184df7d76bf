package org.achartengine.internal.renderer;

import java.io.Serializable;

import android.graphics.Color;

/**
 * How one series is drawn: its fill colour and its outline colour.
 */
public class b implements Serializable {

	private static final long serialVersionUID = 1L;

	private int color = Color.BLUE;
	private int outlineColor = Color.TRANSPARENT;

	/** Sets the outline colour. */
	public void a(int outlineColor) {
		this.outlineColor = outlineColor;
	}

	/** Sets the fill colour. */
	public void b(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public int getOutlineColor() {
		return outlineColor;
	}
}
