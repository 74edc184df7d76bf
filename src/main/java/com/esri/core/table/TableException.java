package com.esri.core.table;

/**
 * Thrown when a feature table operation fails, for example a feature that does not fit the table's
 * schema.
 */
public class TableException extends Exception {

	/**
	 * Only a message is kept; no cause is chained to this exception.
	 */
	private static final long serialVersionUID = 1L;

	public TableException(String message) {
		super(message);
	}
}
