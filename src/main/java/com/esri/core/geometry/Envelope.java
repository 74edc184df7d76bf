package com.esri.core.geometry;

/**
 * An axis-aligned rectangle given by xmin, ymin, xmax, ymax. NaN bounds mean empty.
 */
public class Envelope extends Geometry {
	private static final long serialVersionUID = 1L;

	/**
	 * NaN bounds make a new envelope empty.
	 */
	private double xmin = Double.NaN;

	private double ymin = Double.NaN;

	private double xmax = Double.NaN;

	private double ymax = Double.NaN;

	/**
	 * Creates an empty envelope.
	 */
	public Envelope() {
	}

	public Envelope(double xmin, double ymin, double xmax, double ymax) {
		setCoords(xmin, ymin, xmax, ymax);
	}

	/**
	 * Creates an envelope of the given width and height around center.
	 */
	public Envelope(Point center, double width, double height) {
		if (center != null && !center.isEmpty())
			setCoords(center.getX() - width / 2, center.getY() - height / 2,
					center.getX() + width / 2, center.getY() + height / 2);
	}

	@Override
	public Type getType() {
		return Type.ENVELOPE;
	}

	@Override
	public boolean isEmpty() {
		return Double.isNaN(xmin) || Double.isNaN(ymin) || Double.isNaN(xmax) || Double.isNaN(ymax);
	}

	public void setEmpty() {
		xmin = ymin = xmax = ymax = Double.NaN;
	}

	/**
	 * Sets the bounds, ordering each pair so that min is not above max.
	 */
	public void setCoords(double x1, double y1, double x2, double y2) {
		// Orders each pair: setCoords(5, 0, 1, 2) gives x 1..5 and y 0..2.
		xmin = Math.min(x1, x2);
		xmax = Math.max(x1, x2);
		ymin = Math.min(y1, y2);
		ymax = Math.max(y1, y2);
	}

	public double getXMin() {
		return xmin;
	}

	public double getYMin() {
		return ymin;
	}

	public double getXMax() {
		return xmax;
	}

	public double getYMax() {
		return ymax;
	}

	/**
	 * The single-bound setters do not reorder, so min can end up above max until normalize().
	 */
	public void setXMin(double v) {
		xmin = v;
	}

	public void setYMin(double v) {
		ymin = v;
	}

	public void setXMax(double v) {
		xmax = v;
	}

	public void setYMax(double v) {
		ymax = v;
	}

	public double getWidth() {
		// Returns 0, not NaN, for an empty envelope.
		return isEmpty() ? 0 : xmax - xmin;
	}

	public double getHeight() {
		return isEmpty() ? 0 : ymax - ymin;
	}

	public double getCenterX() {
		// No empty check here; an empty envelope gives NaN.
		return (xmin + xmax) / 2;
	}

	public double getCenterY() {
		return (ymin + ymax) / 2;
	}

	/**
	 * The centre point; empty for an empty envelope.
	 */
	public Point getCenter() {
		return isEmpty() ? new Point() : new Point(getCenterX(), getCenterY());
	}

	public Point getUpperLeft() {
		return new Point(xmin, ymax);
	}

	public Point getUpperRight() {
		return new Point(xmax, ymax);
	}

	public Point getLowerLeft() {
		return new Point(xmin, ymin);
	}

	public Point getLowerRight() {
		return new Point(xmax, ymin);
	}

	/**
	 * Grows this envelope to hold the point; an empty point changes nothing.
	 */
	public void merge(Point pt) {
		if (pt == null || pt.isEmpty())
			return;
		merge(pt.getX(), pt.getY());
	}

	void merge(double x, double y) {
		if (isEmpty()) {
			// The first point gives a zero-size envelope at that point.
			xmin = xmax = x;
			ymin = ymax = y;
		} else {
			xmin = Math.min(xmin, x);
			xmax = Math.max(xmax, x);
			ymin = Math.min(ymin, y);
			ymax = Math.max(ymax, y);
		}
	}

	/**
	 * Grows this envelope to hold the other one; an empty one changes nothing.
	 */
	public void merge(Envelope other) {
		if (other == null || other.isEmpty())
			return;
		// Merging the two corners is enough, because together they bound the other envelope.
		merge(other.xmin, other.ymin);
		merge(other.xmax, other.ymax);
	}

	/**
	 * Sets this envelope to its intersection with the other one. Returns false, leaving this
	 * envelope empty, when they do not intersect.
	 */
	public boolean intersect(Envelope other) {
		if (isEmpty() || other == null || other.isEmpty() || !isIntersecting(other)) {
			setEmpty();
			return false;
		}
		// For example, (0,0,4,4) and (2,1,6,3) give (2,1,4,3). Edges that only touch give a
		// zero-width result and return true.
		setCoords(Math.max(xmin, other.xmin), Math.max(ymin, other.ymin),
				Math.min(xmax, other.xmax), Math.min(ymax, other.ymax));
		return true;
	}

	private boolean isIntersecting(Envelope other) {
		return !isEmpty() && other != null && !other.isEmpty() && other.xmin <= xmax
				&& other.xmax >= xmin && other.ymin <= ymax && other.ymax >= ymin;
	}

	public boolean contains(Envelope other) {
		return !isEmpty() && other != null && !other.isEmpty() && other.xmin >= xmin
				&& other.xmax <= xmax && other.ymin >= ymin && other.ymax <= ymax;
	}

	public boolean contains(Point pt) {
		return !isEmpty() && pt != null && !pt.isEmpty() && pt.getX() >= xmin
				&& pt.getX() <= xmax && pt.getY() >= ymin && pt.getY() <= ymax;
	}

	/**
	 * Moves the envelope by dx, dy.
	 */
	public void offset(double dx, double dy) {
		// An empty envelope stays empty, because NaN plus anything is NaN.
		xmin += dx;
		xmax += dx;
		ymin += dy;
		ymax += dy;
	}

	/**
	 * Grows (or with negative values shrinks) each side by dx and dy.
	 */
	public void inflate(double dx, double dy) {
		if (isEmpty())
			return;
		// Shrinking past the centre flips the sides and setCoords reorders them: x 0..4 with dx -3
		// becomes 1..3.
		setCoords(xmin - dx, ymin - dy, xmax + dx, ymax + dy);
	}

	/**
	 * Orders the bounds so that min is not above max.
	 */
	public void normalize() {
		if (!isEmpty())
			setCoords(xmin, ymin, xmax, ymax);
	}

	@Override
	public Envelope copy() {
		Envelope e = new Envelope();
		e.xmin = xmin;
		e.ymin = ymin;
		e.xmax = xmax;
		e.ymax = ymax;
		return e;
	}

	@Override
	public void queryEnvelope(Envelope env) {
		// Copies the bounds into env, which must not be null.
		env.xmin = xmin;
		env.ymin = ymin;
		env.xmax = xmax;
		env.ymax = ymax;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof Envelope))
			return false;
		Envelope e = (Envelope) other;
		// All empty envelopes are equal whatever their other bounds, which matches a hashCode of
		// 0.
		if (isEmpty())
			return e.isEmpty();
		return xmin == e.xmin && ymin == e.ymin && xmax == e.xmax && ymax == e.ymax;
	}

	@Override
	public int hashCode() {
		if (isEmpty())
			return 0;
		int h = Double.hashCode(xmin);
		h = 31 * h + Double.hashCode(ymin);
		h = 31 * h + Double.hashCode(xmax);
		return 31 * h + Double.hashCode(ymax);
	}

	@Override
	public String toString() {
		return "Envelope [xmin=" + xmin + ", ymin=" + ymin + ", xmax=" + xmax + ", ymax=" + ymax + "]";
	}
}
