package com.esri.core.map;

/**
 * A domain of type "inherited": the field takes its valid values from the domain of the same field in
 * the layer, not from the subtype. It carries no values itself.
 */
public class InheritedDomain extends Domain {
	/**
	 * Changing this value breaks reading instances serialized with the current one.
	 */
	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		// Prints only the name, since an inherited domain carries no values.
		return "InheritedDomain [domainName=" + domainName + "]";
	}
}
