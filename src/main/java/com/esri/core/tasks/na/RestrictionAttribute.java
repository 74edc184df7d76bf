/*
 * Holds a network restriction attribute's name, its restriction usage name and its parameters;
 * instances are built only inside this package.
 */
package com.esri.core.tasks.na;

import java.util.ArrayList;
import java.util.List;

public class RestrictionAttribute {
	private String mAttributeName = null;

	private String mRestrictionUsageName = null;

	private List<AttributeParameter> mAttributeParameters = new ArrayList<AttributeParameter>();

	public String getName() {
		return this.mAttributeName;
	}

	public String getRestrictionUsageName() {
		return this.mRestrictionUsageName;
	}

	public List<AttributeParameter> getParameters() {
		return this.mAttributeParameters;
	}

	RestrictionAttribute(String name, String restrictionUsageName,
			List<AttributeParameter> parameters) {
		this.mAttributeName = name;
		this.mRestrictionUsageName = restrictionUsageName;
		// Stored by reference, so getParameters returns the caller's own list, and a null argument
		// replaces the default empty list.
		this.mAttributeParameters = parameters;
	}
}
