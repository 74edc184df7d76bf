package com.esri.android.map.event;

/**
 * Called before and after each step of a two-finger pinch of a MapView.
 */
public interface OnPinchListener {

	/**
	 * Down, move and up each come as a pre call, then a post call, with both pointers' screen
	 * positions.
	 */
	void prePointersDown(float x1, float y1, float x2, float y2, double factor);

	void postPointersDown(float x1, float y1, float x2, float y2, double factor);

	void prePointersMove(float x1, float y1, float x2, float y2, double factor);

	void postPointersMove(float x1, float y1, float x2, float y2, double factor);

	void prePointersUp(float x1, float y1, float x2, float y2, double factor);

	void postPointersUp(float x1, float y1, float x2, float y2, double factor);
}
