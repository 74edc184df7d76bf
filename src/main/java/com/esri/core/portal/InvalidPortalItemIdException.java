package com.esri.core.portal;

/**
 * Exception class to indicate a Portal Id does not exist, invalid, or not found.
 * 
 */
public class InvalidPortalItemIdException extends RuntimeException {

	/**
	 * Unchecked, so callers are not forced to catch it.
	 */
	private static final long serialVersionUID = 1L;

	public InvalidPortalItemIdException(String message) {
		super(message);
	}
}
