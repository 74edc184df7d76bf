/*
 * Holds one store's name, address and x/y coordinates, set once by the constructor and read back
 * through getters, with no setters.
 */
package com.esri.android.tutorials.mymap;

public class ListStore {
	private String store_name;
	private String store_address;
	
	/**
	 * The 0 defaults are always overwritten by the constructor.
	 */
	private double x = 0,y = 0;
	
	
	public ListStore(String store_name, String store_address, double x,
			double y) {
		super();
		this.store_name = store_name;
		this.store_address = store_address;
		this.x = x;
		this.y = y;
	}
	public String getStore_name() {
		return store_name;
	}
	public String getStore_address() {
		return store_address;
	}
	
	public double getX() {
		return x;
	}
	public double getY() {
		return y;
	}
	
	
}
