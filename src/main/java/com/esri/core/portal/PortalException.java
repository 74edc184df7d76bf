package com.esri.core.portal;

/**
 * Base class for all exceptions that are thrown by methods in the portal
 * package.
 * 
 */
public class PortalException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The constructors are package-private, so only the portal package can create these exceptions
	 * directly.
	 */
	PortalException() {
		super();
	}

	PortalException(String message, Throwable cause) {
		super(message, cause);
	}

	PortalException(String message) {
		super(message);
	}

	PortalException(Throwable cause) {
		super(cause);
	}

}
