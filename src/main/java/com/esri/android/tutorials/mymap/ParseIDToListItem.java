/*
 * Turns a stored UID into a list item and adds it to the shared StoreFragment lists. Excute
 * records the UID in StoreFragment.ids and then picks a source by the UID's form. A UID with no
 * underscore is fetched by HTTP GET from the detail service; "point_N" is queried from the point
 * feature layer; "line_N" is queried from the line feature layer. Results arrive later on other
 * threads or callbacks, and are built into ListPoi or ListRoute items and appended to
 * StoreFragment.pois or StoreFragment.routes. DeleteItem matches the same UID forms to remove
 * entries again.
 */
package com.esri.android.tutorials.mymap;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.android.tutorials.mymap.tasks.QueryFeatureLayerTask;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseIDToListItem  {
    private final String urlGetGaodePoiDetail="http://poi-detail.example/amap/GetDetail";
    private final String urlPoi="http://map-server.example:24741/arcgis/rest/services/NHDS/MapServer/1";
    private final String urlLine="http://map-server.example:24741/arcgis/rest/services/NHDS/MapServer/2";
    private ArcGISFeatureLayer featureLayerPoi=new ArcGISFeatureLayer(urlPoi, new ArcGISFeatureLayer.Options());
    private ArcGISFeatureLayer featureLayerLine =new ArcGISFeatureLayer(urlLine, ArcGISFeatureLayer.MODE.SNAPSHOT);
    private Handler handler;

    public ParseIDToListItem(){
        // A no-argument Handler binds to the Looper of the thread running this constructor. That
        // thread must have one (for example the main thread), and handleMessage runs there.
        this.handler=new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String response = (String) msg.obj;
                ListPoi gaodeListResult=gaodeListPoiFactory(response);
                // gaodeListPoiFactory returns null on malformed JSON, and then nothing is added.
                if (gaodeListResult != null) {
                    StoreFragment.pois.add(gaodeListResult);
                }
            }
        };
    }

    /**
     * Dispatches on the UID's form. "line_12" splits to ["line","12"] and goes to
     * parseRoute("12"). "point_5" goes to parseTiandiPoi("5"). A UID with no underscore goes to
     * parseGaodePoi whole. Any other prefix, such as "foo_3", is only recorded in ids.
     */
    public  void Excute(String UID){
        //if exist return,else add to ids;
        if(!StoreFragment.ids.contains(UID)){
            // A UID already in ids returns early, so each UID is fetched once while it stays
            // listed.
            StoreFragment.ids.add(UID);
        }
        else
            return;
        // 如果不包含下划线 即为高德
        if (!UID.contains("_")) {
            parseGaodePoi(UID);
        }
        // 如果是point 为天地
        else if (UID.split("_")[0].equals("point")) {
            String id=UID.split("_")[1];
            parseTiandiPoi(id);
        }
        // 如果是line 为线路
        else if (UID.split("_")[0].equals("line")){
            String id=UID.split("_")[1];
            parseRoute(id);}
    }


    /**
     * 从ids中删除指定uid 并从list中删除对应项
     * @param UID 要删除的uid
     */
    public  void DeleteItem(String UID){
        // With no ids recorded, nothing is removed from pois or routes either.
        if(StoreFragment.ids.size()==0)
            return;
        //delete from list ids
        if(StoreFragment.ids.contains(UID)){
            StoreFragment.ids.remove(UID);
        }

        //如果不包含下划线 在pois查找并删除
        if (!UID.contains("_")) {
            // A UID with no underscore is compared against each ListPoi's getObjectId as-is.
            for(int i=0;i<StoreFragment.pois.size();i++){
                String gaodePoiUID=StoreFragment.pois.get(i).getObjectId();
                if(gaodePoiUID.equals(UID))
                {
                    StoreFragment.pois.remove(StoreFragment.pois.get(i));
                }
            }
        }
        // 如果是point 为天地  pois
        else if (UID.split("_")[0].equals("point")){
            for(int i=0;i<StoreFragment.pois.size();i++){
                // Point items carry ids of the form "point_<OBJECTID>" (built by
                // tiandiListPoiFactory), so the full UID is compared.
                String tiandituPoiUID=StoreFragment.pois.get(i).getObjectId();
                if(tiandituPoiUID.equals(UID))
                {
                    StoreFragment.pois.remove(StoreFragment.pois.get(i));
                } }
        }
        // 如果是line 则查找并删除routes
        else if (UID.split("_")[0].equals("line")){
            for(int i=0;i<StoreFragment.routes.size();i++){
                // Routes hold the bare OBJECTID, so the "line_" prefix is rebuilt before
                // comparing. For example, OBJECTID 7 gives "line_7".
                String routeUID = "line_"+StoreFragment.routes.get(i).getOBJECTID();
                if(routeUID.equals(UID))
                {
                    StoreFragment.routes.remove(StoreFragment.routes.get(i));
                }}
        }
    }


    /**
     * 解析高德api 得到ListPoi
     * 传入的id为 高德id  但还不能直接连接api
     * 得到id后 重新请求一次服务器 访问其详细信息api 再开始解析
     * @param keywords 高德poi id
     */
    private void parseGaodePoi(String keywords) {
        String serverUrl=urlGetGaodePoiDetail;
        // The id is appended as the poiid query parameter. For example, "abc" gives
        // ".../GetDetail?poiid=abc".
        serverUrl = serverUrl+"?poiid="+keywords;
        final String FINALURL=serverUrl;
        // Network I/O runs on a new thread. The body is handed back through handler so parsing and
        // the list update happen on the handler's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(FINALURL);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    // Connecting and reading each give up after 8000 ms. A timeout lands in the
                    // catch block and no message is sent.
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    InputStream in = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine strips line breaks, so the response is the lines joined with no
                    // separator.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    Message message = new Message();
                    message.obj = response.toString();
                    handler.sendMessage(message);
                } catch (Exception e) {
                    // On any failure no message is posted, so no item is added for this UID.
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * 解析天地 poi
     * 传入的id为 天地id 可以直接搜索
     * @param keywords 天地poi的OBJECTID
     */
    private void parseTiandiPoi(String keywords){
        // 校验id为数字
        Integer.valueOf(keywords).intValue();
        // The query selects by OBJECTID. For keywords "5" the where clause is "OBJECTID"=5.
        final String FINALURL=urlPoi;
        //查询条件
        final String where = "\"OBJECTID\"="+keywords;
        Log.d("ParseIDTo",where);
        //调用异步线程
        QueryFeatureLayerTask queryFeatureLayerTask = new QueryFeatureLayerTask(where, FINALURL);
        // The listener receives the query's FeatureResult. A null result adds nothing.
        queryFeatureLayerTask.AddOnExecutePostResultListener(new QueryFeatureLayerTask.OnExecutePostResultListener() {
            @Override
            public void ExecuteResult(FeatureResult results) {
                Log.d("ParseIDTo","ExecuteResult");
                //解析一次数据集
                if (results != null) {
                    for (Object element : results) {
                        Log.d("ParseIDTo","for");
                        //判断项为Feature 解析
                        if (element instanceof Feature) {

                            Log.d("query", "getPointFeature");
                            Feature tempGraphic = (Feature) element;
                            Map<String,Object> attr = tempGraphic.getAttributes();
                            // FromType tags where an item came from: 1 for the detail service, 2
                            // for point-layer features, 3 for line-layer features.
                            attr.put("FromType", 2);
                            // The feature is wrapped in a Graphic so tiandiListPoiFactory can read
                            // its attributes and Point geometry.
                            Graphic g=new Graphic(tempGraphic.getGeometry(),new PictureMarkerSymbol(),attr);
                            ListPoi arcPoiResult=tiandiListPoiFactory(g);
                            StoreFragment.pois.add(arcPoiResult);
                        }
                    }
                }
            }
        });
        queryFeatureLayerTask.execute("aa");
    }


    /**
     * 解析路线 line
     * 传入id就是可以得到的id 直接解析
     * @param keywords 路线的OBJECTID
     */
    private void parseRoute(final String keywords){
        // 校验id为数字
        Integer.valueOf(keywords).intValue();
        // Same OBJECTID query as parseTiandiPoi, but against the line layer.
        final String FINALURL=urlLine;
        //查询条件
        final String where = "\"OBJECTID\"="+keywords;
        Log.d("ParseIDTo",where);
        //调用异步线程
        QueryFeatureLayerTask queryFeatureLayerTask = new QueryFeatureLayerTask(where, FINALURL);
        queryFeatureLayerTask.AddOnExecutePostResultListener(new QueryFeatureLayerTask.OnExecutePostResultListener() {
            @Override
            public void ExecuteResult(FeatureResult results) {

                Log.d("ParseIDTo","ExecuteResult");
                if (results != null) {
                    for (Object element : results) {
                        Log.d("ParseIDTo","for");
                        if (element instanceof Feature) {
                            Log.d("query", "getPointFeature");
                            Feature tempGraphic = (Feature) element;
                            Map<String, Object> attr = tempGraphic.getAttributes();
                            attr.put("FromType",3);
                            //设置这个线条的中点的graphic
                            Polyline polyline = (Polyline) tempGraphic.getGeometry();
                            // The midpoint is the middle vertex by index, not by length. With 5
                            // vertices it is index 2; with 4 it is also index 2.
                            Point midPoint = polyline.getPoint(polyline.getPointCount()/2);
                            // Opaque black line, width 10, with no attributes attached.
                            Graphic graphicRoute = new Graphic(tempGraphic.getGeometry(),new SimpleLineSymbol(0xFF000000,10));
                            // The attributes go on the midpoint graphic, which is what
                            // listRouteFactory reads them from.
                            Graphic graphicPoint = new Graphic(midPoint,new PictureMarkerSymbol(),attr);

                            ListRoute route = listRouteFactory(graphicPoint,graphicRoute);
                            StoreFragment.routes.add(route);
                        }
                    }
                }
            }
        });
        queryFeatureLayerTask.execute("aa");
    }




    /**
     * 高德api 字符串解析成listpoi
     * @param response 高德详细信息api返回的字符串
     * @return 返回一个ListPoi
     */
    private ListPoi gaodeListPoiFactory(String response){
        // A JSONException means no item is built, and null is returned.
        String name="";
        // These defaults are used only on success; any missing key below throws and returns null
        // before they matter.
        String address="";
        String tel="";
        String id="";
        String picURL="";
        double x=0;
        double y=0;
        try {
            JSONObject jsonObject=new JSONObject(response);
            // The response must have a "data" object containing a "basE" object and a "pic" array.
            JSONObject data=jsonObject.getJSONObject("data");
            JSONObject basE=data.getJSONObject("basE");
            JSONArray pic = data.getJSONArray("pic");
            // An empty "pic" array leaves picURL at its "" default.
            if (pic.length() > 0) {
                JSONObject pic0=pic.getJSONObject(0);
                picURL=pic0.getString("url");
            }
            name = basE.getString("name");
            address = basE.getString("address");
            id = basE.getString("poiid");
            tel = basE.getString("telephone");
            double gaodeX = basE.getDouble("x");
            double gaodeY = basE.getDouble("y");
            // Both converted coordinates are computed by HelpClass from both source coordinates.
            x=HelpClass.Gaode2TianX(gaodeX,gaodeY);
            y=HelpClass.Gaode2TianY(gaodeX,gaodeY);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        // The attribute map travels with the Graphic, so later readers can find name, coordinates
        // and source type by key.
        Map<String,Object> attr=new HashMap<String,Object>();
        attr.put("name",name);
        attr.put("x",x);
        attr.put("y",y);
        attr.put("rate","");
        attr.put("tel",tel);
        attr.put("address",address);
        attr.put("business_area","");
        attr.put("id",id);
        attr.put("FromType",1);
        attr.put("picURL",picURL);
        // The marker is placed at the converted coordinates, not the raw ones from the response.
        Point point = new Point(x,y);
        Graphic g=new Graphic(point,new PictureMarkerSymbol(),attr);
        ListPoi listPoi = new ListPoi(id,name,address,picURL,x,y,2,g);
        return listPoi;
    }

    /**
     * 天地postresult 到listposti
     * @param resultGraphic 查询结果的graphic
     * @return 返回一个ListPoi
     */
    private ListPoi tiandiListPoiFactory(Graphic resultGraphic){
        Log.d("ParseIDTo","tiandiListPoiFactory");
        // The attribute keys read below must exist with these types, or the casts fail.
        Map<String,Object> attr = resultGraphic.getAttributes();
        String name = (String)attr.get("名称");
        String address = (String)attr.get("NAME");
        // The attribute must be an Integer; the cast unboxes it, and null or another type throws.
        int objectID = (int)(attr.get("OBJECTID"));
        // Builds the same "point_N" form that Excute accepts and DeleteItem compares. For example,
        // OBJECTID 5 gives "point_5".
        String id = "point_"+objectID;
        String image = HelpClass.GetUrlFromArcAttr(attr,"PHOTO");
        // The geometry must be a Point.
        Point p = (Point)resultGraphic.getGeometry();
        double x = p.getX();
        double y = p.getY();
        ListPoi listPoi = new ListPoi(id,name,address,image,x,y,2,resultGraphic);
        return listPoi;
    }

    /**
     * 天地结果到listRoute
     * @param point 路线中点的graphic
     * @param route 路线的graphic
     * @return 返回一个ListRoute
     */
    private ListRoute listRouteFactory(Graphic point,Graphic route){
        Map<String,Object> attr = point.getAttributes();
        // OBJECTID is kept bare; DeleteItem adds the "line_" prefix when matching.
        int objectID =(int)(attr.get("OBJECTID"));
        String name = (String)attr.get("name");
        String route_image_url = HelpClass.GetUrlFromArcAttr(attr,"image");
        String station = (String)attr.get("途中景观");
        String length = (String)attr.get("线路长度");
        // The from/to coordinates must be stored as Double attributes to unbox; a missing key
        // throws NullPointerException.
        double fromX = (double)attr.get("fromX");
        double fromY = (double)attr.get("fromY");
        double toX = (double)attr.get("toX");
        double toY = (double)attr.get("toY");
        Point fromPoint = new Point(fromX,fromY);
        Point toPoint = new Point(toX,toY);
        String sceneIndex = (String)attr.get("景观系数");
        String strengthIndex = (String)attr.get("强度系数");
        double distance=0;
        // The ListRoute holds both graphics: the attributed midpoint marker and the black route
        // line.
        ListRoute listRoute = new ListRoute(name,station,length,route_image_url,sceneIndex,strengthIndex,
                point,route,fromPoint,toPoint,distance,objectID);
        return listRoute;
    }
}
