package com.esri.core.tasks.na;

import com.esri.core.geometry.Geometry;
import com.esri.core.map.Graphic;

import java.util.Date;
import java.util.Map;

/**
 * Represents a Stop.
 */

public class StopGraphic extends Graphic {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a stop with the given geometry and no attributes.
	 * 
	 * @param geometry
	 *            the stop's geometry
	 */
	public StopGraphic(Geometry geometry) {
		super(geometry, null);
	}

	/**
	 * Constructor used for creating StopGraphics containing geometry and
	 * attributes.
	 * 
	 * @param geometry
	 *            the stop's geometry
	 * @param attrs
	 *            the stop's attributes
	 */
	public StopGraphic(Geometry geometry, Map<String, Object> attrs) {
		super(geometry, null, attrs);
	}

	/**
	 * Constructor used for creating StopGraphics from a regular Graphic.
	 * 
	 * @param graphic
	 *            the graphic whose geometry and attributes are used
	 */
	public StopGraphic(Graphic graphic) {
		// A null graphic yields a stop with no geometry and no attributes, rather than throwing.
		this(graphic == null ? null : graphic.getGeometry(), graphic != null ? graphic.getAttributes() : null);
	}

	/**
	 * Get stop name.
	 * 
	 * @return Stop name
	 */
	public String getName() {
		// These accessors assume the inherited attributes map exists; a non-String value throws
		// ClassCastException.
		String name = (String) attributes.get("Name");
		return name;
	}

	/**
	 * Set stop name. A null or empty name removes it.
	 * 
	 * @param name
	 *            Stop name
	 */
	public void setName(String name) {
		// Empty strings are treated like null, so the attribute is never stored as "".
		if (name != null && name.length() > 0) {
			attributes.put("Name", name);
		} else if (attributes.containsKey("Name")) {
			attributes.remove("Name");
		}
	}

	/**
	 * Get name of route that this stop is a part of.
	 * 
	 * @return Route name
	 */
	public String getRouteName() {
		String routeName = (String) attributes.get("RouteName");
		return routeName;
	}

	/**
	 * Set name of route that this stop is a part of. A null or empty name
	 * removes it.
	 * 
	 * @param routeName
	 *            Route name
	 */
	public void setRouteName(String routeName) {
		if (routeName != null && routeName.length() > 0) {
			attributes.put("RouteName", routeName);
		} else if (attributes.containsKey("RouteName")) {
			attributes.remove("RouteName");
		}
	}

	/**
	 * Get stop visit order.
	 * 
	 * @return Stop visit order, 0 if not set
	 */
	public int getSequence() {
		// An unset sequence reads as 0, the same value setSequence uses to remove it.
		Integer value = (Integer) attributes.get("Sequence");
		return value == null ? 0 : value;
	}

	/**
	 * Set stop visit order. A value of 0 or less removes it.
	 * 
	 * @param sequence
	 *            Order of this stop in visiting the multiple stops
	 */
	public void setSequence(int sequence) {
		// The sequence is stored boxed as Integer, which is what getSequence casts back to.
		if (sequence > 0) {
			attributes.put("Sequence", sequence);
		} else if (attributes.containsKey("Sequence")) {
			attributes.remove("Sequence");
		}
	}

	/**
	 * Get time window start time.
	 * 
	 * @return TimeWindowStart
	 */
	public Date getTimeWindowStart() {
		Date result = null;
		Long timeInMillis = (Long) attributes.get("TimeWindowStart");
		if (timeInMillis != null) {
			result = new Date(timeInMillis);
		}
		return result;
	}

	/**
	 * Set time window start time.
	 * 
	 * @param timeWindowStart
	 *            The start time of a time window during which this point can be
	 *            visited
	 */
	public void setTimeWindowStart(Date timeWindowStart) {
		// Stored as epoch milliseconds in a Long. Times at or before the epoch, e.g. getTime() of
		// 0, remove the attribute. A null date throws NullPointerException.
		if (timeWindowStart.getTime() > 0) {
			attributes.put("TimeWindowStart", timeWindowStart.getTime());
		} else if (attributes.containsKey("TimeWindowStart")) {
			attributes.remove("TimeWindowStart");
		}
	}

	/**
	 * Get time window end time.
	 * 
	 * @return TimeWindowEnd
	 */
	public Date getTimeWindowEnd() {
		Date result = null;
		Long timeInMillis = (Long) attributes.get("TimeWindowEnd");
		if (timeInMillis != null) {
			result = new Date(timeInMillis);
		}
		return result;
	}

	/**
	 * Set time window end time.
	 * 
	 * @param timeWindowEnd
	 *            The end time of a time window during which this point can be
	 *            visited
	 */
	public void setTimeWindowEnd(Date timeWindowEnd) {
		// Same rule as the start time: values of 0 ms or less clear the attribute, and a null
		// argument throws.
		if (timeWindowEnd.getTime() > 0) {
			attributes.put("TimeWindowEnd", timeWindowEnd.getTime());
		} else if (attributes.containsKey("TimeWindowEnd")) {
			attributes.remove("TimeWindowEnd");
		}
	}

	/**
	 * Get the added cost per stop for an impedance attribute.
	 * 
	 * @param attrName
	 *            the name of an impedance attribute
	 * 
	 * @return the value of added cost
	 */
	public double getAddedCost(String attrName) {
		// The key is "Attr_" plus the attribute name, e.g. "Attr_Minutes". A missing value reads
		// as 0.
		Double value = (Double) attributes.get("Attr_" + attrName);
		return value == null ? 0 : value;
	}

	/**
	 * Set added cost per stop for an impedance attribute.
	 * 
	 * @param attrName
	 *            the name of an impedance attribute
	 *            
	 * @param addedCost
	 *            the value of added cost
	 */
	public void setAddedCost(String attrName, double addedCost) {
		// A null or empty name is ignored, leaving any existing added cost unchanged.
		if (attrName != null && !attrName.isEmpty()) {
			attributes.put("Attr_" + attrName, addedCost);
		}
	}
}
