/*
 * Lists the maneuver kinds a route direction can carry, each paired with the string that service
 * JSON uses for it. toString returns that string, and fromString maps a string back to its
 * constant.
 */
package com.esri.core.tasks.na;

public enum RouteManeuverType {
	UNKNOWN("esriDMTUnknown"), 
	STOP("esriDMTStop"), 
	STRAIGHT("esriDMTStraight"), 
	BEAR_LEFT("esriDMTBearLeft"), 
	BEAR_RIGHT("esriDMTBearRight"), 
	TURN_LEFT("esriDMTTurnLeft"), 
	TURN_RIGHT("esriDMTTurnRight"), 
	SHARP_LEFT("esriDMTSharpLeft"), 
	SHARP_RIGHT("esriDMTSharpRight"), 
	U_TURN("esriDMTUTurn"), 
	FERRY("esriDMTFerry"), 
	ROUNDABOUT("esriDMTRoundabout"), 
	HIGHWAY_MERGE("esriDMTHighwayMerge"), 
	HIGHWAY_EXIT("esriDMTHighwayExit"), 
	HIGHWAY_CHANGE("esriDMTHighwayChange"), 
	FORK_CENTER("esriDMTForkCenter"), 
	FORK_LEFT("esriDMTForkLeft"), 
	FORK_RIGHT("esriDMTForkRight"), 
	DEPART("esriDMTDepart"),
	TRIP_ITEM("esriDMTTripItem"), 
	END_OF_FERRY("esriDMTEndOfFerry"), 
	RAMP_RIGHT("esriDMTRampRight"), 
	RAMP_LEFT("esriDMTRampLeft"),
	TURN_LEFT_RIGHT("esriDMTTurnLeftRight"), 
	TURN_RIGHT_LEFT("esriDMTTurnRightLeft"), 
	TURN_RIGHT_RIGHT("esriDMTTurnRightRight"), 
	TURN_LEFT_LEFT("esriDMTTurnLeftLeft"),
	PEDESTRIAN_RAMP("esriDMTPedestrianRamp"), 
	ELEVATOR("esriDMTElevator"), 
	ESCALATOR("esriDMTEscalator"), 
	STAIRS("esriDMTStairs"),
	DOOR_PASSAGE("esriDMTDoorPassage"); 
	
	String mValue;

	private RouteManeuverType (String value) {
		mValue = value;
	}
	
	@Override
	public String toString() {
		return mValue;
	}
	
	/**
	 * Linear scan with exact, case-sensitive matching; an unknown string or null returns null
	 * rather than UNKNOWN, so callers must allow for a null maneuver.
	 */
	public static RouteManeuverType fromString(String value) {
		for (RouteManeuverType item: RouteManeuverType.values()) {
			if (item.mValue.equals(value)) {
				return item;
			}
		}
		return null;
	}
}
