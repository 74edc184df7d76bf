package com.esri.android.map.event;

/**
 * Receives the status changes of a MapView and of its layers: initialized, loaded, or failed.
 */
public interface OnStatusChangedListener {

	/**
	 * Called on the UI thread when the status of the source changes.
	 * 
	 * @param source
	 *            the MapView or the Layer whose status changed
	 * @param status
	 *            the new status
	 */
	void onStatusChanged(Object source, STATUS status);

	/**
	 * The statuses a map or a layer reports. Failure codes (e.g. -1001 for a tiled layer, -3000 for
	 * a web map, -4010 for a spatial reference mismatch, or a security code) map to one of the two
	 * failure statuses; the code itself is kept in {@link #getError()}.
	 */
	enum STATUS {
		INITIALIZED(1),
		LAYER_LOADED(2),
		INITIALIZATION_FAILED(-1),
		LAYER_LOADING_FAILED(-2);

		/** The code of a layer that does not match the map's spatial reference. */
		static final int SPATIAL_REFERENCE_MISMATCH = -4010;

		private final int value;
		/**
		 * Enum constants are single instances, so this error is shared by every map and layer, and
		 * the last failure written wins. volatile lets the UI thread see a write made on another
		 * thread.
		 */
		private volatile EsriStatusException error;

		STATUS(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Returns the error of the last failure reported with this status, or null.
		 */
		public EsriStatusException getError() {
			return error;
		}

		/**
		 * Returns the status of a value or code; a code other than a status's own value is a
		 * failure whose code is kept as the status's error. Never returns null.
		 */
		public static STATUS fromInt(int code) {
			for (STATUS s : values()) {
				if (s.value == code)
					return s;
			}
			// An unknown code such as -1001 becomes INITIALIZATION_FAILED with a new exception
			// holding -1001. A known value returns above and leaves the error as it was.
			return fromInt(code, new EsriStatusException(code));
		}

		/**
		 * Returns the status of a value or code and sets its error.
		 */
		public static STATUS fromInt(int code, EsriStatusException error) {
			STATUS status = null;
			for (STATUS s : values()) {
				if (s.value == code)
					status = s;
			}
			// Only -4010 maps to a layer failure; every other unknown code fails the
			// initialization.
			if (status == null)
				status = code == SPATIAL_REFERENCE_MISMATCH ? LAYER_LOADING_FAILED : INITIALIZATION_FAILED;
			// This is set even for a known value, so fromInt(1, e) gives INITIALIZED with error e.
			status.error = error;
			return status;
		}
	}

	/**
	 * A status failure with its code.
	 */
	class EsriStatusException extends Exception {
		private static final long serialVersionUID = 1L;

		private final int code;

		public EsriStatusException(int code) {
			super("Status code " + code);
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}
}
