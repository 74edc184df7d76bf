package com.esri.core.tasks.na;

/**
 * An event along a direction, such as crossing a border; only local solves report them, and
 * nothing reads them yet.
 */
public class DirectionsEvent {

	/**
	 * Package-private, so only code in this package creates events.
	 */
	DirectionsEvent() {
	}
}
