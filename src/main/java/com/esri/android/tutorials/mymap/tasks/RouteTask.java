/*
 * Fetches a driving, walking or bus route from an HTTP routing service and returns it to a
 * registered listener as a map Graphic, a title and an info string. StartRouteTask converts the
 * start and end points with HelpClass, builds a GET query and reads the reply on a background
 * thread. The Handler receives the reply and passes it to the parser for the current TypeFlag.
 * Each parser first calls initVar, then fills the shared points list and polyline, joins road or
 * bus names into text, and calls the listener.
 */
package com.esri.android.tutorials.mymap.tasks;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.esri.android.tutorials.mymap.HelpClass;
import com.esri.core.geometry.Line;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.tasks.na.Route;
import com.esri.core.tasks.na.RouteResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class RouteTask {

	/**
	 * These values are indexes into URL, so they must stay 0, 1 and 2 in the order of that array.
	 */
	public static final int FLAG_DRIVING = 0;
	public static final int FLAG_WALKING = 1;
	public static final int FLAG_BUS = 2;
	private static final String[] URL = new String[] { "http://routing.example/amap/GetDriving",
			"http://routing.example/amap/GetWalking",
			"http://routing.example/amap/GetBus1" };
	/**
	 * The Handler reads this when a reply arrives, not when the request is sent, so a reply is
	 * parsed for the type of the latest StartRouteTask call.
	 */
	public int TypeFlag = FLAG_DRIVING;
	public RouteResult myRouteResult;
	private boolean auth = true;
	public SpatialReference spatialReference;
	public SimpleLineSymbol lineSymbol;
	public com.esri.core.tasks.na.RouteTask myRouteTask;
	public Point StartPoint;
	public Point EndPoint;
	public OnGetRouteReultListener grrListener;
	/**
	 * Both parse methods append to this list and CreatePolylineFromPoints joins it in order;
	 * initVar gives each response a new list.
	 */
	public ArrayList<Point> points = new ArrayList<Point>();
	/**
	 * title and info are built up by appending inside the parsers, which is why initVar must run
	 * first.
	 */
	private String title = "";
	private String info = "";
	private int allLength=0;
	private int allTime = 0;
	private int allCost = 0;
	private String taxi = "";

	public interface OnGetRouteReultListener {
		public abstract void ExcuteResult(Graphic g, String title, String info);
		public abstract void ExcuteClosestResult(Route route);
	}

	/**
	 * Only one listener is kept; a second call replaces the first. It must be set before any reply
	 * arrives, because the parsers call it without a null check.
	 */
	public void AddOnGetRouteResultListen(
			OnGetRouteReultListener grrListener) {
		this.grrListener = grrListener;

	}

	private static final String ClorestFacilityURL = "http://gis.example:24741/arcgis/rest/services/NHDS_N/NAServer/Closest%20Facility";
	
	/**
	 * If the online route task cannot be created, the exception is logged and myRouteTask stays
	 * null; the HTTP routing in this class does not use it.
	 */
	public RouteTask(Point startPoint, Point endPoint) {
		this.StartPoint = startPoint;
		this.EndPoint = endPoint;

		lineSymbol = new SimpleLineSymbol(Color.BLUE, 5,
				SimpleLineSymbol.STYLE.SOLID);
		try {
			this.myRouteTask = com.esri.core.tasks.na.RouteTask
					.createOnlineRouteTask(
							"http://gis.example:24741/arcgis/rest/services/NHDS_N/NAServer/Route",
							null);
			Log.d("cff", "createMyTask");

		} catch (Exception e) {
			e.printStackTrace();
			Log.d("cff", e.getMessage() + "  " + e.toString());
		}
	}

	public void SetLineSymbol(SimpleLineSymbol symbol) {
		this.lineSymbol = symbol;
	}

	/**
	 * Type must be one of the FLAG_ constants; any other value is out of bounds for URL. The
	 * method returns at once, and the result comes later through the listener.
	 */
	public void StartRouteTask(int Type) throws IOException {
		this.TypeFlag = Type;
		Log.d("route", "test");
			GetJSONStringFromServer(URL[Type]);
	}

	private Graphic FindRouteGraphic() {
		Graphic graphic = new Graphic(this.polyline, this.lineSymbol);
		return graphic;
	}

	/**
	 * Replaced by initVar, so each finished route holds only its own segments.
	 */
	private Polyline polyline = new Polyline();

	/**
	 * Joins each pair of neighbouring points into a Line segment, so n points give n-1 segments
	 * and fewer than two points add none. The true flag starts a new path for every segment.
	 */
	private void CreatePolylineFromPoints(ArrayList<Point> paramArrayList) {
		for (int i = 0; i < paramArrayList.size() - 1; i++) {
			Line localLine = new Line();
			localLine.setStart(paramArrayList.get(i));
			localLine.setEnd(paramArrayList.get(i + 1));
			this.polyline.addSegment(localLine, true);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The Handler was created on the thread that built this object, so these parsers and
			// the listener calls run on that thread's looper.
			String response = (String) msg.obj;
			// 在这里进行UI操作
			switch (TypeFlag) {
			case FLAG_DRIVING:
				handleDrivingResponse(response);
				break;
			case FLAG_WALKING:
				handleWalkingResponse(response);
				break;
			case FLAG_BUS:
				handleBusResponse(response);
				break;
			}

		}
	};

	/**
	 * Expects pairs joined by ";" with "," inside each pair, e.g. "1,2;3,4" gives two points; each
	 * pair is converted through HelpClass before it is stored.
	 */
	private void ParseStringToPoints(String p) {
		String[] array = p.split(";");
		for (int i = 0; i < array.length; i++) {
			String[] value = array[i].split(",");
			double x1 = Double.parseDouble(value[0]);
			double y1 = Double.parseDouble(value[1]);
			double tempx = HelpClass.Gaode2TianX(x1, y1);
			double tempy = HelpClass.Gaode2TianY(x1, y1);
			Point temp = new Point(tempx, tempy);
			points.add(temp);
		}
	}

	/**
	 * Expects a flat list "x1,y1,x2,y2", read two values at a time; an odd count of values makes
	 * array[i + 1] go out of bounds.
	 */
	private void ParseStringToPoints2(String p) {
		String[] array = p.split(",");
		for (int i = 0; i < array.length; i = i + 2) {
			double x1 = Double.parseDouble(array[i]);
			double y1 = Double.parseDouble(array[i + 1]);
			double tempx = HelpClass.Gaode2TianX(x1, y1);
			double tempy = HelpClass.Gaode2TianY(x1, y1);
			Point temp = new Point(tempx, tempy);
			points.add(temp);
		}
	}

	/**
	 * 采用WebRouting
	 * 
	 * @throws java.io.IOException
	 * 
	 */
	private void GetJSONStringFromServer(String serverUrl) throws IOException {

		// The start and end points are converted with HelpClass before they go into the query
		// string.
		String fromx = String.valueOf(HelpClass.Tiandi2GaodeX(
				StartPoint.getX(), StartPoint.getY()));
		String fromy = String.valueOf(HelpClass.Tiandi2GaodeY(
				StartPoint.getX(), StartPoint.getY()));
		String tox = String.valueOf(HelpClass.Tiandi2GaodeX(EndPoint.getX(),
				EndPoint.getY()));
		String toy = String.valueOf(HelpClass.Tiandi2GaodeY(EndPoint.getX(),
				EndPoint.getY()));
		final String SERVERURL = serverUrl + "?from_x=" + fromx + "&from_y="
				+ fromy + "&to_x=" + tox + "&to_y=" + toy;
		Log.d("route", SERVERURL);
		// The network call runs off the calling thread. On any exception nothing is sent to the
		// handler, so the listener is never called.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(SERVERURL);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					connection.setDoInput(true);
					connection.setDoOutput(true);
					InputStream in = connection.getInputStream();
					// 下面对获取到的输入流进行读取

					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in));
					StringBuilder response = new StringBuilder();
					String line;
					// readLine drops line breaks, so the lines are joined without separators. This
					// is enough for a single JSON document.
					while ((line = reader.readLine()) != null) {
						response.append(line);
					}
					Message message = new Message();
					message.obj = response.toString();
					handler.sendMessage(message);

				} catch (Exception e) {
					e.printStackTrace();
					return;
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}

			}
		}).start();
	}

	private void handleBusResponse(String response) {
		initVar();
		try {
			JSONObject jsonData = new JSONObject(response).getJSONObject("data");
			// With no bus routes the listener still gets a graphic, built from the empty polyline.
			if (jsonData.getInt("count") == 0){
				info = "没有公交路线";
				title = "没有公交路线";
				grrListener.ExcuteResult(FindRouteGraphic(), title, info);
				return;
			}
			JSONArray busListJsonArray = jsonData.getJSONArray("buslist");
			JSONObject bestJsonObject = busListJsonArray.getJSONObject(0);
			// These first values are replaced by the loop below, which keeps the first plan with a
			// non-empty segment list. If every plan is empty, the last plan is used.
			JSONArray segmentListArray = bestJsonObject
					.getJSONArray("segmentlist");
			// 取第一个含有分段的方案
			for (int ii = 0; ii < busListJsonArray.length(); ii++) {
				bestJsonObject = busListJsonArray.getJSONObject(ii);
				segmentListArray = bestJsonObject.getJSONArray("segmentlist");
				if (segmentListArray.length() == 0) {
					continue;
				} else
					break;
			}
			Log.d("route", "segmentList");
			for (int i = 0; i < segmentListArray.length(); i++) {
				JSONObject segment = segmentListArray.getJSONObject(i);
				Log.d("route", "segment");
				title += segment.getString("busname") + ">";
				Log.d("route", title);
				allLength += segment.getInt("driverlength");
				ParseStringToPoints2(segment.getString("drivercoord"));
			}
			Log.d("route", "endFor");
			// title starts as ">" from initVar, so segments "B1" and "B2" give ">B1>B2>", and this
			// cut leaves ">B1>B2".
			title = title.substring(0, title.length() - 1);
			
			// These locals hide the fields of the same names. Integer division turns an
			// expensetime of 3725 seconds into 62 minutes, and the summed driverlength of 15300
			// metres gives 15.3 km.
			Integer allTime = bestJsonObject.getInt("expensetime") / 60;
			Double allLength = this.allLength / 1000.0;
			Integer allFootLength = bestJsonObject.getInt("allfootlength");
			Double allCost = bestJsonObject.getDouble("expense");
			info += allTime.toString() + "分钟("+allLength.toString()+"公里),步行"+allFootLength.toString()+"米,"+allCost.toString()+"元";

			CreatePolylineFromPoints(points);
			grrListener.ExcuteResult(FindRouteGraphic(), title, info);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void handleDrivingResponse(String response) {
		initVar();
		try {
			JSONObject jsonData = new JSONObject(response)
					.getJSONObject("data");
			// 路线
			JSONArray pointListArray = jsonData.getJSONArray("path_list")
					.getJSONObject(0).getJSONArray("path");
			for (int i = 0; i < pointListArray.length(); i++) {
				JSONObject tempjob = pointListArray.getJSONObject(i);
				// If the first road is named "未知道路", "起点" is used in its place, so titles begin
				// with the start label.
				if (i == 0 && tempjob.getString("name").equals("未知道路"))
					title += "起点>";
				else
					title += tempjob.getString("name") + ">";
				// 一段的路线
				JSONArray coodf = tempjob.getJSONArray("segments");
				for (int j = 0; j < coodf.length(); j++) {
					JSONObject point = coodf.getJSONObject(j);
					String tempstring = point.getString("coor");
					// Drops the first and last characters of each "coor" value before it is parsed
					// as a flat x,y list.
					tempstring = tempstring.substring(1,
							tempstring.length() - 1);
					ParseStringToPoints2(tempstring);
				}
			}

			// With roads A and B this turns ">A>B>" into ">A>B", because initVar set the leading
			// ">".
			title = title.substring(0, title.length() - 1);
			CreatePolylineFromPoints(points);
			// Only the part before the first comma is used; for example, a drivetime of "3725,..."
			// gives 62 minutes, and a distance of "15300" gives 15.3 km.
			Integer allTime = Integer.parseInt(jsonData
					.getString("drivetime").split(",")[0]) / 60;
			Double allLength = Integer.parseInt(jsonData
					.getString("distance").split(",")[0]) / 1000.0;
			info += "驾车"+allTime.toString()+ "分钟,"+ allLength.toString() + "公里";
			grrListener.ExcuteResult(FindRouteGraphic(), title, info);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void handleWalkingResponse(String response){
		initVar();
		try {
			JSONObject jsonRoute = new JSONObject(response)
					.getJSONObject("route");
			Log.d("route", jsonRoute.toString());
			JSONObject jsonPath = jsonRoute.getJSONArray("paths")
					.getJSONObject(0);
			Double allLength = jsonPath.getInt("distance") / 1000.0;
			Integer allTime = jsonPath.getInt("duration") / 60;
			// For walking, title holds the distance and time, while info collects the road names.
			this.title = allLength.toString() + "千米,耗时:" + allTime.toString()
					+ "分钟";
			JSONArray jsonArraySteps = jsonPath.getJSONArray("steps");
			for (int i = 0; i < jsonArraySteps.length(); i++) {
				JSONObject jsonStep = jsonArraySteps.getJSONObject(i);
				String temp = jsonStep.getString("road");
				// A road value of the literal text "null" is shown as "无名小路".
				if (temp.equals("null"))
					temp = "无名小路";
				info += temp + ">";
				ParseStringToPoints(jsonStep.getString("polyline"));
			}
			CreatePolylineFromPoints(points);
			
			// info and title are passed in this order, so the listener's title argument gets the
			// road chain and its info argument gets the distance and time.
			grrListener.ExcuteResult(FindRouteGraphic(), info, title);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Gives each response a new points list and polyline, so a route never holds segments left
	 * from an earlier route.
	 */
	private void initVar()
	{
		title = ">";
		info = "";
		allLength = 0;
		allTime = 0;
		allCost = 0;
		taxi = "";
		points = new ArrayList<Point>();
		polyline = new Polyline();
	}
}
