package com.esri.android.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.symbol.FillSymbol;
import com.esri.core.symbol.MarkerSymbol;
import com.esri.core.symbol.PictureMarkerSymbol;

/**
 * The LocationDisplayManager controls the behavior of the location provider and
 * related symbology on the MapView. <br>
 * To use the location features of the API, permissions have to be added to the
 * Android manifest: <br>
 * android.permission.ACCESS_COARSE_LOCATION
 * android.permission.ACCESS_FINE_LOCATION <br>
 */
public class LocationDisplayManager {
	LocationEngine engine;

	LocationDisplayManager(MapView mapView) {
		engine = new LocationEngine(mapView);
	}

	public enum AutoPanMode {
		OFF(0), 
		LOCATION(1), 
		NAVIGATION(2),
		COMPASS(3);
		/** Representative value of internal enum. */
		private final int value;

		/**
		 * @param value
		 *            the value passed to the native layer
		 */
		AutoPanMode(int value) {
			this.value = value;
		}

		/**
		 * @return AutoPanMode type of enumerate value.
		 */
		public int getValue() {
			return value;
		}

	}

	/**
	 * An application can implement this interface and attach it to the
	 * LocationDisplayManager to decide when to apply a new location to the
	 * display while the GPS is fixing position.
	 *
	 */
	public interface LocationFilterCallback {
		boolean canApplyNewLocation(Location currentLoction, Location newLocation);
	}

	/**
	 * Start the LocationDisplayManager, uses default settings if settings are
	 * not changed. Will show the location acquiring symbol until the first
	 * position is fixed. <br>
	 * To actually start receiving GPS positions, permissions have to be added to
	 * the Android manifest:
	 * android.permission.ACCESS_COARSE_LOCATION
	 * android.permission.ACCESS_FINE_LOCATION
	 */
	public void start() {
		engine.start2();
	}

	/**
	 * If the LocationDisplayManager is started, updates are paused.
	 */
	public void pause() {
		engine.pause2();
	}

	/**
	 * Resumes to receive location updates if the LocationDisplayManager has been
	 * paused.
	 */
	public void resume() {
		engine.resume2();
	}

	/**
	 * If the LocationDisplayManager is started, the updates are stopped.
	 */
	public void stop() {
		engine.stop2();
	}

	/**
	 * Position the map displays
	 *
	 * @return the last location received by the LocationDisplayManager.
	 */
	public Location getLocation() {
		return engine.getLocation2();
	}

	/**
	 * Spatial reference is matched to the spatial reference of the map.
	 * Returns the latest GPS position in the form of a Point. Use this to get
	 * the current position on the map.
	 *
	 * @return return the latest GPS position in the form of a Point.
	 *
	 */
	public Point getPoint() {
		return engine.getPoint2();

	}

	/**
	 * Determines whether the LocationDisplayManager is started. True is started,
	 * false is not started.
	 *
	 * @return return true is started, false is not started
	 */
	public boolean isStarted() {
		return engine.isStarted2();
	}

	/**
	 * AutoPanMode is set in this manager, determines how the map will pan during
	 * GPS events. 
	 * OFF is no panning. 
	 * LOCATION will pan when the position symbol reaches wanderExtentFactor.
	 * COMPASS will rotate the map based on the current heading of the device.
	 * NAVIGATION will pan the map when the GPS position symbol reaches navigationPointHeightFactor.
	 *
	 * @return AutoPanMode
	 */
	public AutoPanMode getAutoPanMode() {
		return engine.getAutoPanMode2();

	}

	/**
	 * This listener will be updated when the change of location status.
	 * 
	 * @see LocationListener
	 * @return LocationListener
	 */
	public LocationListener getLocationListener() {
		return engine.getLocationListener2();
	}

	/**
	 * You can set this LocationListener if you want to know when the status of
	 * location changes.
	 * 
	 * @param locationListener the listener to notify
	 */
	public void setLocationListener(LocationListener locationListener) {
		engine.setLocationListener2(locationListener);
	}

	/**
	 * Enables or disables the auto pan mode, OFF means the center stays where it
	 * is.
	 *
	 * @param autoPanMode optional AutoPanMode
	 */
	public void setAutoPanMode(AutoPanMode autoPanMode) {
		engine.setAutoPanMode2(autoPanMode);
	}

	/**
	 * @param x Screen coordinates x (in px)
	 * @param y Screen coordinates y (in px)
	 * @param tolerance Number of pixels to buffer around x, y search point
	 * @return true if any of the LDM symbols is found in the search point,
	 *         otherwise false.
	 */
	public boolean isSymbolFound(float x, float y, int tolerance) {
		return engine.isSymbolFound2(x, y, tolerance);
	}

	/**
	 * Set the symbol that is shown while the location service starts, keeping
	 * users informed that if it's trying to get a location but has not been
	 * acquired.
	 *
	 * @param locationAcquiringSymbol
	 *            the symbol that is shown while the location service starts.
	 * @throws Exception
	 */
	public void setLocationAcquiringSymbol(MarkerSymbol locationAcquiringSymbol) throws Exception {
		engine.setAcquiringSymbol(locationAcquiringSymbol);
	}

	/**
	 * @return Returns the symbol that is shown while the location service
	 *         starts, keeping users informed that if it's trying to get a
	 *         location but has not been acquired.
	 * @throws Exception
	 */
	public MarkerSymbol getLocationAcquiringSymbol() throws Exception {
		return engine.getAcquiringSymbol();
	}

	/**
	 * Sets the default position symbol.
	 *
	 * @param defaultSymbol
	 *            default position symbol
	 * @throws Exception
	 */
	public void setDefaultSymbol(MarkerSymbol defaultSymbol) throws Exception {
		engine.setDefaultSymbol2(defaultSymbol);
	}

	/**
	 * Gets the default position symbol.
	 *
	 * @return the default position symbol
	 * @throws Exception
	 */
	public MarkerSymbol getDefaultSymbol() throws Exception {
		return engine.getDefaultSymbol2();
	}

	/**
	 * Sets the course symbol.
	 *
	 * @param courseSymbol the course symbol
	 * @throws Exception
	 */
	public void setCourseSymbol(MarkerSymbol courseSymbol) throws Exception {
		engine.setCourseSymbol2(courseSymbol);
	}

	/**
	 * Gets the course symbol.
	 * @return the course symbol
	 * @throws Exception
	 */
	public MarkerSymbol getCourseSymbol() throws Exception {
		return engine.getCourseSymbol2();
	}

	/**
	 * Sets the heading symbol.
	 *
	 * @param headingSymbol the heading symbol
	 * @throws Exception
	 */
	public void setHeadingSymbol(MarkerSymbol headingSymbol) throws Exception {
		engine.setHeadingSymbol2(headingSymbol);
	}

	/**
	 * Gets the heading symbol.
	 *
	 * @return the heading symbol
	 * @throws Exception
	 */
	public MarkerSymbol getHeadingSymbol() throws Exception {
		return engine.getHeadingSymbol2();
	}

	/**
	 * The fill symbol used to display the accuracy circle.
	 * @param accuracySymbol the accuracy symbol
	 * @throws Exception
	 */
	public void setAccuracySymbol(FillSymbol accuracySymbol) throws Exception {
		engine.setAccuracySymbol2(accuracySymbol);
	}

	/**
	 * @return the accuracy symbol
	 * @throws Exception
	 */
	public FillSymbol getAccuracySymbol() throws Exception {
		return engine.getAccuracySymbol2();
	}

	/**
	 * @param pingSymbol The graphic used for the location ping
	 * @throws Exception
	 */
	public void setPingSymbol(MarkerSymbol pingSymbol) throws Exception {
		engine.setPingSymbol2(pingSymbol);
	}

	/**
	 * @return the ping symbol
	 * @throws Exception
	 */
	public MarkerSymbol getPingSymbol() throws Exception {
		return engine.getPingSymbol2();
	}

	/**
	 * A value of true allows GPS and Network, False restricts to only GPS.
	 * @return true: allows GPS and Network, False restricts to only GPS.
	 */
	public boolean isAllowNetworkLocation() {
		return engine.isAllowNetworkLocation2();
	}

	/**
	 * @param allowNetworkLocation
	 *            True allows GPS and Network, False restricts to only GPS.
	 */
	public void setAllowNetworkLocation(boolean allowNetworkLocation) {
		engine.setAllowNetworkLocation2(allowNetworkLocation);
	}

	/**
	 * A value of true shows the accuracy circle, false hides the accuracy circle.
	 * @return true shows the accuracy circle
	 */
	public boolean isAccuracyCircleOn() {
		return engine.isAccuracyCircleOn2();
	}

	/**
	 * Show or hide the accuracy circle. Show the accuracy circle by default.
	 * 
	 * @param accuracyCircleOn
	 *            A value of true shows the accuracy circle, false hides the
	 *            accuracy circle.
	 */
	public void setAccuracyCircleOn(boolean accuracyCircleOn) {
		engine.setAccuracyCircleOn2(accuracyCircleOn);
	}

	/**
	 * A value of <code>true</code> causes periodic location pings to be shown at
	 * the location center. Default is <code>true</code>
	 * @param showPings whether to show pings
	 */
	public void setShowPings(boolean showPings) {
		engine.setShowPings2(showPings);

	}

	/**
	 * 
	 * @return Returns <code>true</code> if periodic location pings shown at
	 * the location center. Default is <code>true</code>
	 */
	public boolean isShowPings() {
		return engine.isShowPings2();
	}

	/**
	 * Show or hide the location symbol.
	 * @param showLocation true to show the location symbol
	 */
	public void setShowLocation(boolean showLocation) {
		engine.setShowLocation2(showLocation);
	}

	/**
	 * Whether the location symbol will be showing.
	 * @return States whether the location symbol will be displayed.
	 */
	public boolean isShowLocation() {
		return engine.isShowLocation2();
	}

	/**
	 * @param useCourseSymbolOnMovement if course symbol should be used when in motion for update.
	 */
	public void setUseCourseSymbolOnMovement(boolean useCourseSymbolOnMovement) {
		engine.setUseCourseSymbolOnMovement2(useCourseSymbolOnMovement);
	}

	/**
	 * Returns whether course symbol should be used when in motion for update.
	 * @return true if course symbol should be used when in motion for update.
	 *         Course symbol should be used when in motion for update. (default
	 *         is true)
	 */
	public boolean isUseCourseSymbolOnMovement() {
		return engine.isUseCourseSymbolOnMovement2();
	}

	/**
	 * Sets an opacity value for the location symbology, allowing the map below
	 * to be visible. The range for opacity is defined as 0-1.
	 * @param opacity the range for opacity is defined as 0-1.
	 */
	public void setOpacity(float opacity) {
		engine.setOpacity2(opacity);
	}

	/**
	 * return the opacity value
	 * @return the opacity value
	 */
	public float getOpacity() {
		return engine.getOpacity2();
	}

	/**
	 * When autoPanMode is LOCATION and the location symbol reaches this factor
	 * it will re-pan the map.
	 * @param wanderExtentFactor the factor
	 */
	public void setWanderExtentFactor(float wanderExtentFactor) {
		engine.setWanderExtentFactor2(wanderExtentFactor);
	}

	/**
	 * @return the factor
	 */
	public float getWanderExtentFactor() {
		return engine.getWanderExtentFactor2();
	}

	/**
	 * When autoPanMode is NAVIGATION, and the course symbol reaches this factor
	 * it will re-pan the map.
	 * @param navigationPointHeightFactor the factor
	 */
	public void setNavigationPointHeightFactor(float navigationPointHeightFactor) {
		engine.setNavigationPointHeightFactor2(navigationPointHeightFactor);
	}

	/**
	 * @return the factor
	 */
	public float getNavigationPointHeightFactor() {
		return engine.getNavigationPointHeightFactor2();
	}

	/**
	 * Set a callback to filter new locations during fixing period. Normally
	 * when an application
	 * initially starts the GPS/WiFi engine a location will quickly display
	 * followed by continual location updates
	 * becoming more and more accurate and the display to pan around. When an
	 * application will
	 * only consider using a location within a certain range, by setting a
	 * LocationFilterCallback
	 * the default application behavior can be changed to only apply a new
	 * location to the map if the current accuracy range is more accurate.
	 * @param locationFilterCallback the callback deciding whether a new location is applied
	 */
	public void setLocationFilterCallback(LocationFilterCallback locationFilterCallback) {
		engine.setLocationFilterCallback2(locationFilterCallback);
	}

	/**
	 * @return the location filter callback
	 */
	public LocationFilterCallback getLocationFilterCallback() {
		return engine.getLocationFilterCallback2();
	}

	/**
	 * Stops the location display if it is started; failures are logged.
	 */
	void shutdown() {
		if (engine != null) {
			try {
				engine.stopSafely();
			} catch (Exception e) {
				Log.e("ArcGIS", "Can not shutdown GPS", e);
			}
		}
	}

	native void nativeUpdateHeading(long handle, float heading);

	native void nativeUpdateLocation(long handle, double x, double y,
			double accuracy, double degreeHeading, double moveSpeed);

	native void nativeLocationDisplayManagerInitialize(long handle, String acquiringSymbolJson,
			String defaultSymbolJson, String courseSymbolJson, int autopanMode,
			float navigationPointHeightFactor, float wanderExtentFactor,
			int symAlpha, boolean showPings, boolean showsAccuracy, boolean showsLocation);

	native boolean nativeIsSymbolFound(long handle, float screenX, float screenY, int tolerance);

	native void nativeSetShowsLocation(long handle, boolean show);

	native boolean nativeGetShowsLocation(long handle);

	native int nativeGetAutoPanMode(long handle);

	native void nativeSetAutoPanMode(long handle, int mode);

	native void nativeSetShowsAccuracy(long handle, boolean show);

	native boolean nativeGetShowsAccuracy(long handle);

	native void nativeSetShowsPing(long handle, boolean show);

	native boolean nativeGetShowsPing(long handle);

	native void nativeSetDefaultSymbol(long handle, String symbolJson);

	native String nativeGetDefaultSymbol(long handle);

	native void nativeSetCourseSymbol(long handle, String symbolJson);

	native String nativeGetCourseSymbol(long handle);

	native void nativeSetHeadingSymbol(long handle, String symbolJson);

	native String nativeGetHeadingSymbol(long handle);

	native void nativeSetAccuracySymbol(long handle, String symbolJson);

	native String nativeGetAccuracySymbol(long handle);

	native void nativeSetPingSymbol(long handle, String symbolJson);

	native String nativeGetPingSymbol(long handle);

	native void nativeSetWanderExtentFactor(long handle, float factor);

	native float nativeGetWanderExtentFactor(long handle);

	native void nativeSetNavigationPointHeightFactor(long handle, float factor);

	native float nativeGetNavigationPointHeightFactor(long handle);

	native int nativeGetAlpha(long handle);

	native void nativeSetAlpha(long handle, int alpha);

	native void nativeStop(long handle);

	/**
	 * This holds the settings in fields until the native side is initialized. After that, every
	 * setter writes through to native and every getter reads from native.
	 */
	private class LocationEngine implements SensorEventListener {

		private final static String LOCATION_ICON = "sdk_gps_location.png"; 
		private final static String LOCATION_GREY_ICON = "sdk_gps_locationgrey.png";
		private final static String NAVIGATION_ICON = "sdk_gps_navigation.png";
		private final static String COMPASS_ICON = "sdk_gps_compass.png";
		private final static String MDPI_DIR = "mdpi";
		private final static String HDPI_DIR = "hdpi";
		private final static String XHDPI_DIR = "xhdpi";
		private final static String XXHDPI_DIR = "xxhdpi";

		private final static int GPS_PROVIDER = 0;
		private final static int NETWORK_PROVIDER = 1;

		private final static double ACCURACY_THRESHOLD = 10;
		private final static double ACCURACY_MULTIPLIER = 3;
		private static final long STALE_LOCATION_MS = 30000;

		private MapView mapView;

		/** Minimum time in ms between location updates **/
		private int minTime = 100;
		/** Define the minimum distance between location update **/
		private int minDistance = 0;

		private LocationManager locationManager = null;
		private SensorManager sensorManager = null;

		private boolean compassRunning = false;
		private boolean started = false;
		private boolean symbolsInitialized = false;

		private boolean showPings = true;
		private boolean showAccuracyCircle = true;
		private boolean useNetworkLocation = true;
		private boolean showLocation = true;
		private boolean useCourseSymbolOnMovement = true;
		private AutoPanMode autoPanMode = AutoPanMode.OFF;

		/* Only used if native resources have not been initialized yet. */
		private float opacity = 1.0f;
		private float wanderExtentFactor = 0.5f;
		private float navigationPointHeightFactor = 0.125f;

		private Location fixedLocation;
		private Location lastLocation;

		private LocationListener locationListener = null;
		private LocationFixListener locationFixListener = null;

		private LocationFilterCallback filterCallback = null;

		private String accuracySymbolJson;
		private String pingSymbolJson;

		private float[] accelerometerValues = new float[3];
		private float[] magnetometerValues = new float[3];

		private Sensor accelerometer;
		private Sensor magnetometer;

		private float heading;
		private float lastHeading;

		private float[] rotationMatrix = new float[9];
		private float[] inclinationMatrix = new float[9];
		private float[] orientationValues = new float[3];

		final float radiansToDegrees = 180.0f / (float) Math.PI;

		private String acquiringSymbolJson;
		private String defaultSymbolJson;
		private String courseSymbolJson;
		private String headingSymbolJson;

		public LocationEngine(MapView mapView) {

			this.mapView = mapView;
			// These null checks always pass in a constructor. The sensors are looked up once, and
			// either may be null if the device lacks it.
			if (locationManager == null) {
				Object locationService = mapView.getContext().getSystemService(
						Context.LOCATION_SERVICE);
				locationManager = (LocationManager) locationService;
			}

			if (sensorManager == null) {
				Object sensorService = mapView.getContext().getSystemService(
						Context.SENSOR_SERVICE);
				sensorManager = (SensorManager) sensorService;
				accelerometer = sensorManager
						.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				magnetometer = sensorManager
						.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			}

			WindowManager wm = (WindowManager) mapView.getContext()
					.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);
			//Get the Android display density in dpi's
			final int densityDpi = dm.densityDpi;

			StringBuilder pathToResources = new StringBuilder("/com/esri/android/map/res/");

			// The cut-offs follow Android density buckets: 160 for mdpi, 240 for hdpi, and 320 for
			// xhdpi. Anything above uses the xxhdpi images.
			if(densityDpi <= 160) { //MDPI
				pathToResources.append(MDPI_DIR);
			} else if(densityDpi <= 240) { //HDPI
				pathToResources.append(HDPI_DIR);
			} else if(densityDpi <= 320) { //XHDPI
				pathToResources.append(XHDPI_DIR);
			} else { // XXHDPI and above
				pathToResources.append(XXHDPI_DIR);
			}

			pathToResources.append("/");
			String pathToImage = pathToResources.toString();

			// If any image fails to load, the remaining symbols stay null. Initialization and the
			// first fix then pass null JSON to native.
			try {
				acquiringSymbolJson = new PictureMarkerSymbol(
						Drawable.createFromStream(LocationDisplayManager.this.getClass().getResourceAsStream(pathToImage + LOCATION_GREY_ICON), null)).toJson();
				defaultSymbolJson = new PictureMarkerSymbol(
						Drawable.createFromStream(LocationDisplayManager.this.getClass().getResourceAsStream(pathToImage + LOCATION_ICON), null)).toJson();
				courseSymbolJson = new PictureMarkerSymbol(
						Drawable.createFromStream(LocationDisplayManager.this.getClass().getResourceAsStream(pathToImage + NAVIGATION_ICON), null)).toJson();
				headingSymbolJson = new PictureMarkerSymbol(
						Drawable.createFromStream(LocationDisplayManager.this.getClass().getResourceAsStream(pathToImage + COMPASS_ICON), null)).toJson();
			} catch (Exception e) {
				Log.w("ArcGIS", "LocationDisplayManager failed to initialize the default symbology.");
			}
		}

		/**
		 * Starts GPS locator, the Map will show the Symbol, sending location
		 * feedback to the listener. Before start(), make sure you have applied
		 * for Android GPS permission or could not access to locator.
		 **/
		public void start2() {

			if (mapView == null || mapView.isRecycled() || isStarted2()) {
				return;
			}

			// start is refused when neither the GPS nor the network provider is enabled. There is
			// no later automatic retry, so start must be called again.
			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					&& !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				Log.w("ArcGIS", "LocationDisplayManager cannot be started unless location settings are enabled.");
				return;
			}

			// Starting is deferred until the map loads. The flag records the request so loading
			// can start it later. Because started stays false, isStarted reports false meanwhile.
			if (!mapView.isLoaded()) {
				mapView.autoStartLocation = true;
				return;
			}

			try {
				if (!symbolsInitialized) {
					try {
						initNative();
					} catch (Exception e) {
						Log.e("ArcGIS",
								"There was a problem initializing the GPS. One or more of the symbols could not be serialized to JSON");
						return;
					}
				}

				if (locationFixListener == null) {
					locationFixListener = new LocationFixListener();
				}

				// This is set before requesting updates, because requestLocation can call native
				// and the listener right away with a cached location.
				started = true;

				// The network is requested first, so a GPS last known location, which is processed
				// afterwards, overwrites lastLocation when both exist.
				if (useNetworkLocation) {
					requestLocation(NETWORK_PROVIDER);
				}

				requestLocation(GPS_PROVIDER);

				if (autoPanMode == AutoPanMode.COMPASS && !compassRunning) {registerSensors();};
			} catch (NullPointerException exception) {
				// Due to concurrency issues or component disposal,
				// something may now be null.
				if (mapView != null && !mapView.isRecycled()) {
					throw exception;
				}
			}
		}

		private void initNative() throws Exception {
			/*
			 * The first time the GPS is started up, we have no last known
			 * location. While we wait for a location fix, set the symbols to the
			 * "acquiring" icon.
			 */
			String acquiringSymJsonSafe = acquiringSymbolJson;
			// The acquiring symbol fills the default, course and heading slots until the first fix
			// arrives. The cached settings, such as opacity and factors, are handed over here.
			// From now on, the getters read from native instead of the fields.
			nativeLocationDisplayManagerInitialize(mapView.mapSurface.nativeHandle,
					acquiringSymJsonSafe, acquiringSymJsonSafe, acquiringSymJsonSafe,
					autoPanMode.getValue(), navigationPointHeightFactor,
					wanderExtentFactor, toAlpha(opacity),
					showPings, showAccuracyCircle, showLocation);

			// These symbols are passed only if they were set before initialization. Without that,
			// they would be lost, because the initializer does not take them.
			if (accuracySymbolJson != null) {
				nativeSetAccuracySymbol(mapView.mapSurface.nativeHandle, accuracySymbolJson);
			}
			if (pingSymbolJson != null) {
				nativeSetPingSymbol(mapView.mapSurface.nativeHandle, pingSymbolJson);
			}

			// This is set only after every native call has succeeded. If one throws, start2
			// returns early and the next start retries the full initialization.
			symbolsInitialized = true;
		}

		/**
		 * Resume each sensors that have been stopped before
		 */
		public void resume2() {

			// Resume does nothing unless start has completed, for example while a start is still
			// deferred waiting for the map to load.
			if (!isStarted2()) {
				return;
			}

			if (useNetworkLocation) {
				requestLocation(NETWORK_PROVIDER);
			}
			requestLocation(GPS_PROVIDER);

			// if auto-pan is set to compass, restart listener for compass mode
			if (sensorManager != null && autoPanMode == AutoPanMode.COMPASS && !compassRunning) {
				registerSensors();
			}
		}

		/**
		 * Pause each sensors that have started before
		 */
		public void pause2() {

			if (!isStarted2()) {
				return;
			}

			// stop listening for GPS location updates.
			if (locationManager != null) {
				// The listener stays registered with the flags, so resume only has to request
				// updates again, without a new start.
				locationManager.removeUpdates(locationFixListener);
			}

			// stop listening for compass sensor updates.
			if (sensorManager != null && compassRunning) {
				unregisterSensors();
			}
			
			// clear all location symbology from the mapView
			resetSymbols();
		}

		/**
		 * Use this method to stop the LPS. After stop time, you must call
		 * start() again before resume().
		 **/
		public void stop2() {

			// Calling this while not started does nothing. After stop, resume also does nothing
			// until start is called again.
			if (!isStarted2()) {
				return;
			}

			// stop listening for GPS location updates
			if (locationManager != null) {
				locationManager.removeUpdates(locationFixListener);
			}
			// stop listening for compass sensor updates
			if (sensorManager != null && compassRunning) {
				unregisterSensors();
			}

			// Native is stopped, but symbolsInitialized stays true. A later start skips initNative
			// and keeps the current native settings.
			nativeStop(mapView.mapSurface.nativeHandle);
			started = false;
		}

		void requestLocation(int provider) {

			String providerStr = (provider == NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER
					: LocationManager.GPS_PROVIDER;

			// get last known location before requesting location updates.
			Location lastKnownLocation = locationManager
					.getLastKnownLocation(providerStr);
			if (lastKnownLocation != null) {
				lastLocation = lastKnownLocation;
			}

			// The previous lastLocation is reused when the provider has no cached fix, so that a
			// reset or resume still shows something.
			if (lastLocation != null) {
				// Set speed and bearing to zero
				lastLocation.setSpeed(0);
				lastLocation.setBearing(0);

				updateNativeLocation(lastLocation);

				if (locationListener != null) {
					locationListener.onLocationChanged(lastLocation);
				}
			}

			//Only request location updates from the device if the chosen provider is available on the device
			if (locationManager.getAllProviders().contains(providerStr)) {
				locationManager.requestLocationUpdates(providerStr, minTime,
						minDistance, locationFixListener);
			}
		}

		/**
		 * Position the map displays
		 *
		 * @return the last location received by the LocationDisplayManager.
		 */
		public Location getLocation2() {
			// Copies are returned so that callers cannot change the engine's stored fixes. An
			// accepted fix takes priority over a cached last known one.
			final Location location = fixedLocation != null ? new Location(fixedLocation)
					: lastLocation != null ? new Location(lastLocation) : null;
					return location;
		}

		public Point getPoint2()  {
			Location loc = getLocation2();
			Point pt = loc == null ? null : new Point(loc.getLongitude(),loc.getLatitude());
			// Project 'pt' to MapView spatial reference unless it is already WGS84 (4326)
			if (pt != null && mapView.getSpatialReference()!=null && 4326 != mapView.getSpatialReference().getID()) {
				pt = GeometryEngine.project(pt.getX(), pt.getY(), mapView.getSpatialReference());
			}
			return pt;
		}

		boolean isSymbolFound2(float screenX, float screenY, int range) {
			// This returns false until the native side is initialized, so hit testing never
			// reaches native with no location display.
			return symbolsInitialized && nativeIsSymbolFound(mapView.mapSurface.nativeHandle, screenX, screenY, range);
		}

		public void setAcquiringSymbol(MarkerSymbol acquiringSymbol) throws Exception {
			// A null symbol is ignored, leaving the previous one in place. The other symbol
			// setters behave the same way.
			if (acquiringSymbol != null) {
				acquiringSymbolJson = acquiringSymbol.toJson();
			}
		}

		public MarkerSymbol getAcquiringSymbol() throws Exception {
			return MarkerSymbol.fromJson(acquiringSymbolJson);
		}

		public void setDefaultSymbol2(MarkerSymbol defaultSymbol) throws Exception {

			if (defaultSymbol != null) {
				String json = defaultSymbol.toJson();
				// Before initialization, only the JSON is cached, and initNative or the first fix
				// pushes it to native later.
				if (symbolsInitialized) {
					nativeSetDefaultSymbol(mapView.mapSurface.nativeHandle, json);
				}
				defaultSymbolJson = json;
			}
		}

		public MarkerSymbol getDefaultSymbol2() throws Exception {

			String json = symbolsInitialized ? nativeGetDefaultSymbol(mapView.mapSurface.nativeHandle)
					: defaultSymbolJson;
			return MarkerSymbol.fromJson(json);
		}

		public void setCourseSymbol2(MarkerSymbol courseSymbol) throws Exception {

			if (courseSymbol == null) {
				return;
			}

			String json = courseSymbol.toJson();
			if (symbolsInitialized) {
				nativeSetCourseSymbol(mapView.mapSurface.nativeHandle, json);
			}
			courseSymbolJson = json;
		}

		public MarkerSymbol getCourseSymbol2() throws Exception {

			String json = symbolsInitialized ? nativeGetCourseSymbol(mapView.mapSurface.nativeHandle)
					: courseSymbolJson;
			return MarkerSymbol.fromJson(json);
		}

		public void setHeadingSymbol2(MarkerSymbol headingSymbol) throws Exception {
			if (headingSymbol == null) {
				return;
			}

			String json = headingSymbol.toJson();
			if (symbolsInitialized) {
				nativeSetHeadingSymbol(mapView.mapSurface.nativeHandle, json);
			}
			headingSymbolJson = json;
		}

		public MarkerSymbol getHeadingSymbol2() throws Exception {

			String json = symbolsInitialized ? nativeGetHeadingSymbol(mapView.mapSurface.nativeHandle)
					: headingSymbolJson;
			return MarkerSymbol.fromJson(json);
		}

		public void setAccuracySymbol2(FillSymbol accuracySymbol) throws Exception {
			if (accuracySymbol == null) {
				return;
			}

			String json = accuracySymbol.toJson();
			if (symbolsInitialized) {
				nativeSetAccuracySymbol(mapView.mapSurface.nativeHandle, json);
			}
			accuracySymbolJson = json;
		}

		public FillSymbol getAccuracySymbol2() throws Exception {

			String json = symbolsInitialized ? nativeGetAccuracySymbol(mapView.mapSurface.nativeHandle)
					: accuracySymbolJson;
			return FillSymbol.fromJson(json);
		}

		public void setPingSymbol2(MarkerSymbol pingSymbol) throws Exception {

			if (pingSymbol == null) {
				return;
			}

			String json = pingSymbol.toJson();
			if (symbolsInitialized) {
				nativeSetPingSymbol(mapView.mapSurface.nativeHandle, json);
			}
			pingSymbolJson = json;
		}

		public MarkerSymbol getPingSymbol2() throws Exception {

			String json = symbolsInitialized ? nativeGetPingSymbol(mapView.mapSurface.nativeHandle)
					: pingSymbolJson;
			return MarkerSymbol.fromJson(json);
		}

		public boolean isStarted2() {
			return started;
		}

		public AutoPanMode getAutoPanMode2() {
			int mode;
			if (symbolsInitialized) {
				mode = nativeGetAutoPanMode(mapView.mapSurface.nativeHandle);
				// This assumes native returns an ordinal from 0 to 3. That works only because each
				// constant's value equals its declaration order, so keep them matching when
				// reordering or adding modes.
				return AutoPanMode.values()[mode];
			} else {
				return autoPanMode;
			}
		}

		public LocationListener getLocationListener2() {
			return locationListener;
		}

		/**
		 * Listener added here will be notified of provider status changes and
		 * location changes.
		 */
		public void setLocationListener2(LocationListener locationListener) {
			this.locationListener = locationListener;
		}

		public void setAutoPanMode2(AutoPanMode pan) {
			this.autoPanMode = pan;

			// Before initialization, only the field is stored. start2 registers compass sensors if
			// the mode is COMPASS. Leaving COMPASS does not unregister the sensors here; only
			// pause and stop do that.
			if (symbolsInitialized) {
				nativeSetAutoPanMode(mapView.mapSurface.nativeHandle,
						this.autoPanMode.getValue());

				if (pan == AutoPanMode.COMPASS && !compassRunning) {
					registerSensors();
				} 
			}
		}
		private void registerSensors() {
	        // Both sensors are needed, because a heading requires both the gravity and the
	        // magnetic field readings.
	        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
	        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
	        compassRunning = true;
		}
		private void unregisterSensors() {
			sensorManager.unregisterListener(this);
			compassRunning = false;
		}
		public boolean isAllowNetworkLocation2() {
			return useNetworkLocation;
		}

		public void setAllowNetworkLocation2(boolean allowNetworkLocation) {

			this.useNetworkLocation = allowNetworkLocation;
		}

		public void setShowPings2(boolean isShowPings) {

			showPings = isShowPings;
			if (symbolsInitialized) {
				nativeSetShowsPing(mapView.mapSurface.nativeHandle, showPings);
			}
		}

		public boolean isShowPings2() {

			return symbolsInitialized ? nativeGetShowsPing(mapView.mapSurface.nativeHandle)
					: showPings;
		}

		public void setAccuracyCircleOn2(boolean showAccuracyCircle) {

			this.showAccuracyCircle = showAccuracyCircle;

			if (symbolsInitialized) {
				nativeSetShowsAccuracy(mapView.mapSurface.nativeHandle, this.showAccuracyCircle);
			}
		}

		public boolean isAccuracyCircleOn2() {

			return symbolsInitialized ? nativeGetShowsAccuracy(mapView.mapSurface.nativeHandle)
					: showAccuracyCircle;
		}

		public void setShowLocation2(boolean showLocation) {

			this.showLocation = showLocation;
			if (symbolsInitialized) {
				nativeSetShowsLocation(mapView.mapSurface.nativeHandle, this.showLocation);
			}
		}

		public boolean isShowLocation2() {

			return symbolsInitialized ? nativeGetShowsLocation(mapView.mapSurface.nativeHandle)
					: showLocation;
		}

		public void setUseCourseSymbolOnMovement2(boolean useCourseOnMove) {

			this.useCourseSymbolOnMovement = useCourseOnMove;
		}

		public boolean isUseCourseSymbolOnMovement2() {

			return useCourseSymbolOnMovement;
		}

		public void setOpacity2(float opacity2) {

			// Values outside 0 to 1 are clamped, not rejected. Example: 1.4 is stored as 1.0.
			this.opacity = clamp(opacity2, 0.0f, 1.0f);
			if (symbolsInitialized) {
				nativeSetAlpha(mapView.mapSurface.nativeHandle, toAlpha(opacity));
			}
		}

		public float getOpacity2() {

			// Converting to an int alpha and back loses precision. Example: opacity 0.5 is stored
			// as alpha 127 and read back as about 0.498.
			return symbolsInitialized ? alphaToOpacity(nativeGetAlpha(mapView.mapSurface.nativeHandle)) : opacity;
		}

		public void setWanderExtentFactor2(float wanderExtentFactor) {

			this.wanderExtentFactor = clamp(wanderExtentFactor, 0.0f, 1.0f);
			if (symbolsInitialized) {
				nativeSetWanderExtentFactor(mapView.mapSurface.nativeHandle,
						this.wanderExtentFactor);
			}
		}

		public float getWanderExtentFactor2() {

			return symbolsInitialized ? nativeGetWanderExtentFactor(mapView.mapSurface.nativeHandle)
					: wanderExtentFactor;
		}

		public void setNavigationPointHeightFactor2(float navigationPointHeightFactor) {

			this.navigationPointHeightFactor = clamp(navigationPointHeightFactor,
					0.0f, 1.0f);
			if (symbolsInitialized) {
				nativeSetNavigationPointHeightFactor(mapView.mapSurface.nativeHandle,
						this.navigationPointHeightFactor);
			}
		}

		public float getNavigationPointHeightFactor2() {

			return symbolsInitialized ? nativeGetNavigationPointHeightFactor(mapView.mapSurface.nativeHandle)
					: navigationPointHeightFactor;
		}

		public void setLocationFilterCallback2(
				LocationFilterCallback filterCallback) {
			this.filterCallback = filterCallback;
		}

		public LocationFilterCallback getLocationFilterCallback2() {
			return filterCallback;
		}

		/**
		 * The update filter lives here. The first fix swaps in the real symbols, and later fixes
		 * are kept or skipped depending on accuracy, age, or filterCallback.
		 */
		private class LocationFixListener implements LocationListener {
			public LocationFixListener() {
			}

			@Override
			public void onLocationChanged(Location location) {
				try {

					// If we previously received a fix we only update the
					// display if certain conditions are satisfied.
					boolean applyNewLocation = true;
					// The first fix after start or reset is always applied, unfiltered.
					if (fixedLocation != null) {
						if (filterCallback != null) {
							applyNewLocation = filterCallback
									.canApplyNewLocation(fixedLocation,
											location);
						} else {
							double currentAccuracy = fixedLocation
									.getAccuracy()
									* ACCURACY_MULTIPLIER;
							double newLocationAccuracy = location.getAccuracy();
							// A new fix is rejected only when it is both worse than 10 m and worse
							// than three times the current fix's accuracy. Example: a 4 m fix
							// gives a 12 m limit, so a 15 m reading is held back, but a 9 m
							// reading is applied because it is within 10 m.
							if (newLocationAccuracy > ACCURACY_THRESHOLD
									&& newLocationAccuracy > currentAccuracy) {
								// A much less accurate location is only applied
								// once the current fix is stale.
								long secondsSinceFix = location.getTime()
										- fixedLocation.getTime();
								// A rejected fix is still applied once it is at least 30000 ms
								// newer than the current fix. The local name says seconds, but
								// both times are in milliseconds, so 30000 means 30 seconds.
								if (secondsSinceFix >= STALE_LOCATION_MS) {
									applyNewLocation = true;
								} else {
									applyNewLocation = false;
								}
							}
						}
					} else {
						// This runs only on the first fix after start or reset. It replaces the
						// acquiring symbol, which initNative installed in all three slots, with
						// the configured default, course and heading symbols.
						try {
							nativeSetDefaultSymbol(mapView.mapSurface.nativeHandle,
									defaultSymbolJson);
							nativeSetCourseSymbol(mapView.mapSurface.nativeHandle,
									courseSymbolJson);
							nativeSetHeadingSymbol(mapView.mapSurface.nativeHandle,
									headingSymbolJson);
						} catch (Exception e) {
							Log.w("ArcGIS",
									"Could not update the GPS symbols after obtaining a location fix. There was a problem serializing the symbols to JSON");
						}
					}

					if (applyNewLocation) {
						// Only applied locations become fixedLocation, so every later filter call
						// compares against the last accepted fix, not the last one received.
						fixedLocation = location;

						updateNativeLocation(location);

						if (locationListener != null) {
							locationListener.onLocationChanged(location);
						}
					}
				} catch (NullPointerException e) {
					if(mapView == null || mapView.isRecycled()) {
						//map is gone, just return
						return;
					}

					throw e;
				}
			}

			@Override
			public void onProviderDisabled(String provider) {
				if (locationListener != null) {
					locationListener.onProviderDisabled(provider);
				}
	          	// if network location and gps are turned off; reset the LDM symbol
	  			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
	  					&& !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
	  				resetSymbols();
	  			}
			}

			@Override
			public void onProviderEnabled(String provider) {
				// Try to re-register for updates on the new provider if it
				// is recognized.
				int providerNum = LocationManager.GPS_PROVIDER.equalsIgnoreCase(provider) ? GPS_PROVIDER
						: NETWORK_PROVIDER;

						// The updates are requested even when network location has been
						// disallowed, if the network provider is the one being enabled.
						requestLocation(providerNum);
						if (locationListener != null) {
							locationListener.onProviderEnabled(provider);
						}
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				// Each AVAILABLE status requests the updates again, and the cached location is
				// also shown again.
				if (status == LocationProvider.AVAILABLE) {
					int providerNum = LocationManager.GPS_PROVIDER
							.equalsIgnoreCase(provider) ? GPS_PROVIDER
									: NETWORK_PROVIDER;
									requestLocation(providerNum);
				}

				if (locationListener != null) {
					locationListener.onStatusChanged(provider, status, extras);
				}
			}
		}

		private void updateNativeLocation(Location loc) {

			double lon = loc.getLongitude();
			double lat = loc.getLatitude();
			double acc = loc.getAccuracy();
			double bearing = loc.getBearing();
			// The speed, not the bearing, is passed as the native moveSpeed argument. The bearing
			// goes in as degreeHeading.
			double course = loc.getSpeed();

			// A speed of zero sent to native disables the course symbol. NAVIGATION always keeps
			// the real speed, whatever useCourseSymbolOnMovement is set to.
			if (!useCourseSymbolOnMovement && autoPanMode != AutoPanMode.NAVIGATION) {
				course = 0;
			}
			nativeUpdateLocation(mapView.mapSurface.nativeHandle, lon, lat, acc, bearing, course);
		}

		private void resetSymbols() {

			// The last fix is kept as lastLocation so that getLocation2 and the next
			// requestLocation can still report it. fixedLocation becomes null, so the next update
			// reinstalls the real symbols.
			lastLocation = fixedLocation;
			fixedLocation = null;

			String acquiringSymJsonSafe = acquiringSymbolJson;
			nativeSetDefaultSymbol(mapView.mapSurface.nativeHandle, acquiringSymJsonSafe);
			nativeSetCourseSymbol(mapView.mapSurface.nativeHandle, acquiringSymJsonSafe);
			nativeSetHeadingSymbol(mapView.mapSurface.nativeHandle, acquiringSymJsonSafe);
		}

		public void stopSafely() {
			// This is a no-op when the engine is not started. Failures are logged so that shutdown
			// never throws.
			if (isStarted2())
				try {
					stop2();
				} catch (Exception e) {
					Log.e("ArcGIS", "Can not shutdown GPS", e);
				}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			int t = event.sensor.getType();
			float[] tv = null;
			switch (t)
			{
			case Sensor.TYPE_ACCELEROMETER:
				tv = accelerometerValues;
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				tv = magnetometerValues;
				break;
			default:
				return;
			}
			// The readings are copied because the platform may reuse the event's values array
			// after this callback returns.
			for (int i = 0; i < 3; i++)
				tv[i] = event.values[i];
			// getRotationMatrix returns false, for example during free fall, or until both sensors
			// have reported. Before both readings arrive, one array is still all zeros, so no
			// heading is produced until then.
			if (SensorManager.getRotationMatrix(rotationMatrix,
					inclinationMatrix, accelerometerValues, magnetometerValues)) {
				SensorManager.getOrientation(rotationMatrix, orientationValues);
				heading = orientationValues[0] * radiansToDegrees;
				// getOrientation yields an azimuth from -180 to 180 degrees, which is shifted here
				// into 0 to 360. Example: -90 becomes 270.
				if (heading < 0)
					heading += 360;
				float headingDiff = Math.abs(heading - lastHeading);
				// The heading is pushed to native only when it moves more than 7.5 degrees.
				// Differences of 352.5 degrees or more are treated as small turns across north.
				// Example: 359 to 2 gives a difference of 357, which is skipped, while 10 to 20
				// gives 10, which is sent.
				if (headingDiff > 7.5 && headingDiff < 352.5) {
					lastHeading = heading;
					nativeUpdateHeading(mapView.mapSurface.nativeHandle, heading);
				}
			}

		}

		/**
		 * NaN fails both comparisons and is returned unchanged.
		 */
		private float clamp(float p, float min, float max) {
			return p < min ? min : p > max ? max : p;
		}

		private int toAlpha(float opacity2) {
			// This truncates toward zero. Example: 0.999 times 255 is 254.7, which becomes 254.
			// Only exactly 1.0 gives 255.
			return (int) (255 * opacity2);
		}

		private float alphaToOpacity(int alpha) {
			return alpha / 255.0f;
		}

	}

}
