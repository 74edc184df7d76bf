package com.esri.android.tutorials.mymap;

/**
 * One row of the search and point-picker lists: a tip from the POI service (coorType 1, 高德
 * coordinates) or a feature of the GIS server (coorType 2, map coordinates).
 */
public class ListResult {
	private String name;
	private String address;
	private int imageId;
	/**
	 * Degrees in the system coorType names. For 1 (高德), convert with Gaode2TianX/Y before placing
	 * the point on the map; for 2, they are already map coordinates.
	 */
	private double x, y;
	private int coorType;

	public ListResult(String name, String address, int imageId, double x, double y, int coorType) {
		this.name = name;
		this.address = address;
		this.imageId = imageId;
		this.x = x;
		this.y = y;
		this.coorType = coorType;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	/** A drawable resource id: search80 for a result, search_history for a past choice. */
	public int getImageId() {
		return imageId;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public int getCoorType() {
		return coorType;
	}
}
