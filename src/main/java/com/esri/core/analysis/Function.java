package com.esri.core.analysis;

/**
 * An analysis function held by the native engine under an id, such as a line of sight or a
 * viewshed; it can be chained in a function raster source.
 */
public interface Function {

	/**
	 * Call dispose once the function is no longer needed, since the engine holds it.
	 */
	String getName();

	/**
	 * The engine's handle of the function; 0 once disposed.
	 */
	long getId();

	/**
	 * Releases the function in the engine.
	 */
	void dispose();
}
