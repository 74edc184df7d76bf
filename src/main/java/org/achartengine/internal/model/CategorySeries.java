package org.achartengine.internal.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A category series: values with their category names, as a pie shows them or a bar chart
 * takes them one per slot.
 */
public class CategorySeries implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String title;
	/**
	 * categories and values always have the same length; index i of one belongs with index i of
	 * the other.
	 */
	private final List<String> categories = new ArrayList<String>();
	private final List<Double> values = new ArrayList<Double>();

	public CategorySeries(String title) {
		this.title = title;
	}

	/** Adds a value under the given category. */
	public void add(String category, double value) {
		categories.add(category);
		values.add(value);
	}

	/** Adds a value whose category is its position. */
	public void add(double value) {
		add(String.valueOf(values.size()), value);
	}

	/** The value at the index. */
	public double getValue(int index) {
		return values.get(index);
	}

	/** The number of values. */
	public int getItemCount() {
		return values.size();
	}

	/** The values as an XY series, at x = 1, 2, ... in their order. */
	public XYSeries toXYSeries() {
		XYSeries series = new XYSeries(title);
		for (int i = 0; i < values.size(); i++) {
			series.add(i + 1, values.get(i));
		}
		return series;
	}

	public String getTitle() {
		return title;
	}

	public String getCategory(int index) {
		return categories.get(index);
	}
}
