package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.internal.tasks.TaskInput;

/**
 * Input of the geoprocessing tasks.
 */
abstract class GPBasicTaskParameters extends TaskInput {
	/**
	 * Package-private, so only classes in this package can extend it.
	 */
	private static final long serialVersionUID = 1L;
}
