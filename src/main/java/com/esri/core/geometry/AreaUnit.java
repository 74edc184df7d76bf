package com.esri.core.geometry;

/**
 * An area unit: the square of a length unit; base square meter.
 */
public final class AreaUnit extends Unit {
	private static final long serialVersionUID = 1L;

	/**
	 * The square of the given length unit.
	 */
	public AreaUnit(LinearUnit side) {
		// A side with factor 1000 gives 1e6, so convertFromSquareMeters(2e6) returns 2.
		super(0, "Square_" + side.getName(), side.factor * side.factor);
	}

	@Override
	public UnitType getUnitType() {
		return UnitType.AREA;
	}

	public double convertFromSquareMeters(double squareMeters) {
		return squareMeters / factor;
	}
}
