package shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.esri.android.map.LocationDisplayManager;

/**
 * Stand-in for the native location display of a map surface: the settings and symbols it shows
 * the location with, and the last location and heading it was given, kept per surface handle.
 */
@Implements(value = LocationDisplayManager.class, isInAndroidSdk = false)
public class ShadowLocationDisplayManager {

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
