package org.achartengine.internal.chart;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import android.graphics.RectF;

import org.achartengine.internal.model.ValueObject;

/**
 * A chart: draws itself into a rectangle of a canvas and tells which value lies under a point
 * of its last drawing.
 */
public abstract class AbstractChart implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Hit areas are rebuilt on each drawing, so they are not serialized. readObject recreates the
	 * lists, or valueAt would throw on null after deserialization.
	 */
	private transient List<RectF> areas = new ArrayList<RectF>();
	private transient List<ValueObject> values = new ArrayList<ValueObject>();

	/** Draws the chart into the rectangle (x, y, width, height) of the canvas. */
	public abstract void draw(android.graphics.Canvas canvas, int x, int y, int width, int height, android.graphics.Paint paint);

	/** The value drawn under (x, y) in the last drawing, or null. */
	public ValueObject valueAt(float x, float y) {
		// Searches the areas added last first, so where areas overlap, the one drawn on top wins.
		for (int i = areas.size() - 1; i >= 0; i--) {
			if (areas.get(i).contains(x, y)) {
				// Index i is valid here because addArea and clearAreas change both lists together.
				return values.get(i);
			}
		}
		return null;
	}

	/** Starts a new drawing: forgets the areas of the last one. */
	protected void clearAreas() {
		areas.clear();
		values.clear();
	}

	/** Remembers that the value is drawn in the area. */
	protected void addArea(RectF area, ValueObject value) {
		// areas and values must stay index-aligned. Add to both or to neither.
		areas.add(area);
		values.add(value);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		areas = new ArrayList<RectF>();
		values = new ArrayList<ValueObject>();
	}
}
