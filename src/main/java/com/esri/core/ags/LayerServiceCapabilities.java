/*
 * Parses the capability string once, in the constructor, into five flags and keeps the raw string.
 * The raw string alone decides toString, hashCode and equals.
 */
package com.esri.core.ags;

import java.io.Serializable;

/**
 * The capabilities string of a feature or map service layer, for example
 * "Create,Delete,Query,Update,Editing".
 */
public class LayerServiceCapabilities implements Serializable {

	private static final long serialVersionUID = 1L;

	private String capabilities;
	private boolean editingSupported;
	private boolean createSupported;
	private boolean updateSupported;
	private boolean deleteSupported;
	private boolean querySupported;

	/**
	 * Flags are set by case-insensitive substring tests, as MapServiceCapabilities does. A null or
	 * empty string leaves all of them false.
	 */
	public LayerServiceCapabilities(String capabilities) {
		this.capabilities = capabilities;

		if (capabilities != null && capabilities.length() > 0) {
			// Lowercasing makes "Query" and "QUERY" match. Each flag is a plain substring test, so
			// "Create,Query" sets create and query and leaves the other three false.
			String lowercapabilities = capabilities.toLowerCase();
			editingSupported = lowercapabilities.contains("editing");
			createSupported = lowercapabilities.contains("create");
			updateSupported = lowercapabilities.contains("update");
			deleteSupported = lowercapabilities.contains("delete");
			querySupported = lowercapabilities.contains("query");
		}
	}

	public boolean isEditingSupported() {
		return editingSupported;
	}

	public boolean isCreateSupported() {
		return createSupported;
	}

	public boolean isUpdateSupported() {
		return updateSupported;
	}

	public boolean isDeleteSupported() {
		return deleteSupported;
	}

	public boolean isQuerySupported() {
		return querySupported;
	}

	@Override
	public String toString() {
		// Null when the layer was built from a null string.
		return capabilities;
	}

	@Override
	public int hashCode() {
		// Matches equals: it uses the raw string's hash, and 0 for null.
		return capabilities == null ? 0 : capabilities.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		LayerServiceCapabilities other = (LayerServiceCapabilities) obj;
		// Compares the exact string, so "Query,Create" and "Create,Query" are unequal even though
		// their flags match.
		return capabilities == null ? other.capabilities == null : capabilities.equals(other.capabilities);
	}
}
