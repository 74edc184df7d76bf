package com.esri.core.internal.tasks.ags;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.TaskInput;

/**
 * Common part of the map and image export parameters: the wrap-around state of the layer. When
 * the requested extent crosses the dateline the layer recenters it on x = 0 and keeps the old
 * center in centerMeridian; the bbox and image spatial references are then sent as JSON whose
 * well-known text has its central meridian moved there.
 */
public abstract class ExportParams extends TaskInput {
	private static final long serialVersionUID = 1L;

	/**
	 * The %s slot takes the prime meridian longitude in degrees.
	 */
	private static final String GCS_WGS84 = "GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\",6378137.0,298.257223563]],PRIMEM[\"Greenwich\",%s],UNIT[\"Degree\",0.0174532925199433]]";

	/**
	 * The geographic part of Web Mercator stays at Greenwich (0.0); only Central_Meridian takes
	 * %s.
	 */
	private static final String PCS_WEB_MERCATOR = "PROJCS[\"WGS_1984_Web_Mercator_Auxiliary_Sphere\","
			+ String.format(GCS_WGS84, "0.0")
			+ ",PROJECTION[\"Mercator_Auxiliary_Sphere\"],PARAMETER[\"False_Easting\",0.0],PARAMETER[\"False_Northing\",0.0],PARAMETER[\"Central_Meridian\",%s],PARAMETER[\"Standard_Parallel_1\",0.0],PARAMETER[\"Auxiliary_Sphere_Type\",0.0],UNIT[\"Meter\",1.0]]";

	/**
	 * Package fields, set only through the setters below.
	 */
	boolean wrapAroundEnabled;

	/** The longitude, in degrees, that the recentered extent's x = 0 stands for. */
	double centerMeridian;

	boolean crossDateline;

	public void setWrapAroundEnabled(boolean wrapAroundEnabled) {
		this.wrapAroundEnabled = wrapAroundEnabled;
	}

	public void setCenterMeridian(double centerMeridian) {
		this.centerMeridian = centerMeridian;
	}

	public void setCrossDateline(boolean crossDateline) {
		this.crossDateline = crossDateline;
	}

	/**
	 * The shifted spatial reference is needed only for a wrapped extent that crosses the dateline.
	 */
	public boolean isSpatialReferenceJsonEnabled() {
		return wrapAroundEnabled && crossDateline;
	}

	/**
	 * The center meridian goes into the well-known text, so it must be a longitude.
	 */
	public boolean isSpatialReferenceJsonSupported() {
		// Both ends are inclusive: 180 passes, 200 fails.
		return centerMeridian >= -180 && centerMeridian <= 180;
	}

	/**
	 * WGS84 gets its prime meridian and Web Mercator its central meridian moved to centerMeridian;
	 * any other spatial reference (or null) is written by its own JSON.
	 */
	public String toSpatialReferenceJson(SpatialReference sr) {
		String wkt;
		if (sr == null) {
			return null;
		} else if (sr.isWGS84()) {
			// For example, a centerMeridian of 170 gives PRIMEM["Greenwich",170.0].
			wkt = String.format(GCS_WGS84, Double.toString(centerMeridian));
		} else if (sr.isAnyWebMercator()) {
			wkt = String.format(PCS_WEB_MERCATOR, Double.toString(centerMeridian));
		} else {
			return sr.toJson();
		}
		// Quotes are escaped so the WKT fits in a JSON string:
		// {"wkt":"GEOGCS[\"GCS_WGS_1984\",...]"}.
		return "{\"wkt\":\"" + wkt.replace("\"", "\\\"") + "\"}";
	}
}
