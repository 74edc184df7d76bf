package com.esri.core.tasks.na;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.internal.util.CompressedGeometryUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * This is the helper class of representing route directions, holds information
 * about a specified segment of the route geometry. It contains Directions String
 * used to turn-by-turn instruction, travel length and travel time along the
 * route. It can also be used to draw maneuver items with specific event on a
 * map.
 */
public class RouteDirection {

	/**
	 * Length of this route direction, numeric value of this attribute is
	 * specified in the running units.
	 */
	private double length = 0.0;

	/**
	 * Minutes required to travel this route direction.
	 */
	private double time = 0.0;

	/**
	 * A more verbose description of a direction instruction.
	 */
	private String text = null;

	/**
	 * The expected date and time of arrive at this route direction and the date
	 * is represented in milliseconds from the epoch of midnight January 1,
	 * 1970 UTC
	 */
	private long eta = 0;

	/**
	 * Maneuver types for route directions
	 */
	private RouteManeuverType maneuver;

	/**
	 * Polyline geometry along the direction item.
	 */
	private transient Geometry geometry = null;

	/**
	 * Geometry is decoded from this string lazily, on the first getGeometry() call.
	 */
	private String compressedGeometry = null;
	
	/**
	 * Directions language strings to describe a direction segment. 
	 */
	private List<DirectionsString> directionsStrings = new ArrayList<DirectionsString>();
	
	private List<DirectionsEvent> directionsEvents = new ArrayList<DirectionsEvent>();

	RouteDirection() {
	}

	public double getLength() {
		return length;
	}

	public double getMinutes() {
		return time;
	}

	/**
	 * Directions language strings to describe a direction instruction segment
	 * of driving direction.
	 */
	public List<DirectionsString> getDirectionsStrings() {
		// The live list is returned, not a copy.
		return directionsStrings;
	}
	
	/**
	 * Get the events on direction route
	 */
	public List<DirectionsEvent> getDirectionsEvents() {
		return directionsEvents;
	}

	public String getText() {
		return text;
	}

	public Date getEta() {
		// A missing ETA is kept as 0, so it comes back as the epoch instant.
		return new Date(eta);
	}

	public RouteManeuverType getManeuver() {
		return maneuver;
	}

	public Geometry getGeometry() {
		// The decoded geometry is cached. A geometry set through setGeometry() is kept and the
		// compressed string is then ignored.
		if (geometry == null) {
			geometry = CompressedGeometryUtils.decompressGeometry(compressedGeometry); 
		}
		return geometry;
	}

	/**
	 * Returns null unless the parser is at the start of an object. Fields that are not recognised
	 * are skipped, including the whole subtree of an unknown key.
	 */
	public static RouteDirection fromJson(JsonParser jp) throws Exception {
		RouteDirection routeDirection = null;
		if (EsriJsonUtils.atStartObject(jp)) {
			routeDirection = new RouteDirection();
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String param = jp.getCurrentName();
				// Moves onto the value, so the branches below read the value and not the field
				// name.
				jp.nextToken();
				if ("attributes".equals(param)) {
					if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
						while (jp.nextToken() != JsonToken.END_OBJECT) {
							String attr = jp.getCurrentName();
							jp.nextToken();
							if ("length".equals(attr)) {
								routeDirection.length = jp.getDoubleValue();
							} else if ("time".equals(attr)) {
								routeDirection.time = jp.getDoubleValue();
							} else if ("text".equals(attr)) {
								routeDirection.text = jp.getText();
							} else if ("ETA".equals(attr)) {
								routeDirection.eta = jp.getLongValue();
							} else if ("maneuverType".equals(attr)) {
								// A maneuver type that is not recognised becomes null, not
								// UNKNOWN.
								routeDirection.maneuver = RouteManeuverType.fromString(jp.getText());
							}
						}
					}
				} else if ("compressedGeometry".equals(param)) {
					routeDirection.compressedGeometry = jp.getText();
				} else if ("strings".equals(param)) {
					// A "strings" key replaces any strings read earlier.
					routeDirection.directionsStrings = new ArrayList<DirectionsString>();
					if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
						while (jp.nextToken() != JsonToken.END_ARRAY) {
							if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
								String stringType = null;
								String stringValue = null;
								while (jp.nextToken() != JsonToken.END_OBJECT) {
									String attr = jp.getCurrentName();
									jp.nextToken();
									if ("string".equals(attr)) {
										stringValue = jp.getText();
									} else if ("stringType".equals(attr)) {
										stringType = jp.getText();
									}
								}
								// Entries whose type or text is missing or blank are dropped.
								if (stringType == null || stringType.trim().length() == 0 ||
										stringValue == null || stringValue.trim().length() == 0){
									continue;
								}
								DirectionsString directionStrItem = new DirectionsString(DirectionsStringType.fromString(stringType), stringValue);
								routeDirection.directionsStrings.add(directionStrItem);
							}
						}
					}
				} else {
					jp.skipChildren();
				}
			}
		}
		return routeDirection;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash matches the fields compared in equals(); the geometry and the events are not
		// included.
		result = prime * result + ((compressedGeometry == null) ? 0
				: compressedGeometry.hashCode());
		result = prime * result + ((directionsStrings == null) ? 0
				: directionsStrings.hashCode());
		result = prime * result + (int) (eta ^ (eta >>> 32));
		long temp;
		temp = Double.doubleToLongBits(length);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result
				+ ((maneuver == null) ? 0 : maneuver.hashCode());
		result = prime * result + ((text == null) ? 0 : text.hashCode());
		temp = Double.doubleToLongBits(time);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RouteDirection other = (RouteDirection) obj;
		if (compressedGeometry == null) {
			if (other.compressedGeometry != null)
				return false;
		} else if (!compressedGeometry.equals(other.compressedGeometry))
			return false;
		if (directionsStrings == null) {
			if (other.directionsStrings != null)
				return false;
		} else if (!directionsStrings.equals(other.directionsStrings))
			return false;
		if (eta != other.eta)
			return false;
		if (Double.doubleToLongBits(length) != Double
				.doubleToLongBits(other.length))
			return false;
		if (maneuver == null) {
			if (other.maneuver != null)
				return false;
		} else if (!maneuver.equals(other.maneuver))
			return false;
		if (text == null) {
			if (other.text != null)
				return false;
		} else if (!text.equals(other.text))
			return false;
		if (Double.doubleToLongBits(time) != Double
				.doubleToLongBits(other.time))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "RoutingDirection [length=" + length + ", time=" + time
				+ ", text=" + text + ", eta=" + eta + ", maneuver=" + maneuver
				+ ", compressedGeometry=" + compressedGeometry
				+ ", directionsStrings=" + directionsStrings + "]";
	}

	void setEta(long eta) {
		this.eta = eta;
	}

	void setTime(double aTime) {
		this.time = aTime;
	}

	void setText(String aText) {
		this.text = aText;
	}

	void setLength(double aLength) {
		this.length = aLength;
	}

	void addDirectionsString(String directionsStringType, String stringValue) {
		// This uses valueOf on the constant name and throws on an unknown name, unlike fromJson,
		// which uses fromString.
		this.directionsStrings.add(new DirectionsString(DirectionsStringType
				.valueOf(directionsStringType), stringValue));
	}

	void setGeometry(byte[] geometryShape) {
		this.geometry = GeometryEngine
				.geometryFromEsriShape(geometryShape, Geometry.Type.UNKNOWN);
	}

	void setRoutingManeuver(String maneuverTypeValue) {
		// This expects the enum constant name, such as TURN_LEFT, and not the service code.
		this.maneuver = RouteManeuverType.valueOf(maneuverTypeValue);
	}
	
	void addDirectionsEvent(DirectionsEvent directionsEvent) {
		this.directionsEvents.add(directionsEvent);
	}
}
