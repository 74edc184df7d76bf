package org.achartengine.internal.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The XY series a chart draws.
 */
public class g implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<h> series = new ArrayList<h>();

	/** Adds a series. */
	public void a(h s) {
		series.add(s);
	}

	public int getSeriesCount() {
		return series.size();
	}

	public h getSeriesAt(int index) {
		return series.get(index);
	}
}
