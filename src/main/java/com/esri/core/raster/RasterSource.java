package com.esri.core.raster;

import java.io.Serializable;

/**
 * A source of raster data that a raster layer or renderer reads through the native engine by id.
 */
public abstract class RasterSource implements Serializable {

	/**
	 * Changing this value breaks reading instances serialized with the current one.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The engine's handle of the source; 0 when there is none.
	 */
	public abstract long getId();

	/**
	 * Releases the source in the engine.
	 */
	public abstract void dispose();
}
