package com.esri.core.geometry;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A unit of measure of a spatial reference or a distance: linear (base: meter), angular (base:
 * radian) or area (base: square meter). Units are known by their well-known ID.
 */
public abstract class Unit implements Serializable {
	private static final long serialVersionUID = 1L;

	public static enum UnitType {
		LINEAR, ANGULAR, AREA
	}

	/**
	 * The unit names the services take (directions length units, precision units).
	 */
	public static enum EsriUnit {
		UNKNOWN("esriUnknownUnits"), INCHES("esriInches"), POINTS("esriPoints"), FEET("esriFeet"),
		YARDS("esriYards"), MILES("esriMiles"), NAUTICAL_MILES("esriNauticalMiles"),
		MILLIMETERS("esriMillimeters"), CENTIMETERS("esriCentimeters"), METERS("esriMeters"),
		KILOMETERS("esriKilometers"), DECIMAL_DEGREES("esriDecimalDegrees"),
		DECIMETERS("esriDecimeters");

		private final String name;

		private EsriUnit(String name) {
			this.name = name;
		}

		/**
		 * Gives the service name, e.g. esriFeet, not the constant name.
		 */
		@Override
		public String toString() {
			return name;
		}
	}

	private final int id;

	private final String name;

	/** Size of one unit in the base unit of its type. */
	final double factor;

	Unit(int id, String name, double factor) {
		this.id = id;
		this.name = name;
		this.factor = factor;
	}

	public int getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public abstract UnitType getUnitType();

	/** id, name, factor to meters */
	private static final Object[][] LINEAR = { { 9001, "Meter", 1.0 }, { 9002, "Foot", 0.3048 },
			{ 9003, "Foot_US", 1200.0 / 3937.0 }, { 9030, "Nautical_Mile", 1852.0 },
			{ 9036, "Kilometer", 1000.0 }, { 9093, "Statute_Mile", 1609.344 },
			{ 9096, "Yard", 0.9144 }, { 1025, "Millimeter", 0.001 }, { 1033, "Centimeter", 0.01 } };

	/** id, name, factor to radians */
	private static final Object[][] ANGULAR = { { 9101, "Radian", 1.0 },
			{ 9102, "Degree", Math.PI / 180 }, { 9103, "Minute", Math.PI / 10800 },
			{ 9104, "Second", Math.PI / 648000 }, { 9105, "Grad", Math.PI / 200 } };

	/**
	 * The unit with the given well-known ID; an unknown ID throws IllegalArgumentException.
	 */
	public static Unit create(int unitID) {
		// The IDs in LINEAR and ANGULAR never overlap, so the search order doesn't change the
		// result.
		for (Object[] u : LINEAR)
			if ((Integer) u[0] == unitID)
				return new LinearUnit(unitID, (String) u[1], (Double) u[2]);
		for (Object[] u : ANGULAR)
			if ((Integer) u[0] == unitID)
				return new AngularUnit(unitID, (String) u[1], (Double) u[2]);
		// There is no table of area units, so any area ID ends here.
		throw new IllegalArgumentException("Unknown unit ID " + unitID);
	}

	/**
	 * Captures a UNIT clause's quoted name and its factor; UNIT["Meter",1.0] gives Meter and 1.0.
	 */
	private static final Pattern UNIT = Pattern.compile("UNIT\\[\"([^\"]*)\",\\s*([-+0-9.eE]+)");

	/**
	 * The unit of a coordinate system's well-known text: its last UNIT clause, linear for a
	 * projected system and angular for a geographic one. Null when the text names none.
	 */
	public static Unit fromWkt(String wkt) {
		Matcher m = UNIT.matcher(wkt);
		String name = null;
		double factor = 0;
		// Keeps the last match, because in a projected system its own unit follows the UNIT of its
		// geographic base.
		while (m.find()) {
			name = m.group(1);
			factor = Double.parseDouble(m.group(2));
		}
		if (name == null)
			return null;
		// Text that does not start with PROJCS, geographic or not, is matched against angular
		// units.
		boolean linear = wkt.trim().startsWith("PROJCS");
		for (Object[] u : linear ? LINEAR : ANGULAR)
			if (((String) u[1]).equalsIgnoreCase(name) || Math.abs((Double) u[2] - factor) < 1e-12 * factor)
				return create((Integer) u[0]);
		// An unknown unit keeps its name and factor from the text, with ID 0.
		return linear ? new LinearUnit(0, name, factor) : new AngularUnit(0, name, factor);
	}

	/**
	 * Converts value from one unit to another of the same type.
	 */
	public static double convertUnits(double value, Unit from, Unit to) {
		// Checked first, because meters and degrees have no fixed ratio.
		if (from.getUnitType() != to.getUnitType())
			throw new IllegalArgumentException("Units are not of the same type.");
		// The conversion goes through the base unit: 10 feet to meters is 10 * 0.3048 / 1.0 =
		// 3.048.
		return value * from.factor / to.factor;
	}

	/**
	 * Converts the first count values of values into result.
	 */
	public static void convertUnits(double[] values, int count, Unit from, Unit to, double[] result) {
		// Both arrays need at least count entries. result may be values itself, since each slot is
		// read before it is written.
		for (int i = 0; i < count; i++)
			result[i] = convertUnits(values[i], from, to);
	}

	@Override
	public boolean equals(Object other) {
		// ID and name are ignored, so an unnamed unit taken from text equals the known unit with
		// the same type and factor.
		return other instanceof Unit && ((Unit) other).getUnitType() == getUnitType()
				&& ((Unit) other).factor == factor;
	}

	@Override
	public int hashCode() {
		// Only the factor is hashed, so units that equals finds equal also hash alike.
		return Double.hashCode(factor);
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * An angle unit; base radian.
	 */
	static final class AngularUnit extends Unit {
		private static final long serialVersionUID = 1L;

		AngularUnit(int id, String name, double factor) {
			super(id, name, factor);
		}

		@Override
		public UnitType getUnitType() {
			return UnitType.ANGULAR;
		}
	}
}
