package com.esri.android.tutorials.mymap;

import com.esri.core.map.Graphic;

/**
 * A favourite point: a POI of the POI service (its poiid) or a GIS-server point ("point_" plus
 * its OBJECTID), with its graphic.
 */
public class ListPoi {
	/**
	 * Either a POI's poiid or "point_" plus the OBJECTID; the prefix tells the two sources apart.
	 */
	private String objectId;
	private String name;
	private String address;
	private String imageUrl;
	/**
	 * Read x and y together with coorType, which names their coordinate system, before drawing
	 * them or measuring distances.
	 */
	private double x, y;
	private int coorType;
	private Graphic graphic;
	/** Ticked in the favourites list while it is managed. */
	public boolean isCheck = false;

	public ListPoi(String objectId, String name, String address, String imageUrl, double x, double y,
			int coorType, Graphic graphic) {
		this.objectId = objectId;
		this.name = name;
		this.address = address;
		this.imageUrl = imageUrl;
		this.x = x;
		this.y = y;
		this.coorType = coorType;
		this.graphic = graphic;
	}

	public String getObjectId() {
		return objectId;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getImageUrl() {
		return imageUrl;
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
