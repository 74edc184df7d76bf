package com.esri.core.geometry;

import com.esri.core.internal.geometry.ConversionType;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * This class defines spatial reference system for the {@link Geometry} object.
 * Spatial reference can be created using {@link #create(int)} function for
 * predefined factory codes.
 * <p>
 * Spatial reference can be also created when needed as custom spatial reference
 * using {@link #createLocal()} function.
 */
public class SpatialReference implements Serializable {
	private static final long serialVersionUID = 1L;

	public static int WKID_WGS84;
	public static int WKID_WGS84_WEB_MERCATOR;
	public static int WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE;
	public static int WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE_10;

	static {
		GeometryEngine.initialize();
		WKID_WGS84 = 4326;
		WKID_WGS84_WEB_MERCATOR = 102113;
		WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE = 102100;
		WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE_10 = 3857;
	}

	// WKID

	private int wkid;

	private String wkt;

	private Unit unit;

	private double tolerance;

	private SpatialReference gcs;

	/**
	 * Local reference: wkid -1 marks "no ID" and NaN tolerance marks "not yet computed".
	 */
	protected SpatialReference() {
		wkid = -1;
		wkt = null;
		unit = null;

		tolerance = Double.NaN;
		gcs = null;
	}

	protected SpatialReference(int wkidIn) {
		wkid = -1;
		wkt = null;
		unit = null;

		tolerance = Double.NaN;
		gcs = null;

		this.wkid = wkidIn;
	}

	private SpatialReference(String wktIn) {
		wkid = -1;
		wkt = null;
		unit = null;

		tolerance = Double.NaN;
		gcs = null;

		wkt = wktIn;
	}

	/**
	 * Creates SpatialReference based on well-known ID and returns it.
	 * 
	 * @param wkid
	 *            {@link int} Well-known ID of SpatialReference
	 * @return {@link SpatialReference} based on well-known ID
	 */
	public static SpatialReference create(int wkid) {
		return new SpatialReference(wkid);
	}

	/**
	 * Creates SpatialReference based on well-known text and returns it.
	 * 
	 * @param wktIn
	 *            {@link String} Well-known text describing SpatialReference
	 * @return {@link SpatialReference} based on well-known text
	 * 
	 */
	public static SpatialReference create(String wktIn) {
		SpatialReference spatialReference;
		spatialReference = new SpatialReference(wktIn);
		// The ID is looked up from the text, so a text-built reference may still carry a positive
		// wkid.
		spatialReference.wkid = nativeGetWKID(wktIn);
		return spatialReference;
	}

	public static SpatialReference createLocal(Unit unit) {
		SpatialReference spatialReference;
		spatialReference = createLocal();
		spatialReference.unit = unit;
		return spatialReference;
	}

	public static SpatialReference createLocal() {
		SpatialReference spatialReference;
		spatialReference = new SpatialReference();
		return spatialReference;
	}

	public static SpatialReference fromJson(JsonParser parser) throws Exception {
		int itemWkid = 0;
		String wkt = null;

		if (!InternalUtils.isObjectStart(parser)) {
			return null;
		}

		// Null-valued members are skipped, so "wkid":null leaves itemWkid at 0 and falls through
		// to wkt.
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String key = parser.getCurrentName();
			parser.nextToken();
			if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
				continue;
			}
			if ("wkid".equals(key)) {
				itemWkid = parser.getIntValue();
			} else if ("wkt".equals(key)) {
				wkt = parser.getText();
			} else {
				// other members, such as latestWkid, are skipped
				parser.skipChildren();
			}
		}

		// A positive wkid wins over wkt; wkt is used only when wkid is absent or its creation
		// throws.
		if (itemWkid > 0) {
			try {
				return SpatialReference.create(itemWkid);
			} catch (IllegalArgumentException e) {
				// bad wkid may cause exception
				if (wkt == null || wkt.length() == 0) {
					// An invalid wkid rethrows only when there is no wkt to fall back on.
					throw e;
				}
			}
		}

		if (wkt != null && wkt.length() != 0) {
			return SpatialReference.create(wkt);
		}

		return null;
	}

	/**
	 * Only a positive wkid is written, so a text-only or local reference serializes as "{}".
	 */
	public String toJson() {
		StringBuilder strbJson = new StringBuilder();
		strbJson.append("{");
		if (wkid > 0) {
			strbJson.append("\"wkid\":" + wkid);
		}

		strbJson.append("}");
		return strbJson.toString();
	}

	/**
	 * The type of {@link SpatialReference}.
	 * 
	 */
	public static enum Type {
		LOCAL(0), GEOGRAPHIC(1), PROJECTED(2);

		private int code;

		private Type(int code) {
			this.code = code;
		}

		public static Type fromCode(int code) {
			Type type;
			switch (code) {
			case 0:
				type = LOCAL;
				break;

			case 1:
				type = GEOGRAPHIC;
				break;

			case 2:
				type = PROJECTED;
				break;

			// Unknown codes map to LOCAL instead of failing.
			default:
				type = LOCAL;
				break;
			}

			return type;
		}

		public static int toCode(Type type) {
			return type.code;
		}
	}

	public Type getCoordinateSystemType() {
		// wkid 0 means the reference is known only by its text; a local reference (-1) is passed
		// to the ID-based lookup.
		int result = wkid == 0 ? nativeGetCoordinateSystemTypeFromWKT(wkt)
				: nativeGetCoordinateSystemType(wkid);

		return Type.fromCode(result);
	}

	/**
	 * Gets the well-known ID of this spatial reference.
	 * 
	 * @return {@link int} the well-known ID of this spatial reference.
	 * 
	 */
	public int getID() {
		return wkid;
	}

	/**
	 * Gets the most recent well-known ID for this spatial reference.
	 * 
	 * @return {@link int} the most recent well-known ID for this spatial
	 *         reference.
	 * 
	 */
	public int getLatestID() {
		int lid = -1;
		// Local references (-1) return -1 without a native call.
		if (wkid == 0) {
			lid = nativeGetLatestIDFromWKT(wkt);
		} else if (wkid != -1) {
			lid = nativeGetLatestID(wkid);
		}

		return lid;
	}

	/**
	 * Gets the older well-known ID for this spatial reference.
	 * 
	 * @return {@link int} the older well-known ID for this spatial reference.
	 * 
	 */
	public int getOldID() {
		int oid = -1;
		if (wkid == 0) {
			oid = nativeGetOldIDFromWKT(wkt);
		} else if (wkid != -1) {
			oid = nativeGetOldID(wkid);
		}

		return oid;
	}

	/**
	 * Gets the well-known text from this spatial reference.
	 * 
	 * @return {@link String} well-known text from this spatial reference.
	 * 
	 */
	public String getText() {
		String result;
		if (wkt != null) {
			result = wkt;
		} else if (wkid == -1) {
			result = null;
		} else {
			// Text derived from the ID is cached in wkt, so later calls skip the native lookup.
			wkt = nativeGetWKT(wkid);
			result = wkt;
		}

		return result;
	}

	/**
	 * Retrieves the linear or angular units for this spatial reference.
	 * 
	 * @return {@link Unit} linear or angular units for this spatial reference.
	 * 
	 */
	public Unit getUnit() {
		// Unit is resolved lazily and cached; a local reference without a unit returns null.
		if (unit == null) {
			if (wkid > 0) {
				int unitCode = nativeGetUnit(wkid);
				unit = Unit.create(unitCode);
			} else if (wkt != null) {
				unit = Unit.fromWkt(wkt);
			}
		}
		return unit;
	}

	double computeTolerance(int level) {
		return nativeGetTolerance(wkid, level);
	}

	/**
	 * Gets tolerance of the spatial reference
	 * 
	 * @return {@link double}
	 * 
	 */
	public double getTolerance() {
		// NaN is the "not computed" marker; a computed NaN would be recomputed on every call.
		if (Double.isNaN(this.tolerance)) {
			tolerance = computeTolerance(0);
		}

		return tolerance;
	}

	/**
	 * Returns the geographic coordinate system of this spatial reference.
	 * 
	 * @return {@link SpatialReference} Returns the geographic coordinate system
	 */
	public SpatialReference getGCS() {
		if (gcs == null) {
			// Cached after the first call; the native lookup receives the wkid even for a local
			// reference.
			int gcsWKID = nativeGetGCS(wkid);
			gcs = new SpatialReference(gcsWKID);
		}

		return gcs;
	}

	/**
	 * Returns the pannable extent for the given spatial reference. If the
	 * extent is not known then returns null.
	 * 
	 * @return {@link Envelope} The extent
	 */
	public Envelope getPannableExtent() {
		if (wkid != -1) {
			double[] res = nativeGetPannableExtent(wkid);
			// Anything other than four values (xmin, ymin, xmax, ymax) yields null.
			if (res != null && res.length == 4) {
				return new Envelope(res[0], res[1], res[2], res[3]);
			}
		}
		return null;
	}

	/**
	 * Returns true if this spatial reference is WGS84
	 */
	public boolean isWGS84() {
		return this.wkid == SpatialReference.WKID_WGS84;
	}

	/**
	 * Returns true if this spatial reference is Web Mercator
	 */
	public boolean isAnyWebMercator() {
		return this.wkid == SpatialReference.WKID_WGS84_WEB_MERCATOR
				|| this.wkid == SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE
				|| this.wkid == SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE_10;
	}

	/**
	 * Serialize spatial reference info.
	 * 
	 * Ensure that this class is written as expected
	 */
	Object writeReplace() throws ObjectStreamException {
		// Serialization writes a serializer object in place of this instance.
		SpatialReferenceSerializer sps = new SpatialReferenceSerializer();
		sps.setSpatialReferenceByValue(this);
		return sps;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (!(obj instanceof SpatialReference))
			return false;
		SpatialReference other = (SpatialReference) obj;
		int wkid2 = other.getID();
		// Equal nonzero IDs match, including two local references (-1 == -1) regardless of unit.
		if (this.getID() == wkid2 && wkid2 != 0) {
			return true;
		}

		if (this.getID() > 0 || wkid2 > 0) {
			// Any two Web Mercator IDs, such as 102100 and 3857, count as equal.
			if (this.isAnyWebMercator() && other.isAnyWebMercator()) {
				return true;
			}

			// Two different positive IDs are unequal without comparing text.
			if (this.getID() > 0 && wkid2 > 0) {
				// Different codes means really different.
				return false;
			}
		}

		String otherWkt = other.getText();
		if (otherWkt == null || getText() == null) {
			return false;
		}

		// Remaining cases compare well-known text ignoring case.
		return getText().toLowerCase().equals(otherWkt.toLowerCase());
	}

	@Override
	public int hashCode() {
		if (isAnyWebMercator())
			return WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE;
		String text = getText();
		return text == null ? wkid : text.toLowerCase().hashCode();
	}

	@Override
	public String toString() {
		return "SpatialReference [mWKID=" + wkid + ", mWKT=" + wkt + ", mUnit="
				+ unit + ", mTolerance=" + tolerance + ", mGCS=" + gcs + "]";
	}

	/**
	 * Get the convergence angle at a specific point.
	 * 
	 * @return Returns the convergence angle at point (x,y) in this spatial
	 *         reference.
	 * 
	 */
	public double getConvergenceAngle(Point point) {
		return nativeGetConvergenceAngle(point.getX(), point.getY(), wkid);
	}

	static List<Point> toPoints(List<String> strings, SpatialReference sr,
			ConversionType ctype, int importFlags) {
		// Null inputs are rejected here instead of reaching the native conversion.
		if (strings == null || sr == null) {
			throw new RuntimeException(
					"Conversion of coordinates failed. Input coordinates and/or spatial reference is null.");
		}

		double[][] ptArr = nativeToPoints(strings.toArray(new String[0]),
				sr.getID(), sr.getText(), ctype.getCode(), importFlags);

		// A null native result is passed through as a null list.
		return pointsFromArray(ptArr);
	}

	static List<String> toStrings(List<Point> points, SpatialReference sr,
			ConversionType ctype, int precision, int startFlags, boolean stop,
			boolean skip) {
		if (points == null || sr == null) {
			throw new RuntimeException(
					"Conversion of points failed. Input points and/or spatial reference is null.");
		}

		double[][] pointFlagArr = toCoordinateArray(points);

		// The stop and skip arguments fill the native useBinaryFormat and supportZ slots in that
		// order.
		return Arrays.asList(nativeFromPoints(pointFlagArr, sr.getID(),
				sr.getText(), ctype.getCode(), precision, startFlags, stop,
				skip));
	}

	private static List<Point> pointsFromArray(double[][] arr) {
		if (arr == null) {
			return null;
		}

		List<Point> points = new LinkedList<Point>();

		for (int i = 0; i < arr.length; i++) {
			points.add(new Point(arr[i][0], arr[i][1]));
		}

		return points;
	}

	private static double[][] toCoordinateArray(List<Point> points) {
		double[][] arr = null;

		if (points == null) {
			return arr;
		}

		// Builds an n-by-2 array: row i holds x and y of point i.
		int[] lens = new int[] { points.size(), 2 };

		arr = (double[][]) Array.newInstance(double.class, lens);

		int count = 0;

		for (Point point : points) {
			// A null element aborts the whole conversion; rows already filled are discarded.
			if (point == null) {
				throw new RuntimeException(
						"Conversion of one or more points failed. One of the input points is null.");
			}

			arr[count][0] = point.getX();
			arr[count][1] = point.getY();
			count++;
		}

		return arr;
	}

	static native int nativeGetGCS(int wkid);

	static native int nativeGetUnit(int wkid);

	static native int nativeGetWKID(String wkt);

	static native String nativeGetWKT(int wkid);

	static native int nativeGetLatestID(int wkid);

	static native int nativeGetLatestIDFromWKT(String wkt);

	static native int nativeGetOldID(int wkid);

	static native int nativeGetOldIDFromWKT(String wkt);

	static native int nativeGetCoordinateSystemType(int wkid);

	static native int nativeGetCoordinateSystemTypeFromWKT(String wkt);

	static native double nativeGetTolerance(int wkid, int level);

	static native double[] nativeGetPannableExtent(int wkid);

	static native double nativeGetConvergenceAngle(double x, double y, int wkid);

	// Start points processing
	static native double[][] nativeToPoints(String[] strings, int wkid,
			String wkt, int conversionType, int conversionFlags);

	static native String[] nativeFromPoints(double[][] point, int wkid,
			String wkt, int conversionType, int conversionPrecision,
			int startFlags, boolean useBinaryFormat, boolean supportZ);

	// End points processing
}
