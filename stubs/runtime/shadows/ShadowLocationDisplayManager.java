package shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.esri.android.map.LocationDisplayManager;
import com.esri.android.map.LocationDisplayManager.AutoPanMode;
import com.esri.android.map.MapView;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

/**
 * Stand-in for the native location display of a map surface: the settings and symbols it shows
 * the location with, and the last location and heading it was given, kept per surface handle. It
 * pans the map to each fix as the auto-pan mode asks and tells whether a screen point is on the
 * shown location.
 */
@Implements(value = LocationDisplayManager.class, isInAndroidSdk = false)
public class ShadowLocationDisplayManager {

	@RealObject
	LocationDisplayManager manager;

	private MapView mapView() {
		Object engine = ReflectionHelpers.getField(manager, "engine");
		return engine == null ? null : ReflectionHelpers.getField(engine, "mapView");
	}

	/** A fix (longitude, latitude) in the map's spatial reference, or null. */
	private static Point onMap(MapView map, double x, double y) {
		SpatialReference sr = map == null ? null : map.getSpatialReference();
		if (sr == null)
			return null;
		return sr.getID() == 4326 ? new Point(x, y) : GeometryEngine.project(x, y, sr);
	}

	/** Centres the map's surface on a point; MapView.centerAt would turn auto-pan off. */
	private static void centre(MapView map, Point p) {
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(map, "mapSurface"), "centerAt",
				ClassParameter.from(Point.class, p), ClassParameter.from(boolean.class, false));
	}

	/**
	 * LOCATION recentres on a fix outside the wander extent (the middle of the screen, that factor
	 * of its width and height), COMPASS centres on each fix, NAVIGATION turns the map to the
	 * bearing while moving and shows the fix the navigation point height factor of the screen's
	 * height above its bottom.
	 */
	private void autoPan(long handle, double x, double y, double heading, double speed) {
		int mode = nativeGetAutoPanMode(handle);
		MapView map = mapView();
		Point fix = mode == AutoPanMode.OFF.getValue() ? null : onMap(map, x, y);
		Point screen = fix == null ? null : map.toScreenPoint(fix);
		if (screen == null)
			return;
		int width = map.getWidth(), height = map.getHeight();
		if (mode == AutoPanMode.LOCATION.getValue()) {
			float f = nativeGetWanderExtentFactor(handle);
			if (Math.abs(screen.getX() - width / 2.0) > f * width / 2
					|| Math.abs(screen.getY() - height / 2.0) > f * height / 2)
				centre(map, fix);
		} else if (mode == AutoPanMode.COMPASS.getValue()) {
			// COMPASS only centres here; the runtime also turns the map to the device heading,
			// which nativeUpdateHeading only stores.
			centre(map, fix);
		} else if (mode == AutoPanMode.NAVIGATION.getValue()) {
			if (speed > 0)
				map.setRotationAngle(heading, false);
			centre(map, fix);
			// the fix moves down to its height: the centre becomes what shows that far above it
			Point middle = map.toMapPoint(width / 2f, height * nativeGetNavigationPointHeightFactor(handle));
			if (middle != null)
				centre(map, middle);
		}
	}

	/** Whether a screen point is within tolerance pixels of the last fix on the map. */
	@Implementation
	protected boolean nativeIsSymbolFound(long handle, float screenX, float screenY, int tolerance) {
		double[] location = NativeObjects.get(handle, "location", null);
		MapView map = mapView();
		Point fix = location == null ? null : onMap(map, location[0], location[1]);
		Point screen = fix == null ? null : map.toScreenPoint(fix);
		return screen != null && Math.hypot(screen.getX() - screenX, screen.getY() - screenY) <= tolerance;
	}

	@Implementation
	protected void nativeLocationDisplayManagerInitialize(long handle, String acquiringSymbolJson,
			String defaultSymbolJson, String courseSymbolJson, int autoPanMode, float navigationPointHeightFactor,
			float wanderExtentFactor, int alpha, boolean showPings, boolean showsAccuracy, boolean showsLocation) {
		NativeObjects.put(handle, "acquiringSymbol", acquiringSymbolJson);
		NativeObjects.put(handle, "defaultSymbol", defaultSymbolJson);
		NativeObjects.put(handle, "courseSymbol", courseSymbolJson);
		NativeObjects.put(handle, "headingSymbol", courseSymbolJson);
		NativeObjects.put(handle, "autoPanMode", autoPanMode);
		NativeObjects.put(handle, "navigationPointHeightFactor", navigationPointHeightFactor);
		NativeObjects.put(handle, "wanderExtentFactor", wanderExtentFactor);
		NativeObjects.put(handle, "alpha", alpha);
		NativeObjects.put(handle, "showsPing", showPings);
		NativeObjects.put(handle, "showsAccuracy", showsAccuracy);
		NativeObjects.put(handle, "showsLocation", showsLocation);
		NativeObjects.put(handle, "running", true);
	}

	@Implementation
	protected void nativeUpdateLocation(long handle, double x, double y, double accuracy, double heading,
			double speed) {
		NativeObjects.put(handle, "location", new double[] { x, y, accuracy, heading, speed });
		NativeObjects.put(handle, "running", true);
		autoPan(handle, x, y, heading, speed);
	}

	@Implementation
	protected void nativeUpdateHeading(long handle, float heading) {
		NativeObjects.put(handle, "heading", heading);
	}

	@Implementation
	protected void nativeStop(long handle) {
		NativeObjects.put(handle, "running", false);
	}

	@Implementation
	protected void nativeSetShowsLocation(long handle, boolean show) {
		NativeObjects.put(handle, "showsLocation", show);
	}

	@Implementation
	protected boolean nativeGetShowsLocation(long handle) {
		return NativeObjects.get(handle, "showsLocation", true);
	}

	@Implementation
	protected int nativeGetAutoPanMode(long handle) {
		return NativeObjects.get(handle, "autoPanMode", 0);
	}

	@Implementation
	protected void nativeSetAutoPanMode(long handle, int mode) {
		NativeObjects.put(handle, "autoPanMode", mode);
	}

	@Implementation
	protected void nativeSetShowsAccuracy(long handle, boolean show) {
		NativeObjects.put(handle, "showsAccuracy", show);
	}

	@Implementation
	protected boolean nativeGetShowsAccuracy(long handle) {
		return NativeObjects.get(handle, "showsAccuracy", true);
	}

	@Implementation
	protected void nativeSetShowsPing(long handle, boolean show) {
		NativeObjects.put(handle, "showsPing", show);
	}

	@Implementation
	protected boolean nativeGetShowsPing(long handle) {
		return NativeObjects.get(handle, "showsPing", false);
	}

	@Implementation
	protected void nativeSetDefaultSymbol(long handle, String json) {
		NativeObjects.put(handle, "defaultSymbol", json);
	}

	@Implementation
	protected String nativeGetDefaultSymbol(long handle) {
		return NativeObjects.get(handle, "defaultSymbol", null);
	}

	@Implementation
	protected void nativeSetCourseSymbol(long handle, String json) {
		NativeObjects.put(handle, "courseSymbol", json);
	}

	@Implementation
	protected String nativeGetCourseSymbol(long handle) {
		return NativeObjects.get(handle, "courseSymbol", null);
	}

	@Implementation
	protected void nativeSetHeadingSymbol(long handle, String json) {
		NativeObjects.put(handle, "headingSymbol", json);
	}

	@Implementation
	protected String nativeGetHeadingSymbol(long handle) {
		return NativeObjects.get(handle, "headingSymbol", null);
	}

	@Implementation
	protected void nativeSetAccuracySymbol(long handle, String json) {
		NativeObjects.put(handle, "accuracySymbol", json);
	}

	@Implementation
	protected String nativeGetAccuracySymbol(long handle) {
		return NativeObjects.get(handle, "accuracySymbol", null);
	}

	@Implementation
	protected void nativeSetPingSymbol(long handle, String json) {
		NativeObjects.put(handle, "pingSymbol", json);
	}

	@Implementation
	protected String nativeGetPingSymbol(long handle) {
		return NativeObjects.get(handle, "pingSymbol", null);
	}

	@Implementation
	protected void nativeSetWanderExtentFactor(long handle, float factor) {
		NativeObjects.put(handle, "wanderExtentFactor", factor);
	}

	@Implementation
	protected float nativeGetWanderExtentFactor(long handle) {
		return NativeObjects.get(handle, "wanderExtentFactor", 0.5f);
	}

	@Implementation
	protected void nativeSetNavigationPointHeightFactor(long handle, float factor) {
		NativeObjects.put(handle, "navigationPointHeightFactor", factor);
	}

	@Implementation
	protected float nativeGetNavigationPointHeightFactor(long handle) {
		return NativeObjects.get(handle, "navigationPointHeightFactor", 0.125f);
	}

	@Implementation
	protected int nativeGetAlpha(long handle) {
		return NativeObjects.get(handle, "alpha", 255);
	}

	@Implementation
	protected void nativeSetAlpha(long handle, int alpha) {
		NativeObjects.put(handle, "alpha", alpha);
	}
}
