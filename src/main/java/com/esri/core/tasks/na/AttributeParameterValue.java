package com.esri.core.tasks.na;

/**
 * The value given to one parameter of a network attribute for a solve.
 */
public class AttributeParameterValue {
	private final String attributeName;
	private final String parameterName;
	private final String value;

	/**
	 * Every part, the value included, is kept as text exactly as given.
	 */
	public AttributeParameterValue(String attributeName, String parameterName, String value) {
		this.attributeName = attributeName;
		this.parameterName = parameterName;
		this.value = value;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public String getParameterName() {
		return parameterName;
	}

	public String getValue() {
		return value;
	}
}
