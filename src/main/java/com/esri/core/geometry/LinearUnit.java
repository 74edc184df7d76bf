/*
 * A unit of length whose factor, inherited from Unit, is the number of meters in one unit;
 * conversions multiply or divide by it.
 */
package com.esri.core.geometry;

/**
 * A length unit; base meter.
 */
public final class LinearUnit extends Unit {
	private static final long serialVersionUID = 1L;

	LinearUnit(int id, String name, double metersPerUnit) {
		super(id, name, metersPerUnit);
	}

	@Override
	public UnitType getUnitType() {
		return UnitType.LINEAR;
	}

	public double convertToMeters(double value) {
		return value * factor;
	}

	public double convertFromMeters(double meters) {
		// Example: with a factor of 1000, 2500 meters gives 2.5.
		return meters / factor;
	}
}
