/*
 * Holds four strings for one entry, a name, an address, info and an image, each set once by the
 * constructor and returned unchanged by its getter, with no parsing or checks.
 */
package com.esri.android.tutorials.mymap;

public class Listzhusu {
	private String zhusu_name;
	private String zhusu_address;
	private String zhusu_info;
	private String zhusu_image;
	
	
	public Listzhusu(String zhusu_name, String zhusu_address,
			String zhusu_info, String zhusu_image) {
		
		this.zhusu_name = zhusu_name;
		this.zhusu_address = zhusu_address;
		this.zhusu_info = zhusu_info;
		this.zhusu_image = zhusu_image;
	}

	
	public String getZhusu_name() {
		return zhusu_name;
	}

	
	public String getZhusu_address() {
		return zhusu_address;
	}

	
	public String getZhusu_info() {
		return zhusu_info;
	}

	
	public String getZhusu_image() {
		return zhusu_image;
	}
	
	
	
}
