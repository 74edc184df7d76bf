package com.esri.core.geometry;

import java.util.ArrayList;

/**
 * Vertices grouped in paths: the lines of a Polyline or the rings of a Polygon (rings are kept
 * open, without the closing vertex).
 */
public abstract class MultiPath extends MultiVertexGeometry {
	private static final long serialVersionUID = 1L;

	/** Index of the first vertex of each path. */
	ArrayList<Integer> pathStarts = new ArrayList<Integer>();

	MultiPath() {
	}

	public int getPathCount() {
		return pathStarts.size();
	}

	public int getPathStart(int pathIndex) {
		return pathStarts.get(pathIndex);
	}

	public int getPathEnd(int pathIndex) {
		// A path ends where the next starts, the last at the vertex count: starts [0, 3] with 5
		// vertices give path 1 the range 3 to 5.
		return pathIndex + 1 < pathStarts.size() ? pathStarts.get(pathIndex + 1) : points.size();
	}

	public void startPath(double x, double y) {
		// Taken before the add, since it is the index the new vertex will get.
		pathStarts.add(points.size());
		points.add(new Point2D(x, y));
	}

	public void startPath(Point pt) {
		startPath(pt.getX(), pt.getY());
	}

	/**
	 * Adds a vertex to the last path; with no path yet it starts one.
	 */
	public void lineTo(double x, double y) {
		// Without this, vertices added before any startPath would belong to no path.
		if (pathStarts.isEmpty())
			pathStarts.add(points.size());
		points.add(new Point2D(x, y));
	}

	public void lineTo(Point pt) {
		lineTo(pt.getX(), pt.getY());
	}

	/**
	 * Adds the segment: to a new path when startNewPath is set or no path exists, otherwise to the
	 * last path, whose end it continues (its start is added too when it does not meet that end).
	 */
	public void addSegment(Line segment, boolean startNewPath) {
		Point start = segment.getStart();
		if (startNewPath || pathStarts.isEmpty()) {
			startPath(start);
		} else {
			Point2D last = points.get(points.size() - 1);
			// Exact comparison: a start off the end by any amount adds a vertex.
			if (last.x != start.getX() || last.y != start.getY())
				lineTo(start);
		}
		lineTo(segment.getEnd());
	}

	void copyTo(MultiPath dst) {
		super.copyTo(dst);
		// Offsets carry over unchanged because the vertices are copied in the same order.
		dst.pathStarts.addAll(pathStarts);
	}

	@Override
	public boolean equals(Object other) {
		// super.equals checks the class first, so the cast only runs on a MultiPath.
		return super.equals(other) && pathStarts.equals(((MultiPath) other).pathStarts);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + pathStarts.hashCode();
	}
}
