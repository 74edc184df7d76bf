package com.esri.android.tutorials.mymap;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.esri.core.geometry.Point;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

/**
 * Static helpers shared by the panels and tasks: the loading dialog, marker icons, the offset
 * between the POI/route services' coordinates (高德, GCJ-02) and the map's (天地图, 4490), distances
 * and image URLs of the GIS server's features.
 */
public class HelpClass {

	/** Where the GIS server's features keep their photos; the attribute holds the file name. */
	public static final String PHOTO_URL = "http://images.example/photos/";

	// Krasovsky 1940 ellipsoid of the published GCJ-02 offset
	private static final double A = 6378245.0;
	/**
	 * A is the semi-major axis in metres and EE the first eccentricity squared; the offset formula
	 * below needs both.
	 */
	private static final double EE = 0.00669342162296594323;
	/**
	 * Mean Earth radius used by the haversine distance.
	 */
	private static final double EARTH_RADIUS_KM = 6371.0;

	/**
	 * The loading dialog of the map screen: shown while a query or route runs, hidden by the
	 * panels when their result arrives.
	 */
	public static ProgressDialog GetDialog(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage("正在加载...");
		// Only outside touches are turned off, so the back key can still cancel the dialog.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * Draws the icon into a bitmap of w x h pixels, so a marker symbol gets that size.
	 */
	public static Drawable zoomDrawable(Drawable drawable, int w, int h) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The icon is stretched to fill the whole w x h bitmap, whatever its own aspect ratio.
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return new BitmapDrawable(null, bitmap);
	}

	/** 天地图 (map) longitude to 高德 (GCJ-02) longitude. */
	public static double Tiandi2GaodeX(double x, double y) {
		// Outside the rough China box the point is returned unchanged.
		return outOfChina(x, y) ? x : x + offset(x, y)[0];
	}

	/** 天地图 (map) latitude to 高德 (GCJ-02) latitude. */
	public static double Tiandi2GaodeY(double x, double y) {
		return outOfChina(x, y) ? y : y + offset(x, y)[1];
	}

	/** 高德 (GCJ-02) longitude to 天地图 (map) longitude. */
	public static double Gaode2TianX(double x, double y) {
		return gaode2Tian(x, y)[0];
	}

	/** 高德 (GCJ-02) latitude to 天地图 (map) latitude. */
	public static double Gaode2TianY(double x, double y) {
		return gaode2Tian(x, y)[1];
	}

	/**
	 * The inverse of the offset has no closed form: start from the point minus its offset and
	 * correct by the remaining error, which shrinks below a centimetre in a few steps.
	 */
	private static double[] gaode2Tian(double x, double y) {
		double lon = x, lat = y;
		// Each pass subtracts the error left after mapping forward again. Latitude is corrected
		// with the longitude just updated. Outside China the forward map is the identity, so the
		// input comes back as it is.
		for (int i = 0; i < 4; i++) {
			lon -= Tiandi2GaodeX(lon, lat) - x;
			lat -= Tiandi2GaodeY(lon, lat) - y;
		}
		return new double[] { lon, lat };
	}

	private static boolean outOfChina(double lon, double lat) {
		return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}

	/** The published GCJ-02 offset {dLon, dLat} in degrees at a WGS84/CGCS2000 point. */
	private static double[] offset(double lon, double lat) {
		// The polynomial is centred on 105°E, 35°N.
		double x = lon - 105.0, y = lat - 35.0;
		double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		double common = (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		dLat += common + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		dLon += common + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		double radLat = lat / 180.0 * Math.PI;
		double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
		double sqrtMagic = Math.sqrt(magic);
		// Converts metres to degrees with the meridian radius a(1-e²)/(1-e²sin²φ)^1.5.
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		// Uses the parallel's radius, the prime vertical radius a/√(1-e²sin²φ) times cos φ.
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { dLon, dLat };
	}

	/**
	 * Great-circle distance in kilometres between two points given in degrees (x longitude,
	 * y latitude).
	 */
	public static double DistanceOfPoint(Point a, Point b) {
		double lat1 = Math.toRadians(a.getY()), lat2 = Math.toRadians(b.getY());
		double dLat = lat2 - lat1, dLon = Math.toRadians(b.getX() - a.getX());
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// min(1, …) stops rounding from pushing the argument of asin above 1, which would give NaN
		// near antipodes. For example, 1° of longitude on the equator gives 6371·π/180 ≈ 111.19
		// km.
		return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/** Rounds half up to the given number of decimals. */
	public static double DoubleFormat(double value, int decimals) {
		// valueOf goes through Double.toString, so DoubleFormat(2.675, 2) gives 2.68 rather than
		// the 2.67 the binary value would round to.
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * The photo URL of a GIS-server feature, whose attribute holds the file name; null when the
	 * feature has none, which the image loader shows as empty.
	 */
	public static String GetUrlFromArcAttr(Map<String, Object> attr, String key) {
		Object name = attr.get(key);
		// attr must not be null. A blank or whitespace-only name counts as missing, and trimming
		// keeps stray spaces out of the URL.
		if (name == null || name.toString().trim().equals("")) {
			return null;
		}
		return PHOTO_URL + name.toString().trim();
	}
}
