package com.esri.core.geometry;

/**
 * Lets a long geometry operation report progress and be cancelled.
 */
public abstract class ProgressTracker {
	/**
	 * Called by the operation as it goes; returning false cancels it.
	 */
	public abstract boolean progress(int step, int totalExpectedSteps);
}
