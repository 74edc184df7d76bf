/*
 * Holds the XY series a chart draws, kept in the order they were added.
 */
package org.achartengine.internal.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The XY series a chart draws.
 */
public class XYMultipleSeriesDataset implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Read by index, from 0 to getSeriesCount() - 1; getSeriesAt throws for any index outside that
	 * range.
	 */
	private final List<XYSeries> series = new ArrayList<XYSeries>();

	/** Adds a series. */
	public void addSeries(XYSeries s) {
		series.add(s);
	}

	public int getSeriesCount() {
		return series.size();
	}

	public XYSeries getSeriesAt(int index) {
		return series.get(index);
	}
}
