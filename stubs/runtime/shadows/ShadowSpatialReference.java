package shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.esri.core.geometry.SpatialReference;

/**
 * Stand-in for the native coordinate system engine behind SpatialReference: it knows the systems
 * the app uses, geographic WGS 84 (4326) and China 2000 (4490), and web mercator on the sphere
 * (3857, 102100, 102113), with their well-known text, unit and type, and converts coordinates
 * between the geographic and the mercator ones. CGCS2000 and WGS 84 differ by centimetres, so
 * points pass between 4326 and 4490 unchanged.
 */
@Implements(value = SpatialReference.class, isInAndroidSdk = false)
public class ShadowSpatialReference {
	static final int UNKNOWN = 0, GEOGRAPHIC = 1, MERCATOR = 2;

	static final double RADIUS = 6378137.0;

	/** Half the width of the mercator world. */
	static final double HALF_WORLD = Math.PI * RADIUS;

	private static final double MAX_LATITUDE = 85.0511287798066;

	private static final String UNIT_DEGREE = "UNIT[\"Degree\",0.0174532925199433]";

	private static final String WGS84 = "GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\","
			+ "6378137.0,298.257223563]],PRIMEM[\"Greenwich\",0.0]," + UNIT_DEGREE + "]";

	private static final String CGCS2000 = "GEOGCS[\"GCS_China_Geodetic_Coordinate_System_2000\","
			+ "DATUM[\"D_China_2000\",SPHEROID[\"CGCS2000\",6378137.0,298.257222101]],"
			+ "PRIMEM[\"Greenwich\",0.0]," + UNIT_DEGREE + "]";

	private static final String WEB_MERCATOR = "PROJCS[\"WGS_1984_Web_Mercator_Auxiliary_Sphere\","
			+ WGS84 + ",PROJECTION[\"Mercator_Auxiliary_Sphere\"],PARAMETER[\"False_Easting\",0.0],"
			+ "PARAMETER[\"False_Northing\",0.0],PARAMETER[\"Central_Meridian\",0.0],"
			+ "PARAMETER[\"Standard_Parallel_1\",0.0],PARAMETER[\"Auxiliary_Sphere_Type\",0.0],"
			+ "UNIT[\"Meter\",1.0]]";

	/**
	 * The kind of system of a well-known ID, or of the text when the ID is not positive.
	 */
	static int kind(int wkid, String wkt) {
		switch (wkid) {
		case 4326:
		case 4490:
			return GEOGRAPHIC;
		case 3857:
		case 102100:
		case 102113:
			return MERCATOR;
		default:
			if (wkid > 0 || wkt == null)
				return UNKNOWN;
			if (wkt.contains("Mercator_Auxiliary_Sphere"))
				return MERCATOR;
			return wkt.startsWith("GEOGCS") ? GEOGRAPHIC : UNKNOWN;
		}
	}

	/**
	 * Converts x, y in place from one kind of system to the other; false when either is unknown.
	 */
	static boolean convert(double[] xy, int from, int to) {
		if (from == UNKNOWN || to == UNKNOWN)
			return false;
		if (from == GEOGRAPHIC && to == MERCATOR) {
			double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, xy[1]));
			xy[0] = Math.toRadians(xy[0]) * RADIUS;
			xy[1] = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) * RADIUS;
		} else if (from == MERCATOR && to == GEOGRAPHIC) {
			xy[0] = Math.toDegrees(xy[0] / RADIUS);
			xy[1] = Math.toDegrees(2 * Math.atan(Math.exp(xy[1] / RADIUS)) - Math.PI / 2);
		}
		return true;
	}

	@Implementation
	protected static String nativeGetWKT(int wkid) {
		switch (wkid) {
		case 4326:
			return WGS84;
		case 4490:
			return CGCS2000;
		default:
			// Any other ID gives null here, where the runtime gives text for every ID it supports.
			return kind(wkid, null) == MERCATOR ? WEB_MERCATOR : null;
		}
	}

	@Implementation
	protected static int nativeGetWKID(String wkt) {
		if (WGS84.equals(wkt))
			return 4326;
		if (CGCS2000.equals(wkt))
			return 4490;
		// Text that differs at all from these three gives 0; the runtime parses the text.
		return WEB_MERCATOR.equals(wkt) ? 102100 : 0;
	}

	/** The current ID of a system: 3857 for the older web mercator IDs. */
	@Implementation
	protected static int nativeGetLatestID(int wkid) {
		return kind(wkid, null) == MERCATOR ? 3857 : wkid;
	}

	/** The unit code: degree for geographic systems, meter for web mercator, 0 if unknown. */
	@Implementation
	protected static int nativeGetUnit(int wkid) {
		int kind = kind(wkid, null);
		return kind == GEOGRAPHIC ? 9102 : kind == MERCATOR ? 9001 : 0;
	}

	/** The SpatialReference.Type code: 1 geographic, 2 projected, 0 local or unknown. */
	@Implementation
	protected static int nativeGetCoordinateSystemType(int wkid) {
		return kind(wkid, null);
	}

	@Implementation
	protected static int nativeGetCoordinateSystemTypeFromWKT(String wkt) {
		if (wkt == null)
			return 0;
		return wkt.startsWith("GEOGCS") ? 1 : wkt.startsWith("PROJCS") ? 2 : 0;
	}
}
