/*
 * Holds one immutable piece of direction text with its kind; equality and the hash compare both
 * fields and accept null in either.
 */
package com.esri.core.tasks.na;

/**
 * One piece of text of a direction, with its kind.
 */
public class DirectionsString {
	private final DirectionsStringType type;
	private final String value;

	DirectionsString(DirectionsStringType type, String value) {
		this.type = type;
		this.value = value;
	}

	public DirectionsStringType getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		// Combines the two hashes as 31 * type + value, with 0 for a null field, so equal objects
		// hash alike.
		return 31 * (type == null ? 0 : type.hashCode()) + (value == null ? 0 : value.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		DirectionsString other = (DirectionsString) obj;
		// The type is an enum, so == is enough for it.
		return type == other.type && (value == null ? other.value == null : value.equals(other.value));
	}

	@Override
	public String toString() {
		return "DirectionsString [type=" + type + ", value=" + value + "]";
	}
}
