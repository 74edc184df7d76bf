package com.esri.core.internal.tasks;

import java.io.Serializable;
import java.util.Map;

/**
 * TaskInput provides a common interface to all inputs used by Tasks. These
 * inputs are then used to generate request parameters for services.
 */
public abstract class TaskInput implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Reports whether the input is usable before any request parameters are generated.
	 */
	public abstract boolean validate();

	public abstract Map<String, String> generateRequestParams() throws Exception;
}
