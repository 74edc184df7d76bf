package org.achartengine.internal.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An XY series: a title and its points in the order they were added.
 */
public class XYSeries implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String title;
	/**
	 * Points keep insertion order and duplicate x values. Nothing sorts them, and a line joins
	 * them in this order.
	 */
	private final List<double[]> points = new ArrayList<double[]>();

	public XYSeries(String title) {
		this.title = title;
	}

	/** Adds the point (x, y). */
	public void add(double x, double y) {
		points.add(new double[] { x, y });
	}

	public String getTitle() {
		return title;
	}

	public int getItemCount() {
		return points.size();
	}

	/**
	 * An index out of range throws IndexOutOfBoundsException from the list.
	 */
	public double getX(int index) {
		return points.get(index)[0];
	}

	public double getY(int index) {
		return points.get(index)[1];
	}
}
