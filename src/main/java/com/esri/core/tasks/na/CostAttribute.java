package com.esri.core.tasks.na;

/**
 * A cost attribute of a network: its name and the units its values are in.
 */
public class CostAttribute {

	/**
	 * The units of network attributes, each with its service code and its size in minutes (time
	 * units) or kilometres (length units); 0 where it is not of that kind.
	 */
	public enum Units {
		/**
		 * 1 / 60.0 keeps the fraction. The integer division 1 / 60 would give 0.
		 */
		SECONDS("esriNAUSeconds", 1 / 60.0, 0),
		MINUTES("esriNAUMinutes", 1, 0),
		HOURS("esriNAUHours", 60, 0),
		DAYS("esriNAUDays", 1440, 0),
		MILLIMETERS("esriNAUMillimeters", 0, 1e-6),
		CENTIMETERS("esriNAUCentimeters", 0, 1e-5),
		DECIMETERS("esriNAUDecimeters", 0, 1e-4),
		/**
		 * For example, 1500 metres × 0.001 = 1.5 km, and one mile is 1.609344 km.
		 */
		METERS("esriNAUMeters", 0, 0.001),
		KILOMETERS("esriNAUKilometers", 0, 1),
		INCHES("esriNAUInches", 0, 2.54e-5),
		FEET("esriNAUFeet", 0, 3.048e-4),
		YARDS("esriNAUYards", 0, 9.144e-4),
		MILES("esriNAUMiles", 0, 1.609344),
		NAUTICAL_MILES("esriNAUNauticalMiles", 0, 1.852),
		/**
		 * Both factors are 0, so values in unknown units convert to 0.
		 */
		UNKNOWN("esriNAUUnknown", 0, 0);

		final String mValue;
		final double minutes;
		final double kilometers;

		private Units(String value, double minutes, double kilometers) {
			mValue = value;
			this.minutes = minutes;
			this.kilometers = kilometers;
		}

		/**
		 * An unknown code or null gives UNKNOWN.
		 */
		static Units fromString(String value) {
			for (Units item : values()) {
				// The match is exact and case-sensitive. Null matches nothing, so it gives
				// UNKNOWN.
				if (item.mValue.equals(value)) {
					return item;
				}
			}
			return UNKNOWN;
		}
	}

	private final String name;
	private final Units units;

	CostAttribute(String name, Units units) {
		this.name = name;
		this.units = units;
	}

	public String getName() {
		return name;
	}

	public Units getUnits() {
		return units;
	}
}
