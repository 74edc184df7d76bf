/*
 * A straight segment that holds its own copies of both endpoints: setters store a copy of the
 * Point passed in and getters return a copy. Later changes to a caller's Point therefore never
 * reach the line.
 */
package com.esri.core.geometry;

/**
 * A straight segment from a start point to an end point; Polyline.addSegment joins them into
 * paths.
 */
public class Line extends Geometry {
	private static final long serialVersionUID = 1L;

	private Point start = new Point();

	private Point end = new Point();

	public Line() {
	}

	@Override
	public Type getType() {
		return Type.LINE;
	}

	@Override
	public boolean isEmpty() {
		// A line with only one end set still counts as empty.
		return start.isEmpty() || end.isEmpty();
	}

	public Point getStart() {
		return start.copy();
	}

	public Point getEnd() {
		return end.copy();
	}

	public void setStart(Point pt) {
		start = pt.copy();
	}

	public void setEnd(Point pt) {
		end = pt.copy();
	}

	@Override
	public Line copy() {
		Line l = new Line();
		l.start = start.copy();
		l.end = end.copy();
		return l;
	}

	@Override
	public void queryEnvelope(Envelope env) {
		// Clearing first makes the result depend only on the two endpoints, not on whatever env
		// held before.
		env.setEmpty();
		env.merge(start);
		env.merge(end);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Line))
			return false;
		Line l = (Line) other;
		return start.equals(l.start) && end.equals(l.end);
	}

	@Override
	public int hashCode() {
		// Built from the same two endpoints that equals compares.
		return 31 * start.hashCode() + end.hashCode();
	}
}
