package com.esri.core.internal.catalog;

/**
 * A failure to read from a {@link Catalog}.
 */
public class CatalogException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries a message only, with no cause.
	 */
	public CatalogException(String message) {
		super(message);
	}
}
