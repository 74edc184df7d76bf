package com.esri.core.internal.map;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.TimeExtent;
import com.esri.core.map.TimeInfo;
import com.esri.core.map.ogc.kml.KmlNode;

import java.util.Calendar;

import org.codehaus.jackson.JsonParser;

/**
 * Bridge to the engine's KML layer for KmlLayer. The engine loads and draws the KML or KMZ data,
 * answers hit tests (whose results are read back by index) and reports back through the two
 * callbacks: the spatial reference once a remote data set is read, and node refreshes.
 */
public class KmlLayerInternal {

	/**
	 * Receives the spatial reference status of the data set.
	 */
	public interface SpatialReferenceCallback {
		void updateSpatialReferenceStatus(int status, Object data);
	}

	/**
	 * Receives the engine's node refresh events by name.
	 */
	public interface KmlNodeEventListener {
		void onNodeRefresh(String eventName, KmlNode node);
	}

	private final SpatialReferenceCallback spatialReferenceCallback;

	/**
	 * Unlike the status callback this can change at any time, including to null.
	 */
	private KmlNodeEventListener nodeEventListener;

	private final long handle;

	public KmlLayerInternal(SpatialReferenceCallback spatialReferenceCallback) {
		this.spatialReferenceCallback = spatialReferenceCallback;
		// One engine layer per instance; the handle never changes afterwards.
		this.handle = nativeCreate();
	}

	/** The engine's layer handle. */
	public long getHandle() {
		return handle;
	}

	public void setNodeEventListener(KmlNodeEventListener listener) {
		this.nodeEventListener = listener;
	}

	/**
	 * Loads the data set at the path or URL; false when it can't be read.
	 */
	public boolean load(String path, UserCredentials credentials) {
		// With null credentials all three go as null. Otherwise each goes as the credentials hold
		// it, nulls included.
		String user = credentials != null ? credentials.getUserName() : null;
		String password = credentials != null ? credentials.getPassword() : null;
		String token = credentials != null ? credentials.getToken() : null;
		// This object is passed so the engine can call onSpatialReferenceStatus and onNodeRefresh
		// on it.
		return nativeLoad(handle, this, path, user, password, token);
	}

	/** Turns the highlight of the last hit test's nodes on or off. */
	public void highlightHits(boolean highlight) {
		nativeHighlightHits(handle, highlight);
	}

	/**
	 * Hit test at a screen point; returns the number of nodes found (at most maxNodes).
	 */
	public int hitTest(double x, double y, int pixelTolerance, int maxNodes) {
		// Valid indexes for getHit run from 0 to the returned count minus one.
		return nativeHitTest(handle, x, y, pixelTolerance, maxNodes);
	}

	/** A node found by the last hit test. */
	public KmlNode getHit(int index) {
		return nativeGetHit(handle, index);
	}

	public void setSelected(KmlNode node, boolean selected) {
		nativeSetSelected(handle, node, selected);
	}

	public void clearHighlights() {
		nativeClearHighlights(handle);
	}

	/** The number of top level nodes. */
	public int getRootCount() {
		return nativeGetRootCount(handle);
	}

	/**
	 * The index runs from 0 to getRootCount() minus one.
	 */
	public KmlNode getRoot(int index) {
		return nativeGetRoot(handle, index);
	}

	/** True when the data set has time information. */
	public boolean isTimeAware() {
		return nativeIsTimeAware(handle);
	}

	/**
	 * The data set's time bounds; null when it has none.
	 */
	public TimeExtent getTimeExtent() {
		long[] range = nativeGetTimeExtent(handle);
		// A missing or too short array means no extent. Elements past the second are ignored.
		if (range == null || range.length < 2) {
			return null;
		}
		// A negative time in either slot becomes a null calendar, an open end. For example {-1,
		// 1000} gives no start and an end 1000 ms after the epoch.
		return new TimeExtent(calendar(range[0]), calendar(range[1]));
	}

	/**
	 * Shows only what falls in the interval; an open end is sent as -1.
	 */
	public void setTimeExtent(TimeExtent interval) {
		// The interval itself must not be null.
		Calendar start = interval.getStartDate();
		Calendar end = interval.getEndDate();
		// Mirrors calendar(): a null start with an end at 1000 ms is sent as (-1, 1000).
		nativeSetTimeExtent(handle, start != null ? start.getTimeInMillis() : -1, end != null ? end.getTimeInMillis() : -1);
	}

	public TimeInfo getTimeInfo() throws Exception {
		String json = nativeGetTimeInfo(handle);
		if (json == null) {
			// Null when the engine reports no time info.
			return null;
		}
		JsonParser parser = EsriJsonUtils.createParser(json);
		// Moves onto the first token so TimeInfo.fromJson starts on the opening of the object.
		parser.nextToken();
		TimeInfo info = TimeInfo.fromJson(parser);
		parser.close();
		return info;
	}

	private static Calendar calendar(long millis) {
		if (millis < 0) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return c;
	}

	/** Called by the engine. */
	void onSpatialReferenceStatus(int status, Object data) {
		// Without a callback the status is dropped.
		if (spatialReferenceCallback != null) {
			spatialReferenceCallback.updateSpatialReferenceStatus(status, data);
		}
	}

	/** Called by the engine. */
	void onNodeRefresh(String eventName, KmlNode node) {
		// Read once so a concurrent setNodeEventListener(null) can't clear it between the check
		// and the call.
		KmlNodeEventListener listener = nodeEventListener;
		if (listener != null) {
			listener.onNodeRefresh(eventName, node);
		}
	}

	private static native long nativeCreate();

	private static native boolean nativeLoad(long handle, KmlLayerInternal callbacks, String path, String user,
			String password, String token);

	private static native void nativeHighlightHits(long handle, boolean highlight);

	private static native int nativeHitTest(long handle, double x, double y, int pixelTolerance, int maxNodes);

	private static native KmlNode nativeGetHit(long handle, int index);

	private static native void nativeSetSelected(long handle, KmlNode node, boolean selected);

	private static native void nativeClearHighlights(long handle);

	private static native int nativeGetRootCount(long handle);

	private static native KmlNode nativeGetRoot(long handle, int index);

	private static native boolean nativeIsTimeAware(long handle);

	private static native long[] nativeGetTimeExtent(long handle);

	private static native void nativeSetTimeExtent(long handle, long start, long end);

	private static native String nativeGetTimeInfo(long handle);
}
