/*
 * Searches for places matching a keyword inside a map extent, drawing on two sources: point and
 * line layers of an ArcGIS map service, and an HTTP POI service that returns JSON. StartQueryTask
 * sends the ArcGIS queries and a background GET request, and all of them run asynchronously. Each
 * source that finishes adds Graphics to the shared graphicsList and then passes that whole list to
 * the registered listener. The listener can therefore be called several times with a list that
 * keeps growing. Register the listener before starting a query; otherwise results go to the
 * default no-op listener.
 */
package com.esri.android.tutorials.mymap.tasks;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.esri.android.tutorials.mymap.HelpClass;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleLineSymbol;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryTask {
	
	/**
	 * Base address only; queryGaodeServerExtent appends the extent, page size and keyword as query
	 * parameters.
	 */
	private final static String SERVERURL = "http://poi.example/amap/GetPOI1";
	/**
	 * These FromType codes are written into every Graphic's attributes so that consumers can tell
	 * which source produced it.
	 */
	public final static int GAODEPOI = 1;
	public final static int ARCPOINT = 2;
	public final static int ARCLINE = 3;
	/**
	 * The extent corners are kept in the map's coordinates and converted through HelpClass only
	 * when the POI request URL is built.
	 */
	private double max_x = 0;
	private double max_y = 0;
	private double min_x = 0;
	private double min_y = 0;
	private String keyWord = "";
	/**
	 * Sent as the POI page size and decremented once per ArcGIS point feature; it is read only
	 * when the URL is built, so later decrements have no effect on the request.
	 */
	private int size = 20;
	
	
	private String serverUrlPoints = "http://arcgis.example:24741/arcgis/rest/services/NHDS/MapServer/1";
	private String serverUrlLines = "http://arcgis.example:24741/arcgis/rest/services/NHDS/MapServer/2";
	/**
	 * Every callback appends to this one list and nothing clears it, so running a second query on
	 * the same instance adds to the earlier results.
	 */
	private ArrayList<Graphic> graphicsList = new ArrayList<Graphic>();
	private PictureMarkerSymbol sms;
	private PictureMarkerSymbol l_sms;
	private SimpleLineSymbol sls;

	
	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs the task, so parsing
	 * and the listener call happen on that thread rather than on the network thread.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			String response = (String) msg.obj;
			Log.d("query", response);
			parseServerString(response);
		}
		
	};

	
	public QueryTask(double max_x, double max_y, double min_x, double min_y, String keyWord,
			PictureMarkerSymbol sms, PictureMarkerSymbol l_sms){
		this.max_x = max_x;
		this.min_x = min_x;
		this.max_y = max_y;
		this.min_y = min_y;
		this.keyWord = keyWord;
		this.sms = sms;
		this.l_sms = l_sms;
		// Line symbology is fixed here, while the caller supplies both marker symbols: sms for
		// point features and POIs, l_sms for the marker placed on each line.
		this.sls = new SimpleLineSymbol(Color.rgb(72, 134, 89), (float) 5, SimpleLineSymbol.STYLE.DOT);
	}
	
	/**
	 * Only one listener is held; each call replaces the previous one.
	 */
	public void AddOnFinishGraphicListListener(OnFinishGraphicListListener on){
		ofgListener = on;
	}
	
	/**
	 * Both halves are asynchronous, so the order in which sources report back is not fixed.
	 */
	public void StartQueryTask(){
		StartArcServerQueryTask();
		queryGaodeServerExtent();
	}
	
	public void StartArcServerQueryTask(){
		//正则匹配步道
		Pattern budaoReg = Pattern.compile("^((推荐)|(特色))?((路线)|(线路))$");
		// The patterns are tried in order and the first one that matches picks the query;
		// matches() needs the whole keyword to match, so "推荐路线" selects the line query and "出口"
		// selects the entrance-flag point query.
		Pattern churuReg = Pattern.compile("^(步道)?((出入)|出|入)口?$");
		Pattern lajiReg = Pattern.compile("^垃圾(站|桶|箱)?$");
		Pattern canyinReg = Pattern.compile("^(农家乐餐饮)|(农家乐)|(餐饮)$");
		Pattern yindiReg = Pattern.compile("^(营地露营区)|(营地)|(露营区)$");
		Pattern yiliaoReg = Pattern.compile("^((医疗救护)|(医疗)|(救护))点?$");
		Pattern shanReg = Pattern.compile("^(山峰)|山|峰$");
		if(budaoReg.matcher(keyWord).matches()){
			String whereClause = "\"name\" LIKE '%" + escapeSql(keyWord) +"%'";
			queryArcgisFeatureLayerLine(whereClause);
		}else if (churuReg.matcher(keyWord).matches()) {
			String whereClause = "\"步道出入口\" = 1";
			queryArcgisFeatureLayerPoint(whereClause);
		}else if (lajiReg.matcher(keyWord).matches()) {
			String whereClause = "\"垃圾处理点\" = 1";
			queryArcgisFeatureLayerPoint(whereClause);
		}else if (canyinReg.matcher(keyWord).matches()) {
			String whereClause = "\"农家乐餐饮\" = 1";
			queryArcgisFeatureLayerPoint(whereClause);
		}else if (yindiReg.matcher(keyWord).matches()) {
			String whereClause = "\"营地露营区\" = 1";
			queryArcgisFeatureLayerPoint(whereClause);
		}else if (yiliaoReg.matcher(keyWord).matches()) {
			String whereClause = "\"医疗救护点\" = 1";
			queryArcgisFeatureLayerPoint(whereClause);
		}else if (shanReg.matcher(keyWord).matches()) {
			String whereClause = "\"山峰\" = 1";
			queryArcgisFeatureLayerPoint(whereClause);
		}else{
			String whereClausePoint = "\"名称\" LIKE '%" + escapeSql(keyWord) +"%'";
			String whereClauseLine = "\"name\" LIKE '%" + escapeSql(keyWord) +"%'";
			queryArcgisFeatureLayerPoint(whereClausePoint);
			queryArcgisFeatureLayerLine(whereClauseLine);
		}
		
	}
	
	/**
	 * The caller supplies the whole where clause; it is passed through without escaping.
	 */
	public void GetLineInfoList(String whereClause){
		queryArcgisFeatureLayerLine(whereClause);
	}
	
	public void StartBDClassQueryTask(){
		String whereClause = "\"步道出入口\" = 1";
		queryArcgisFeatureLayerPoint(whereClause);
	}
	
	public void StartArcserverQueryTask(){
		String whereClausePoint = "\"名称\" LIKE '%" + escapeSql(keyWord) +"%'";
		String whereClauseLine = "\"name\" LIKE '%" + escapeSql(keyWord) +"%'";
		queryArcgisFeatureLayerPoint(whereClausePoint);
		queryArcgisFeatureLayerLine(whereClauseLine);
	}
	
	/**
	 * Every Feature becomes one marker Graphic; FromType is put into the attribute map returned by
	 * the feature before that map is attached to the Graphic.
	 */
	private void queryArcgisFeatureLayerPoint(String whereClausePoint) {
		QueryFeatureLayerTask tskPoint = new QueryFeatureLayerTask(whereClausePoint, serverUrlPoints);
		tskPoint.AddOnExecutePostResultListener(
				new QueryFeatureLayerTask.OnExecutePostResultListener() {
					
					@Override
					public void ExecuteResult(FeatureResult results) {
						// A null result skips the listener, so a failed layer query produces no
						// callback.
						if(results != null){
							for (Object element : results) {
				                if (element instanceof Feature) {
				                  Log.d("query", "getPointFeature");
				                  Feature feature = (Feature) element;
				                  Map<String, Object> attr = feature.getAttributes();
				                  attr.put("FromType", ARCPOINT);
				                  // 创建该点的图形（Graphic）
				                  Graphic graphic = new Graphic(feature.getGeometry(), sms, attr);
				                  graphicsList.add(graphic);
				                  size--;
				                }
				              }
				            Log.d("query", String.valueOf(graphicsList.size()));
							ofgListener.OnFinishGraphic(graphicsList);
						}
					}
				});
		tskPoint.execute("aa");
	}
	
	private void queryArcgisFeatureLayerLine(String whereClauseLine) {
		QueryFeatureLayerTask tskLine = new QueryFeatureLayerTask(whereClauseLine, serverUrlLines);
		tskLine.AddOnExecutePostResultListener(
				new QueryFeatureLayerTask.OnExecutePostResultListener() {
					
					@Override
					public void ExecuteResult(FeatureResult results) {
						if(results != null){
							for (Object element : results) {
				                if (element instanceof Feature) {
				                  Feature feature = (Feature) element;
				                  Map<String, Object> attr = feature.getAttributes();
				                  attr.put("FromType", ARCLINE);
				                  //获取线要素的地理要素
				                  Polyline line = (Polyline)feature.getGeometry();
				                  //获取中心点
				                  Point centerPoint = line.getPoint(line.getPointCount()/2);
				                  //生成线的绘用图形
				                  Graphic graphicLine = new Graphic(feature.getGeometry(), sls);
				                  //生成点的绘用图形
				                  Graphic graphicPoint = new Graphic(centerPoint, l_sms, attr);
				                  // Each line feature yields two graphics: the polyline without
				                  // attributes, and a marker carrying the attributes at vertex
				                  // index getPointCount()/2 (for example index 2 for either 4 or 5
				                  // vertices).
				                  graphicsList.add(graphicLine);
				                  graphicsList.add(graphicPoint);
				                }
				              }
				            Log.d("query", String.valueOf(graphicsList.size()));
							ofgListener.OnFinishGraphic(graphicsList);
						}
					}
				});
		tskLine.execute("aa");
	}
	
	
	/**
	 * 此方法请求服务器
	 * max_x:最大经度
	 * max_y:最大纬度
	 * min_x:最小经度
	 * min_y:最小纬度
	 * keywords:关键字
	 * pagesize:返回的点数
	 */
	
	private void queryGaodeServerExtent(){
		// Each converted axis depends on both coordinates of its corner, so x and y are always
		// converted as a pair.
		String max_x = String.valueOf(HelpClass.Tiandi2GaodeX(this.max_x,this.max_y));
		String max_y = String.valueOf(HelpClass.Tiandi2GaodeY(this.max_x,this.max_y));
		String min_x = String.valueOf(HelpClass.Tiandi2GaodeX(this.min_x,this.min_y));
		String min_y = String.valueOf( HelpClass.Tiandi2GaodeY(this.min_x,this.min_y));
		String pagesize = String.valueOf(size);
		
		String serverUrl = this.SERVERURL;
		// Only the keyword is URL-encoded; the coordinates are inserted as Double.toString text.
		serverUrl += "?max_x=" + max_x + "&max_y=" + max_y + "&min_x=" + min_x + "&min_y=" + min_y
				+ "&pagesize=" + pagesize + "&keywords=" + encodeParam(keyWord);
		//为了能在线程内调用而必须使用final字符串
		final String FINALURL = serverUrl;
		Log.d("query", serverUrl);
		
		// The request runs on a new thread. If it fails, the exception is printed and no message
		// is sent, so the POI source never calls the listener.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(FINALURL);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.setConnectTimeout(8000);
					connection.setReadTimeout(8000);
					connection.setDoInput(true);
					connection.setDoOutput(true);
					
					InputStream in = connection.getInputStream();
					// The body is decoded with the platform default charset, and readLine drops
					// the line breaks; that is harmless for JSON.
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					StringBuilder response = new StringBuilder();
					String line;
					while((line = reader.readLine()) != null){
						response.append(line);
					}
					Message message = new Message();
					message.obj = response.toString();
					handler.sendMessage(message);
					
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					if(connection != null){
						connection.disconnect();
					}
				}
				
			}
		}).start();

	}
	
	/**
	 * Expects an object whose data array holds a list array in its first element. Any
	 * JSONException, such as a missing templateData, ends the loop. Items added before the error
	 * stay in graphicsList, but the listener is not called.
	 */
	private void parseServerString(String msg){
		
			try {
				JSONObject json = new JSONObject(msg);
				//getJSONArray可能抛出异常
				JSONObject data = json.getJSONArray("data").getJSONObject(0);
				JSONArray list = data.getJSONArray("list"); 
				Log.d("query", String.valueOf(list.length())); 
				
				
				for(int i = 0; i < list.length(); i++){
					JSONObject item = list.getJSONObject(i);
					Log.d("query", String.valueOf(i)); 
					// With org.json, a JSON null read through getString comes back as the text
					// "null", so items without a name or coordinates are skipped instead of
					// failing; a key that is missing still throws.
					if(item.getString("name").equals("null") || item.getString("longitude").equals("null") 
							|| item.getString("latitude").equals("null")){
						continue;
					}
					String name = item.getString("name");
					Log.d("query", name);
					//注意此处得到的是高德坐标
					double _x = item.getDouble("longitude");
					// HelpClass converts the service coordinates back into map coordinates; the
					// converted values are used both for the Point and for the x and y attributes.
					double _y = item.getDouble("latitude");
					double x = HelpClass.Gaode2TianX(_x,_y);
					double y = HelpClass.Gaode2TianY(_x,_y);
					String rate = item.getString("rating");
					String tel = item.getString("tel");
					String address = item.getString("address");
					String id = item.getString("id");
					JSONObject templateData = item.getJSONObject("templateData");
					String picURL = templateData.getString("pic_info");
					String business_area = templateData.getString("business_area");
					Map<String, Object> attr = new HashMap<String,Object>();
					attr.put("name", name);
					attr.put("x" , x);
					attr.put("y" , y);
					attr.put("rate" , rate);
					attr.put("tel" , tel);
					attr.put("address" , address);
					attr.put("business_area", business_area);
					attr.put("id" , id);
					attr.put("FromType", GAODEPOI);
					attr.put("picURL", picURL);
					Point point = new Point(x, y);
					Log.d("query", String.valueOf(x));
					Graphic g = new Graphic(point, sms , attr);
					Log.d("query", g.toString());
					graphicsList.add(g);
					Log.d("query", "end"+String.valueOf(i));
				}
				Log.d("query", String.valueOf(graphicsList.size()));
				ofgListener.OnFinishGraphic(graphicsList);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
	}
	
	//转义SQL字符串字面量中的单引号
	private static String escapeSql(String value){
		// Doubling each single quote keeps the keyword inside the SQL string literal; for example
		// O'Brien becomes O''Brien.
		if(value == null){
			return null;
		}
		return value.replace("'", "''");
	}
	
	//对URL查询参数进行编码
	private static String encodeParam(String value){
		// UTF-8 form encoding turns spaces into + and non-ASCII characters into %XX bytes; if the
		// charset is rejected, the raw value is used instead.
		if(value == null){
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	
	//查询回调
	private OnFinishGraphicListListener ofgListener = new OnFinishGraphicListListener() {
		
		// This default listener lets callbacks run without a null check when no listener has been
		// registered.
		@Override
		public void OnFinishGraphic(ArrayList<Graphic> graphicList) {
			
			return;
		}
	};
	/**
	 * Implementations receive the task's own graphicsList object, not a copy, and may be called
	 * once per finished source.
	 */
	public interface OnFinishGraphicListListener{
		public abstract void OnFinishGraphic(ArrayList<Graphic> graphicList);
	}
	



}
