package com.esri.core.map;

/**
 * A layer whose content can be filtered by time.
 */
public interface TimeAwareLayer {

	/**
	 * @return the time extent of the layer's content, or null when the layer is not time aware
	 */
	TimeExtent getTimeExtent();

	/**
	 * @return the time interval currently shown
	 */
	TimeExtent getTimeInterval();

	/**
	 * Sets the time interval to show.
	 */
	void setTimeInterval(TimeExtent timeInterval);

	TimeInfo getTimeInfo();

	/**
	 * When false, getTimeExtent returns null, as its contract states.
	 */
	boolean isTimeAware();
}
