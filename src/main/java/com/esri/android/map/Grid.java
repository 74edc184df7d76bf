package com.esri.android.map;

/**
 * The Class Grid is a visual layer that is overlaid on top of all other layers
 * inside MapView to help indicate a coordinate reference system. Only one type
 * of grid is supported: MGRS.
 */
public class Grid {

	/**
	 * The Enum GridType. The possible kinds of grid.
	 */
	public enum GridType {

		/** No grid. */
		NONE(1),

		/** Military grid. */
		MGRS(2);

		/** The typeIndex. */
		final private int typeIndex;

		/**
		 * Instantiates a new grid type.
		 * 
		 * @param typeIndex
		 *            the type index.
		 */
		GridType(int typeIndex) {
			this.typeIndex = typeIndex;
		}

		/**
		 * This returns the fixed integer sent to native, NONE=1 and MGRS=2, independent of
		 * declaration order.
		 */
		public int index() {
			return this.typeIndex;

		}

	}

	/** The current grid type. */
	private GridType currentType = GridType.NONE;

	/** Whether the grid is visible. */
	private boolean visible = true;

	/** The MapSurface containing this Grid. */
	private MapSurface mapSurface;

	/**
	 * Instantiates a new Grid.
	 * 
	 * @param mapSurface
	 *            the MapSurface containing this Grid.
	 */
	Grid(MapSurface mapSurface) {

		this.mapSurface = mapSurface;

	}

	/**
	 * Sets the type of the grid to be displayed, among MGRS or NONE.
	 * 
	 * @param gridType
	 *            the new type of the grid.
	 */
	public void setType(GridType gridType) {

		if (gridType != null) {
			// A repeated type is ignored, so native is called only on a real change. A null type
			// is ignored too.
			if (gridType != currentType) {
				currentType = gridType;
				// The cached type is updated before the native call, so the Java state and native
				// state can diverge if the call fails.
				nativeSetGridType(mapSurface.mapSurfaceHandle, gridType.index());

			}
		}

	}

	/**
	 * Gets the type of the grid displayed (MGRS, NONE).
	 * 
	 * @return the type of the grid.
	 */
	public GridType getType() {

		return currentType;

	}

	/**
	 * Gets the visibility of the grid.
	 * 
	 * @return the visibility of the grid.
	 */
	public boolean getVisibility() {

		return visible;

	}

	/**
	 * Set the visibility of the grid.
	 * 
	 * @param visibility
	 *            the new visibility of the grid.
	 */
	public void setVisibility(boolean visibility) {

		// Native is called only on a real change. The cached initial value true is assumed to
		// match the native default.
		if (visibility != visible) {
			visible = visibility;
			nativeSetGridVisibility(mapSurface.mapSurfaceHandle, visibility);

		}

	}
	
	// JNI Native functions

	private static native void nativeSetGridType(long lMapSurface,
			int gridTypeIndex);

	private static native void nativeSetGridVisibility(long lMapSurface,
			boolean visible);
}
