package com.esri.core.geometry;

import com.esri.core.internal.RuntimeHelper;

/**
 * The public geometry operations; each hands on to GeometryEngineCore.
 */
public class GeometryEngine {
	/**
	 * How offset curves join at vertices; value() is the code passed to the natives.
	 */
	public static enum JoinType {
		ROUND(0), MITER(1), BEVEL(2), SQUARE(3);

		private final int value;

		private JoinType(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}
	}

	private GeometryEngine() {
	}

	/**
	 * Readies the runtime the operations work in; SpatialReference calls it when first used.
	 */
	public static void initialize() {
		RuntimeHelper.initialize();
	}
}
