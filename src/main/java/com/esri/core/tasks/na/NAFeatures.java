package com.esri.core.tasks.na;

/**
 * Input locations of a network analysis (stops, facilities, incidents, barriers), as sent with a
 * solve request.
 */
public abstract class NAFeatures {

	/**
	 * The request value of these locations.
	 */
	public abstract String toJson() throws Exception;

	/**
	 * Whether the solve request carries these locations in its body rather than in its URL.
	 */
	public abstract boolean isCompressedRequest();
}
