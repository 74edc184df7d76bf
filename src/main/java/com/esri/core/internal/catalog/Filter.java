package com.esri.core.internal.catalog;

/**
 * Keeps only the items of one type in a {@link ResultCursor}.
 */
public class Filter {

	/**
	 * Fixed at construction and compared with each item's type.
	 */
	final Item.ItemType itemType;

	public Filter(Item.ItemType itemType) {
		this.itemType = itemType;
	}
}
