package com.esri.android.map;

import java.util.Locale;

/**
 * The basemap, and optionally the center and zoom level, a MapView opens with.
 */
public class MapOptions {

	/**
	 * The basemaps a MapView can be built with; each names the tiled services it is made of.
	 */
	public enum MapType {
		TOPO("http://basemaps.example/rest/services/World_Topo_Map/MapServer"),
		/**
		 * No URLs: getUrls returns an empty array.
		 */
		OSM();

		private final String[] urls;

		MapType(String... urls) {
			this.urls = urls;
		}

		public String[] getUrls() {
			// A copy, so callers can't change the enum's own array.
			return urls.clone();
		}

		/**
		 * Returns the type of a name, ignoring case; an unknown or null name gives TOPO, the default
		 * basemap.
		 */
		public static MapType fromName(String name) {
			if (name != null) {
				for (MapType type : values()) {
					// Locale.ENGLISH keeps upper-casing independent of the device locale.
					if (type.name().equals(name.trim().toUpperCase(Locale.ENGLISH)))
						return type;
				}
			}
			return TOPO;
		}
	}

	MapType mapType;
	/** True until a center is set, so a map without one keeps its own initial view. */
	boolean ignoreCenter = true;
	int zoomLevel;
	/**
	 * Stays 0 until setCenter; ignoreCenter tells that apart from a real center at 0,0.
	 */
	double centerLat;
	double centerLon;

	public MapOptions(MapType mapType) {
		this.mapType = mapType;
	}

	public void setCenter(double latitude, double longitude) {
		this.centerLat = latitude;
		this.centerLon = longitude;
		this.ignoreCenter = false;
	}

	public void setZoom(int zoomLevel) {
		this.zoomLevel = zoomLevel;
	}
}
