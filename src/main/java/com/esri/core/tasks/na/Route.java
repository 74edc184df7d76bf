/*
 * Holds one solved route: its graphic, extent, ID, name, directions and convenience totals in
 * miles, kilometers and minutes. Package code fills the fields. updateConvenience then reads
 * values whose attribute names start with Total_, TotalWait_ or TotalViolation_ from the graphic
 * and scales them by the multipliers it is given. getTotalCost reads Total_ values on demand.
 * Equality and hashing use only the envelope, graphic, ID, name, directions, length, drive time
 * and total time.
 */
package com.esri.core.tasks.na;

import com.esri.core.geometry.Envelope;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.List;

public class Route {
	private static final String violationPrefix = "TotalViolation_";

	private static final String waitPrefix = "TotalWait_";

	private static final String totalPrefix = "Total_";

	Graphic route;

	String routeName;

	Envelope envelope;

	int routeID;

	double totalLength = 0.0;

	double totalMiles = 0.0;

	double totalKilometers = 0.0;

	double totalTime = 0.0;

	double totalDriveTime = 0.0;

	double totalWaitTime = 0.0;

	double totalViolationTime = 0.0;

	double totalStopTime = 0.0;

	List<RouteDirection> routingDirections = new ArrayList<RouteDirection>();

	Route() {
	}

	public Graphic getRouteGraphic() {
		return route;
	}

	public String getRouteName() {
		return this.routeName;
	}

	public double getTotalMiles() {
		return this.totalMiles;
	}

	public double getTotalKilometers() {
		return this.totalKilometers;
	}

	public double getTotalMinutes() {
		return this.totalTime;
	}

	public double getTotalViolationMinutes() {
		return this.totalViolationTime;
	}

	public double getTotalWaitMinutes() {
		return this.totalWaitTime;
	}

	public Envelope getEnvelope() {
		return envelope;
	}

	public double getTotalCost(String costAttribute) {
		return getDoubleAttributeValue(totalPrefix + costAttribute);
	}

	public List<RouteDirection> getRoutingDirections() {
		// Returns a new list on each call, so callers cannot change this route's list, though the
		// RouteDirection objects in it are shared.
		return new ArrayList<RouteDirection>(this.routingDirections);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((envelope == null) ? 0 : envelope.hashCode());
		result = prime * result + ((route == null) ? 0 : route.hashCode());
		result = prime * result + routeID;
		result = prime * result + ((routeName == null) ? 0 : routeName.hashCode());
		result = prime * result
				+ ((routingDirections == null) ? 0 : routingDirections.hashCode());
		long temp;
		temp = Double.doubleToLongBits(totalDriveTime);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(totalLength);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(totalTime);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Route other = (Route) obj;
		if (envelope == null) {
			if (other.envelope != null) return false;
		} else if (!envelope.equals(other.envelope)) return false;
		if (route == null) {
			if (other.route != null) return false;
		} else if (!route.equals(other.route)) return false;
		if (routeID != other.routeID) return false;
		if (routeName == null) {
			if (other.routeName != null) return false;
		} else if (!routeName.equals(other.routeName)) return false;
		if (routingDirections == null) {
			if (other.routingDirections != null) return false;
		} else if (!routingDirections.equals(other.routingDirections)) return false;
		if (Double.doubleToLongBits(totalDriveTime) != Double
				.doubleToLongBits(other.totalDriveTime)) return false;
		if (Double.doubleToLongBits(totalLength) != Double.doubleToLongBits(other.totalLength)) return false;
		if (Double.doubleToLongBits(totalTime) != Double.doubleToLongBits(other.totalTime)) return false;
		return true;
	}

	@Override
	public String toString() {
		return String.format(
				"Route [Name=%s, Miles=%f, Kilometers=%f, Minutes=%f]", this.routeName,
				this.totalMiles, this.totalKilometers, this.totalTime);
	}

	/**
	 * Returns 0.0 when the name is null or empty, when there is no graphic, or when the attribute
	 * is missing or not a Double; an Integer value, for example, also gives 0.0.
	 */
	private double getDoubleAttributeValue(String attributeName) {
		double value = 0.0;

		if ((attributeName != null) && (!attributeName.isEmpty())) {
			if (this.route != null) {
				Object obj = this.route.getAttributeValue(attributeName);

				if ((obj instanceof Double)) {
					value = Double.class.cast(obj).doubleValue();
				}
			}
		}

		return value;
	}

	/**
	 * A null or empty name leaves that group of totals at its current values.
	 */
	void updateConvenience(String timeAttributeName, String distanceAttributeName,
			double timeMultiplier, double milesMultiplier, double kilometersMultiplier) {
		if ((timeAttributeName != null) && (!timeAttributeName.isEmpty())) {
			// Example: timeAttributeName "Time", a Total_Time attribute of 30.0 and a multiplier
			// of 2.0 give 60.0; the TotalWait_Time and TotalViolation_Time values are scaled the
			// same way.
			this.totalTime = (getTotalCost(timeAttributeName) * timeMultiplier);
			this.totalViolationTime = (getDoubleAttributeValue(violationPrefix
					+ timeAttributeName) * timeMultiplier);
			this.totalWaitTime = (getDoubleAttributeValue(waitPrefix
					+ timeAttributeName) * timeMultiplier);
			// Drive time and each direction's minutes are multiplied in place, so a second call
			// scales them again, unlike the totals above, which are recomputed from the
			// attributes.
			this.totalDriveTime *= timeMultiplier;

			for (RouteDirection directionItem : this.routingDirections) {
				directionItem.setTime(directionItem.getMinutes() * timeMultiplier);
			}
		}

		if ((distanceAttributeName != null)
				&& (!distanceAttributeName.isEmpty())) {
			// Both distance totals come from the same attribute and differ only by multiplier: a
			// Total_ value of 10.0 with factors 1.0 and 2.0 gives 10.0 miles and 20.0 kilometers.
			this.totalMiles = (getTotalCost(distanceAttributeName) * milesMultiplier);
			this.totalKilometers = (getTotalCost(distanceAttributeName) * kilometersMultiplier);
		}
	}
}
