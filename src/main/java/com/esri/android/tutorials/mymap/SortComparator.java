package com.esri.android.tutorials.mymap;

import java.util.Comparator;

/**
 * Orders trails by their distance from the chosen start point, nearest first.
 */
public class SortComparator implements Comparator<ListRoute> {
	@Override
	public int compare(ListRoute a, ListRoute b) {
		// Double.compare gives a total order and sorts NaN distances last.
		return Double.compare(a.getDistance(), b.getDistance());
	}
}
