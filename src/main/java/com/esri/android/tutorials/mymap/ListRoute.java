/*
 * Holds one route entry for display and map use: the constructor stores text details, image ids, a
 * center graphic, a line graphic, start and end points, a distance and an object id, and each
 * getter returns its value unchanged. The fields behind getters have no setters, while isCheck is
 * public and writable from outside.
 */
package com.esri.android.tutorials.mymap;

import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;

public class ListRoute {

	private String route_name;                  //线路名称
	/**
	 * Station count and route length are kept as strings, so callers get back exactly the text
	 * passed in.
	 */
	private String route_station;              //站点数目
	private String route_length;                //线路长度
	private String imageUrl;	
	private String sceneIndexImageId;
	private String strengthIndexImageId;
	/**
	 * Public flag that starts false; no method in this class reads or changes it.
	 */
	public boolean isCheck = false;
	
	private double distance = 0;               //距当前位置距离
	
	private Graphic graphic;                  //路线中心点
	
	private Graphic graphicLine;             //路线图形
	private Point FromPoint,ToPoint;         //起始点坐标
	private int  ObjectId;
	
	public ListRoute(String route_name, String route_station, String route_length, 
			String imageUrl, String sceneIndexImageId,
			String strengthIndexImageId,Graphic graphic, Graphic graphicLine,Point FromPoint,Point ToPoint,
			double distance,int  ObjectId) {
		super();
		this.route_name = route_name;
		this.route_length = route_length;
		this.route_station = route_station;
		this.imageUrl = imageUrl;
		this.strengthIndexImageId = strengthIndexImageId;
		this.sceneIndexImageId = sceneIndexImageId;
		this.distance= distance;
		this.graphic = graphic;
		this.graphicLine = graphicLine;
		this.FromPoint = FromPoint;
		this.ToPoint = ToPoint;
		this.ObjectId = ObjectId;
	}
	
	public String getRoute_name() {
		return route_name;
	}

	public String getRoute_station() {
		return route_station;
	}
	
	public String getRoute_length() {
		return route_length;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	
	public String getSceneIndexImageId() {
		return sceneIndexImageId;
	}
	
	public String getStrengthIndexImageId() {
		return strengthIndexImageId;
	}
	
	/**
	 * Passes distance and 2 to HelpClass.DoubleFormat, then appends "km" with no space.
	 */
	public String getDistance_show() {
		return String.valueOf(HelpClass.DoubleFormat(distance, 2)) + "km";
	}
	public double getDistance() {
		return distance;
	}
	public Graphic getGraphic() {
		return graphic;
	}
	
	public Point getFromPoint() {
		return FromPoint;
	}
	
	public Point getToPoint() {
		return ToPoint;
	}
	public Graphic getGraphicLine() {
		return graphicLine;
	}
	
	/**
	 * Returns the ObjectId given to the constructor.
	 */
	public int getOBJECTID() {
		return ObjectId;
	}
}
