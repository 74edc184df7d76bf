package com.esri.core.tasks.na;

/**
 * A parameter of a network restriction attribute; RestrictionAttribute lists them, and nothing
 * reads them yet.
 */
public class AttributeParameter {

	/**
	 * Only code in this package creates these.
	 */
	AttributeParameter() {
	}
}
