/*
 * Builds a map screen on a MapView. It stacks tiled base and annotation layers, a dynamic map
 * service layer and four graphics layers, follows the device location, and turns keyword searches
 * and route requests into graphics and fragment switches. Searches and routes run through task
 * objects whose listeners call back into this class. Each callback clears the graphics layers,
 * adds new graphics, fits the view and shows a fragment through the ShowFragment callback. A
 * single tap either selects a search result and opens its info fragment or, while that fragment is
 * up, returns to the empty map fragment.
 */
package com.esri.android.tutorials.mymap;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.LocationDisplayManager;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISDynamicMapServiceLayer;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.tutorials.mymap.tasks.NavigateRouteTask;
import com.esri.android.tutorials.mymap.tasks.QueryTask;
import com.esri.android.tutorials.mymap.tasks.RouteTask;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.tasks.na.ClosestFacilityResult;
import com.esri.core.tasks.na.Route;
import com.esri.core.tasks.na.RouteResult;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;

//地图视图管理类：图层、符号、定位、查询与路线展示
public class MyMapViewManager {

    private static final String TAG = "PlaceSearch";
    /**
     * 存放 当前GPS定位坐标
     */
    public static Point mLocation = null;
    /**
     * Set from the map view once it reports INITIALIZED; public static, so it holds the last map
     * that got that far.
     */
    public static SpatialReference mapSpatialReference = null;
    /**
     * Read once while initMap runs, before the INITIALIZED status arrives, unlike
     * mapSpatialReference.
     */
    public static SpatialReference spatialReference = null;
    /**
     * Target reference (WKID 4490) into which a GPS fix is projected before the first zoom.
     */
    final SpatialReference wm = SpatialReference.create(4490);
    /**
     * Source reference (WKID 4326) in which the raw longitude/latitude of a fix are taken.
     */
    final SpatialReference egs = SpatialReference.create(4326);

    //首次定位时缩放到的分辨率
    double res = 8.58306884765625e-05;

    /**
     * 地图初始化后恢复的地图状态
     */
    private String mMapViewState = "";
    private TiledLayer layer1;//矢量地图图层
    private TiledLayer layer2;//注记图层

    /**
     * Obtained in initGPS and used there only to test whether the GPS provider is on.
     */
    public LocationManager mLocationManager;


    private GraphicsLayer mLocationLayer;

    /**
     * Receives route lines plus start, end, entrance and exit markers from addRouteGraphic.
     */
    private GraphicsLayer mRouteLayer;
    /**
     * Holds search results; it is the only layer that tap hit-testing in getNearestGraphic looks
     * at.
     */
    private GraphicsLayer mPoiLayer;
    /**
     * Emptied before each add in poiSymbolChangedSelected, so it holds at most one highlighted
     * copy of the tapped result.
     */
    private GraphicsLayer mSelectPointLayer;

    /**
     * The last tapped result; the info fragment callbacks read it later, so they act on whatever
     * was selected most recently.
     */
    private Graphic selectedPoi;
    private PictureMarkerSymbol selectPoiSymbol;//选中的单一poi点的symbol

    private PictureMarkerSymbol startSymbol;//起点
    private PictureMarkerSymbol endSymbol;//终点
    private PictureMarkerSymbol enterSymbol;//入口
    private PictureMarkerSymbol exitSymbol;//出口

    private PictureMarkerSymbol poiSymbol;//poi搜索symbol


    /**
     * 页面
     */
    public EmptyFragment mapEmptyFragment;
    /**
     * Its startPoint, endPoint, inBDPoint and outBDPoint feed every routing method that reads
     * them, so it must be set before they run.
     */
    public NavigateFragment navigateFragment;
    public NaviResultFragment naviResultFragment;
    /**
     * Instance filled by getArcserverNaviGraphicAndInfo2 with click style 2.
     */
    public NaviArcserverResultFargment naviArcserverResultFargment1;
    /**
     * Instance filled by getRouteGraphicAndInfo2 with click style 1.
     */
    public NaviArcserverResultFargment naviArcserverResultFargment2;
    public RouteNaviResultfragment routeNaviResultfragment;
    public NavigateTotalResultFragment navigateTotalResultFragment;
    /**
     * Supplies the outer start and end points of the three-leg route in
     * getRouteGraphicAndInfo(int,int).
     */
    public RouteFragment routeFragment;
    /**
     * Supplies FromPoint, ToPoint, routeGraphic, Landsat and Length for the middle leg of that
     * three-leg route.
     */
    public RouteInfoFragment routeInfoFragment;
    public PoiInfoFragment poiInfoFragment;


    public MapView mMapView;
    public Context context;
    /**
     * Every fragment change in this class goes through this callback via show().
     */
    private MyFragmentManager.ShowFragment showFragment;


    /**
     * True while the POI info fragment is shown; the next tap then dismisses it instead of
     * hit-testing.
     */
    private boolean poiInfoFragmentFlag = false;
    LocationDisplayManager ldm;

    /**
     * Chooses which leg fills the first two title slots in getTotalRouteGraphicAndInfo; nothing in
     * this class assigns it.
     */
    public boolean startPointInBD = false;
    /**
     * Set by OnGotoPoi: true for FromType 2 or 3, false for FromType 1.
     */
    public boolean endPointInBD = false;

    /**
     * @param map  A MapView to manipulate.
     * @param ctx  A Context allowing the application to access application-specific
     *             resources.
     * @param show The callback used to show fragments
     */
    public MyMapViewManager(MapView map, Context ctx, MyFragmentManager.ShowFragment show) {
        showFragment = show;
        mMapView = map;
        context = ctx;
        // Runs after the fields are assigned, because initSymbol needs context and initMap and
        // initGPS need mMapView.
        initAll();
    }

    /**
     * Builds every marker symbol by scaling a drawable through HelpClass.zoomDrawable: 62 by 100
     * for route markers, 120 by 120 for the selection highlight and 100 by 100 for search results.
     */
    private void initSymbol() {

        // Context.getDrawable exists only from API 21; older devices go through
        // Resources.getDrawable, and both branches build the same symbols.
        if (Build.VERSION.SDK_INT >= 21) {
            startSymbol = new PictureMarkerSymbol(HelpClass.zoomDrawable(context.getDrawable(R.drawable.icon_st), 62, 100));
            endSymbol = new PictureMarkerSymbol(HelpClass.zoomDrawable(context.getDrawable(R.drawable.icon_en), 62, 100));
            enterSymbol = new PictureMarkerSymbol(HelpClass.zoomDrawable(context.getDrawable(R.drawable.search_rukou), 62, 100));
            exitSymbol = new PictureMarkerSymbol(HelpClass.zoomDrawable(context.getDrawable(R.drawable.search_chukou), 62, 100));
            selectPoiSymbol = new PictureMarkerSymbol(HelpClass.zoomDrawable(context.getDrawable(R.drawable.icon_gcoding), 120, 120));

            poiSymbol = new PictureMarkerSymbol(HelpClass.zoomDrawable(context.getDrawable(R.drawable.icon_gcoding_blue), 100, 100));
        } else {
            startSymbol = new PictureMarkerSymbol(HelpClass.zoomDrawable(context.getResources().getDrawable(R.drawable.icon_st), 62, 100));
            endSymbol = new PictureMarkerSymbol(HelpClass.zoomDrawable(context.getResources().getDrawable(R.drawable.icon_en), 62, 100));
            enterSymbol = new PictureMarkerSymbol(HelpClass.zoomDrawable(context.getResources().getDrawable(R.drawable.search_rukou), 62, 100));
            exitSymbol = new PictureMarkerSymbol(HelpClass.zoomDrawable(context.getResources().getDrawable(R.drawable.search_chukou), 62, 100));
            selectPoiSymbol = new PictureMarkerSymbol(HelpClass.zoomDrawable(context.getResources().getDrawable(R.drawable.icon_gcoding), 120, 120));

            poiSymbol = new PictureMarkerSymbol(HelpClass.zoomDrawable(context.getResources().getDrawable(R.drawable.icon_gcoding_blue), 100, 100));

        }

    }

    /**
     * 初始化所有图层和GPS
     */
    private void initAll() {

        /**
         * 初始化公共类
         */
        initSymbol();
        /**
         * 初始化地图
         */
        initMap();

        /**
         * 初始化GPS
         */
        initGPS();

    }

    /**
     * 初始化地图
     */
    private void initMap() {

        //初始化图层

        layer1 = new TiledLayer(TiledLayer.TianDiTuTiledMapServiceType.VEC_C);          // 添加天地图矢量地图
        layer2 = new TiledLayer(TiledLayer.TianDiTuTiledMapServiceType.CVA_C);          // 添加天地图注记
        mLocationLayer = new GraphicsLayer();
        mRouteLayer = new GraphicsLayer();
        mPoiLayer = new GraphicsLayer();
        mSelectPointLayer = new GraphicsLayer();

        // Layers draw in the order they are added: base tiles, annotation, the dynamic service,
        // then the graphics layers. The selection layer goes last, so the highlight sits above
        // search markers.
        mMapView.addLayer(layer1);
        mMapView.addLayer(layer2);
        mMapView.addLayer(new ArcGISDynamicMapServiceLayer(
                context.getResources().getString(R.string.MapServiceURL)));
        mMapView.addLayer(mLocationLayer);
        mMapView.addLayer(mRouteLayer);
        mMapView.addLayer(mPoiLayer);
        mMapView.addLayer(mSelectPointLayer);

        // Only the map's own INITIALIZED event matters here: it records the map's spatial
        // reference and restores any saved view state.
        mMapView.setOnStatusChangedListener(new OnStatusChangedListener() {
            public void onStatusChanged(Object source, STATUS status) {
                // Check source and status of event
                if ((source == mMapView)
                        && (status == STATUS.INITIALIZED)) {
                    // Get the map's spatial reference
                    mapSpatialReference = mMapView.getSpatialReference();
                    // restoreState runs whenever the field is non-null; the field starts as an
                    // empty string.
                    if (mMapViewState == null) {
                        Log.i(TAG,"MapView.setOnStatusChangedListener() status="+ status.toString());
                    } else {
                        mMapView.restoreState(mMapViewState);
                    }
                }
            }
        });

        spatialReference = mMapView.getSpatialReference();

        // Taps are forwarded as screen pixel coordinates to onSingleTapMethon.
        mMapView.setOnSingleTapListener(new OnSingleTapListener() {

            private static final long serialVersionUID = 1L;

            public void onSingleTap(float x, float y) {

                onSingleTapMethon(x, y);
            }
        });

    }

    /**
     * The map's LocationDisplayManager delivers fixes to MyLocationListener and pans to each new
     * location. The system LocationManager is only used to check whether the GPS provider is
     * enabled.
     */
    private void initGPS() {

        // Get the location manager
        mLocationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);

        ldm = mMapView.getLocationDisplayManager();
        ldm.setLocationListener(new MyLocationListener());
        ldm.setAutoPanMode(LocationDisplayManager.AutoPanMode.LOCATION);
        // Started after the listener and pan mode are set, so the first fix already reaches
        // MyLocationListener.
        ldm.start();

        // When GPS is off at startup, the user gets a dialog that leads to the location settings.
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
        }

    }

    /**
     * Stores every fix in the static mLocation and zooms the map only on the first one.
     */
    private class MyLocationListener implements LocationListener {

        public MyLocationListener() {
        }

        public void onLocationChanged(final Location loc) {
            if (loc == null)
                return;
            // First-fix detection depends on mLocation being null. Because the field is static, a
            // fix stored by an earlier instance suppresses this zoom.
            boolean isFirstFix = (mLocation == null);
            // x is longitude and y is latitude, matching the egs reference used for projection
            // below.
            mLocation = new Point(loc.getLongitude(), loc.getLatitude());//WGS-84经纬度坐标
            if (isFirstFix) {

                //zoom to resolution.
                Point p = (Point)GeometryEngine.project(mLocation, egs, wm);
                // Centres on the projected point at the fixed resolution res, which is given in
                // units of the wm reference.
                mMapView.zoomToResolution(p, res);
            }

        }

        /**
         * Losing the provider shows a toast and repeats the settings dialog.
         */
        public void onProviderDisabled(String provider) {
            Toast.makeText(context.getApplicationContext(),"GPS Disabled", Toast.LENGTH_SHORT).show();
            buildAlertMessageNoGps();

        }

        public void onProviderEnabled(String provider) {
            Toast.makeText(context.getApplicationContext(),"GPS Enabled", Toast.LENGTH_SHORT).show();
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Builds a non-cancelable dialog whose single button opens the system location source settings
     * screen.
     */
    public void buildAlertMessageNoGps() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Please enable your GPS before proceeding")
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                context.startActivity(new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Taps are ignored until the map has loaded.
     */
    private void onSingleTapMethon(float x, float y) {
        if (mMapView.isLoaded()) {

            if(!poiInfoFragmentFlag){
                // The Point carries screen pixels, not map coordinates; getNearestGraphic compares
                // it against screen positions.
                Point identifyPoint = new Point(x, y);
                poiSymbolChangedSelected(getNearestGraphic(identifyPoint));
            }else{
                // Going back to the empty fragment clears the flag, so the tap that closes the
                // info fragment never selects a new result.
                show(mapEmptyFragment);//返回空白的地图页面
                poiInfoFragmentFlag = false;
            }
        }
    }

    /**
     * Takes an ID from mPoiLayer, draws a highlighted copy, centres on it and fills the info
     * fragment. Fields are chosen according to the graphic's FromType attribute, which must be
     * present as an Integer, or unboxing throws.
     */
    public void poiSymbolChangedSelected(int idOfPoiGraphic) {

        // -10086 is the "nothing hit" value returned by getNearestGraphic; no selection change
        // happens then.
        if (idOfPoiGraphic != -10086) {
            // Drops the previous highlight before adding the new one.
            mSelectPointLayer.removeAll();
            Graphic selectPoiGraphic = mPoiLayer.getGraphic(idOfPoiGraphic);
            Geometry geometry = selectPoiGraphic.getGeometry();

            selectedPoi = selectPoiGraphic;//存储选中的poi位点状态
            Map<String, Object> attr = selectPoiGraphic.getAttributes();

            for (String key :attr.keySet()
                    ) {
                Log.d("map",key);
            }

            // A new graphic with the same geometry and attributes but the highlight symbol; the
            // original stays unchanged in mPoiLayer.
            Graphic newGraphic = new Graphic(geometry, selectPoiSymbol, attr);

            mSelectPointLayer.addGraphic(newGraphic);

            // Only point geometries are centred on, with animation.
            if (geometry.getType() == Geometry.Type.POINT) {
                mMapView.centerAt((Point) geometry, true);
            }

            String UID = getSelectPoiID(selectedPoi);
            // stutas is 1 when the result's UID is already in StoreFragment.ids and 0 otherwise;
            // the info fragment receives it.
            int stutas = StoreFragment.ids.contains(UID)?1:0;

            //   FromType用于定义graphic的数据类型 1 为高德服务器 2为post云 3为移动arcserver

            int type = (int) attr.get("FromType");

            //高德POI
            if (type == 1) {
                // FromType 1: name, address, rate, tel and picURL map straight to the fragment's
                // title, address, rating, info and picture.
                showPoiInfoFragment(
                        (String) attr.get("name"),
                        (String) attr.get("address"),
                        (String) attr.get("rate"),
                        (String) attr.get("tel"),
                        (String) attr.get("picURL"),
                        stutas,
                        selectedPoi
                );
            } else if (type == 2) {
                //post数据
                String name = (String) attr.get("名称");
                // FromType 2: the "NAME" attribute fills the address slot, the rating is empty and
                // info shows the elevation in metres. A FromType other than 1, 2 or 3 sets the
                // highlight and selection but opens no fragment.
                String address = (String) attr.get("NAME");
                String rate = "";
                String info = "海拔:" + attr.get("ELEVATION")+"米";

                // Picture URL comes from the "PHOTO" attribute through
                // HelpClass.GetUrlFromArcAttr.
                String pic_url = HelpClass.GetUrlFromArcAttr(attr, "PHOTO");

                showPoiInfoFragment(
                        name, address, rate, info, pic_url, stutas, selectedPoi
                );
            } else if (type == 3) {
                //移动线状数据
                String name = (String) attr.get("name");
                // FromType 3: the route length attribute fills the address slot, the "type"
                // attribute the rating, and info joins two coefficient attributes.
                String address = (String) attr.get("线路长度");
                String rate = (String) attr.get("type");
                String pic_url = HelpClass.GetUrlFromArcAttr(attr, "image");
                String info = "景观:" + (String) attr.get("景观系数") + "  强度:" + (String) attr.get("强度系数");
                showPoiInfoFragment(
                        name, address, rate, info, pic_url, stutas, selectedPoi

                );
            }
        }
    }

    /**
     * Builds the storage key of a result: FromType 2 gives "point_" plus OBJECTID (OBJECTID 17
     * gives "point_17"). FromType 1 gives the raw "id" attribute, FromType 3 gives "line_" plus
     * OBJECTID, and any other type gives an empty string.
     */
    private String getSelectPoiID(Graphic poi) {
        int type = (int) poi.getAttributes().get("FromType");
        String UID = "";
        //post数据
        if (type == 2) {
            int id = (int) poi.getAttributes().get("OBJECTID");
            UID = "point_" + String.valueOf(id);

        } else if (type == 1) {
            //高德数据
            UID = (String) selectedPoi.getAttributes().get("id");
        } else if (type == 3) {
            //移动arcmap线状数据
            int id = (int) selectedPoi.getAttributes().get("OBJECTID");
            UID = "line_" + String.valueOf(id);
        }

        return UID;

    }

    /**
     * Returns the ID of the first point graphic, in getGraphicIDs order, whose screen position
     * lies strictly inside an 80 by 80 pixel square centred on the touch. Non-point graphics are
     * skipped, and a null ID array or no hit gives -10086.
     */
    private int getNearestGraphic(Point touchScreenPoint) {

        // Each candidate is converted to screen space below, so the hit box stays 40 pixels wide
        // at any zoom.
        int[] graphicIDs = mPoiLayer.getGraphicIDs();
        if (graphicIDs != null) {
            for (int index = 0; index < graphicIDs.length; index++) {
                Graphic g = mPoiLayer.getGraphic(graphicIDs[index]);
                if (g.getGeometry().getType() == Geometry.Type.POINT) {
                    Point p = mMapView.toScreenPoint((Point) g.getGeometry());
                    // Touch at (100, 200) gives the box x 60 to 140 and y 160 to 240, both bounds
                    // excluded.
                    int xMax = (int) touchScreenPoint.getX() + 40;
                    int xMin = (int) touchScreenPoint.getX() - 40;
                    int yMax = (int) touchScreenPoint.getY() + 40;
                    int yMin = (int) touchScreenPoint.getY() - 40;
                    // A marker at (130, 170) is a hit; one at (140, 200) is not, because x must be
                    // below 140.
                    if ((p.getX() < xMax) && (p.getX() > xMin) && (p.getY() < yMax) && (p.getY() > yMin)) {
                        return graphicIDs[index];
                    }
                }
            }
        } else {
            return -10086;
        }


        return -10086;

    }


    /**
     * 高德驾车路径导航
     * @param RouteType
     */
    public void getRouteGraphicAndInfo(int RouteType) {
        // Exceptions from creating or starting the task are printed and go no further.
        try {

            // The progress dialog shown here is hidden by removeGraphicLayer when a result is
            // drawn.
            showProgressDialog();
            // Routes between navigateFragment's start and end points; the listener has to be
            // registered before StartRouteTask below.
            RouteTask tsk = new RouteTask(navigateFragment.startPoint, navigateFragment.endPoint);
            tsk.AddOnGetRouteResultListen(new RouteTask.OnGetRouteReultListener() {
                @Override
                public void ExcuteResult(Graphic g, String title, String info) {

                  // Replaces any earlier route with this line plus start and end markers before
                  // switching fragments.
                  addStartToEndGraphic(g);

                    //重设InfoTitle
                    naviResultFragment.SetInfoTitle(title, info);
                    //跳转页面
                    show(naviResultFragment);

                }

                @Override
                public void ExcuteClosestResult(Route route) {

                }
            });


            tsk.StartRouteTask(RouteType);


        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * 调用arcserver的查询开始到目的地的距离，改变fragment内容为步行两个界面
     * @param RouteType
     */
    public void getRouteGraphicAndInfo2(int RouteType) {
        // Same route request as getRouteGraphicAndInfo, but the result goes to
        // naviArcserverResultFargment2.
        try {

            showProgressDialog();
            RouteTask tsk = new RouteTask(navigateFragment.startPoint, navigateFragment.endPoint);
            tsk.AddOnGetRouteResultListen(new RouteTask.OnGetRouteReultListener() {
                @Override
                public void ExcuteResult(Graphic g, String title, String info) {

                    //清除以前的路线 显示新的路线和起点终点
                    addStartToEndGraphic(g);

                    //重设InfoTitle
                    naviArcserverResultFargment2.SetInfoTitle(title, info,title, info);
                    // Style 1 is set on this instance and style 2 on naviArcserverResultFargment1.
                    naviArcserverResultFargment2.SetOnclickStyle(1);
                    //跳转页面
                    show(naviArcserverResultFargment2);

                }

                @Override
                public void ExcuteClosestResult(Route route) {

                }
            });


            tsk.StartRouteTask(RouteType);


        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * 在地图中画出起点到终点的路线图
     * @param route
     */
    private void addStartToEndGraphic(Graphic route) {
        //新建一个Graphic数组，然后确定终点和起点的图形符号，再添加到图层中
        ArrayList<Graphic> graphicArrayList = new ArrayList<Graphic>();
        // Markers are built from navigateFragment's current points, so these must still be the
        // points the route was requested for.
        Graphic startPointGraphic = new Graphic(navigateFragment.startPoint, startSymbol);
        Graphic endPointGraphic = new Graphic(navigateFragment.endPoint, endSymbol);

        // addRouteGraphic adds graphics in list order, so the line goes in before the two markers.
        graphicArrayList.add(route);//路线
        graphicArrayList.add(startPointGraphic);
        graphicArrayList.add(endPointGraphic);

        addRouteGraphic(graphicArrayList);
    }



    /**
     * 完全调用arcserver的服务。查询起点终点对应的步行路线，并在该fragment中改变展示的结果。
     */
    public void getArcserverNaviGraphicAndInfo2() {
        // Requests a route between navigateFragment's start and end points from
        // NavigateRouteTask's ArcServer routing. Only the first returned route is used, so an
        // empty route list throws in the callback.
        showProgressDialog();
        NavigateRouteTask arcserverNavi = new NavigateRouteTask(navigateFragment.startPoint, navigateFragment.endPoint);
        arcserverNavi.AddOnGetRouteResultListener(new NavigateRouteTask.OnGetRouteResultListener() {
            @Override
            public void OnGetRouteResult(RouteResult result) {
                DecimalFormat df = new DecimalFormat("0.00");
                // Kilometres are formatted to two decimals, so 3.14159 becomes "3.14" and 0.5
                // becomes "0.50".
                String length = df.format(result.getRoutes().get(0).getTotalKilometers());
                String title = "步行" + length + "公里";
                String info = "从出发点沿步道至目的地";
                Graphic route = new Graphic(result.getRoutes().get(0).getRouteGraphic().getGeometry(), new SimpleLineSymbol(0xff000000, 5));

                addStartToEndGraphic(route);
                // The four arguments come in info, title order, the reverse of the title, info
                // order used for naviArcserverResultFargment2.
                naviArcserverResultFargment1.SetInfoTitle(info,title,info,title);
                naviArcserverResultFargment1.SetOnclickStyle(2);
                show(naviArcserverResultFargment1);

            }

            @Override
            public void OnGetClosestFacilityResult(ClosestFacilityResult result) {

            }
        });

        arcserverNavi.StartArcServerRouting();
    }

    /**
     * 调用登山接口查询出入口，并通过驾车和步行图层展示。在navigateTotalResultFragment中展示信息。
     * @param RouteType
     */
    public void getTotalRouteGraphicAndInfo(int RouteType) {
        // Two chained requests: a closest-facility search from inBDPoint finds a walking route to
        // the nearest entrance, then a RouteTask runs from outBDPoint to that entrance. Nothing is
        // drawn until both have answered.
        try {
            showProgressDialog();
            Point pointInBD = navigateFragment.inBDPoint;
            Point outBDPoint = navigateFragment.outBDPoint;
            // Captured by both nested callbacks and filled across the two stages before
            // addRouteGraphic draws it.
            ArrayList<Graphic> resultRouteGraphis = new ArrayList<Graphic>();
           final NavigateRouteTask closestEntranceTask = new NavigateRouteTask(pointInBD);
            closestEntranceTask.AddOnGetRouteResultListener(new NavigateRouteTask.OnGetRouteResultListener() {
                @Override
                public void OnGetRouteResult(RouteResult result) {

                }

                @Override
                public void OnGetClosestFacilityResult(ClosestFacilityResult result) {


                    //设置最近的入口Graphic
                    try {

                        DecimalFormat df = new DecimalFormat("0.00");
                        String length = df.format(result.getRoutes().get(0).getTotalKilometers());
                        Graphic routeGraphic = result.getRoutes().get(0).getRouteGraphic();
                        // The route's Name attribute is split on '-' and its second part names the
                        // entrance, so "A-B" gives "B". A name with no '-' makes index 1 out of
                        // range.
                        String routeString = (String) routeGraphic.getAttributeValue("Name");
                        final String titleBD = "步行"+length+"公里";
                        final String infoBD = "从出发点沿登山步道至"+routeString.split("-")[1]+"出入口";
                      Point extrancePoint;
                        // The entrance is the last vertex of the walking route; a route polyline
                        // with no vertices falls back to pointInBD itself.
                        if(((Polyline)routeGraphic.getGeometry()).getPointCount() == 0){
                            extrancePoint = pointInBD;

                        }else {
                            extrancePoint = ((Polyline)routeGraphic.getGeometry()).getPoint(((Polyline)routeGraphic.getGeometry()).getPointCount()-1);
                        }
                        Graphic extranceGraphic = new Graphic(extrancePoint,enterSymbol);
                        Graphic endGraphic =new Graphic(navigateFragment.endPoint,endSymbol);
                        Graphic startGraphic = new Graphic(navigateFragment.startPoint,startSymbol);
                        // Restyles the walking route as an opaque black line, like the ArcServer
                        // walking route.
                        Graphic route = new Graphic(result.getRoutes().get(0).getRouteGraphic().getGeometry(), new SimpleLineSymbol(0xff000000, 5));
                      //添加提示的信息 resultRouteGraphis

                        resultRouteGraphis.add(route);
                        resultRouteGraphis.add(extranceGraphic);
                        resultRouteGraphis.add(endGraphic);
                        resultRouteGraphis.add(startGraphic);
                        // Second stage: the other leg from outBDPoint to the entrance, requested
                        // with the caller's RouteType. Its IOException is caught below.
                        RouteTask tsk = new RouteTask(navigateFragment.outBDPoint, extrancePoint);
                        tsk.AddOnGetRouteResultListen(new RouteTask.OnGetRouteReultListener() {
                            @Override
                            public void ExcuteResult(Graphic g, String title, String info) {

                                // Inserted at index 0, so the final order is the second-stage leg,
                                // walking route, entrance, end, start.
                                resultRouteGraphis.add(0, g);
                                addRouteGraphic(resultRouteGraphis);
                                // When the start is outside the area, the second-stage leg fills
                                // the first slots and the walking leg the second. Otherwise they
                                // swap, and the walking leg's text always comes in info, title
                                // order.
                                if(!startPointInBD){

                                    navigateTotalResultFragment.SetInfoTitle(title,info,infoBD,titleBD);

                                }else {
                                    navigateTotalResultFragment.SetInfoTitle(infoBD,titleBD,title,info);
                                }

                                show(navigateTotalResultFragment);

                            }

                            @Override
                            public void ExcuteClosestResult(Route route) {

                            }
                        });


                        tsk.StartRouteTask(RouteType);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    

                }
            });

            // Only starts the first stage; the second is started from inside its callback.
            closestEntranceTask.StartArcServerClosestFacility();

        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * 展示开车或者骑车路径，并在routeNaviResultfragment中展示信息。
     * @param RouteTypeGoto 首先开车到达或者骑车到达
     * @param RouteTypeComeBack 其次走路或者是骑车返回
     */
    public void getRouteGraphicAndInfo(int RouteTypeGoto,int RouteTypeComeBack) {

        // Draws a three-leg trip: startPoint to FromPoint with RouteTypeGoto, the prepared
        // routeGraphic from FromPoint to ToPoint, then ToPoint to endPoint with RouteTypeComeBack.
        // The legs are requested one after the other.
        try {

            showProgressDialog();

            ArrayList<Graphic> graphicArrayList = new ArrayList<Graphic>();
            Graphic startPointGraphic = new Graphic(routeFragment.startPoint, startSymbol);
            Graphic endPointGraphic = new Graphic(routeFragment.endPoint, endSymbol);
            Graphic rukouPointGraphic = new Graphic(routeInfoFragment.FromPoint, enterSymbol);
            Graphic chukouPointGraphic = new Graphic(routeInfoFragment.ToPoint, exitSymbol);


            graphicArrayList.add(startPointGraphic);
            graphicArrayList.add(endPointGraphic);
            graphicArrayList.add(chukouPointGraphic);
            graphicArrayList.add(rukouPointGraphic);
            // The prepared middle route goes to index 0, ahead of the four markers.
            graphicArrayList.add(0,routeInfoFragment.routeGraphic);


            // The first leg runs from the outer start to the entrance point.
            RouteTask tsk = new RouteTask(routeFragment.startPoint, routeInfoFragment.FromPoint);
            tsk.AddOnGetRouteResultListen(new RouteTask.OnGetRouteReultListener() {
                @Override
                public void ExcuteResult(Graphic g, String title, String info) {

                    Graphic graphic = new Graphic(g.getGeometry(), new SimpleLineSymbol(0xffff0000, 5));//red color route
                    graphicArrayList.add(0, graphic);

                    // Results are stored as plain fields: title/info from the first leg,
                    // title1/info1 from routeInfoFragment's Landsat and Length.
                    routeNaviResultfragment.title = title;
                    routeNaviResultfragment.info = info;
                    routeNaviResultfragment.title1= routeInfoFragment.Landsat;
                    routeNaviResultfragment.info1=routeInfoFragment.Length;

                    try {

                        // Started only after the first leg returns, so the two requests never run
                        // at the same time.
                        RouteTask task = new RouteTask(routeInfoFragment.ToPoint,routeFragment.endPoint);
                        task.AddOnGetRouteResultListen(new RouteTask.OnGetRouteReultListener() {
                            @Override
                            public void ExcuteResult(Graphic g, String title, String info) {
                                // The return leg keeps its own symbol. Final draw order: return
                                // leg, first leg, middle route, then start, end, exit and entrance
                                // markers.
                                graphicArrayList.add(0,g);
                                routeNaviResultfragment.title2 = title;
                                routeNaviResultfragment.info2=info;
                                addRouteGraphic(graphicArrayList);
                                show(routeNaviResultfragment);

                            }

                            @Override
                            public void ExcuteClosestResult(Route route) {

                            }
                        });
                        Log.d("routeNavi","start2");
                        task.StartRouteTask(RouteTypeComeBack);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void ExcuteClosestResult(Route route) {

                }
            });

            tsk.StartRouteTask(RouteTypeGoto);

        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }



    /**
     * 文本框搜索信息
     * 开放接口
     *
     * @param keyWord 关键字
     * @param drawable
     */
    public void StartQueryFromKeyWord(String keyWord, int drawable) {

        // Searches the keyword inside the current view with 80 by 80 markers built from the given
        // drawable resource; results go to addPoiGraphic.
        showProgressDialog();
        PictureMarkerSymbol sms;

        if (Build.VERSION.SDK_INT >= 21) {
            sms = new PictureMarkerSymbol(HelpClass.zoomDrawable(context.getDrawable(drawable), 80, 80));
        } else {
            sms = new PictureMarkerSymbol(HelpClass.zoomDrawable(context.getResources().getDrawable(drawable), 80, 80));
        }

        Envelope env = new Envelope();
        // Copies the bounding box of the visible extent; it is passed to QueryTask as xmax, ymax,
        // xmin, ymin.
        mMapView.getExtent().queryEnvelope(env);

//得到当前地图的区域范围

        QueryTask queryTask = new QueryTask(env.getXMax(), env.getYMax(), env.getXMin(), env.getYMin(), keyWord, sms, poiSymbol);
        Log.d("onSearch", "StartSearch");
        queryTask.AddOnFinishGraphicListListener(new QueryTask.OnFinishGraphicListListener() {
            @Override
            public void OnFinishGraphic(ArrayList<Graphic> graphicList) {
                //增加到图片中去
                addPoiGraphic(graphicList);
            }
        });
        queryTask.StartQueryTask();
    }

    /**
     * 开放接口
     *
     * @param keyWord  查询关键字
     * @param drawable 查询出来的设施图标
     */
    public void StartQueryBDPOi(String keyWord, int drawable) {

        // Same search as StartQueryFromKeyWord but with 50 by 50 markers, and results go through
        // addBDPoiGraphic, which keeps only FromType 2 points.
        showProgressDialog();
        PictureMarkerSymbol sms;

        if (Build.VERSION.SDK_INT >= 21) {
            sms = new PictureMarkerSymbol(HelpClass.zoomDrawable(context.getDrawable(drawable), 50, 50));
        } else {
            sms = new PictureMarkerSymbol(HelpClass.zoomDrawable(context.getResources().getDrawable(drawable), 50, 50));
        }

        Envelope env = new Envelope();
        mMapView.getExtent().queryEnvelope(env);

        //得到当前地图的区域范围

        QueryTask queryTask = new QueryTask(env.getXMax(), env.getYMax(), env.getXMin(), env.getYMin(), keyWord, sms, poiSymbol);
        queryTask.AddOnFinishGraphicListListener(new QueryTask.OnFinishGraphicListListener() {
            @Override
            public void OnFinishGraphic(ArrayList<Graphic> graphicList) {
                //增加到图片中去
                addBDPoiGraphic(graphicList);
            }
        });
        queryTask.StartQueryTask();

    }

    /**
     * 搜索移动的Arcserver
     *
     * @param keyWord  名称查询
     * @param drawable 设施
     */
    public void StartQueryArcserver(String keyWord, int drawable) {

        // Same as StartQueryFromKeyWord except that the query runs through
        // StartArcServerQueryTask.
        showProgressDialog();
        PictureMarkerSymbol sms;

        if (Build.VERSION.SDK_INT >= 21) {
            sms = new PictureMarkerSymbol(HelpClass.zoomDrawable(context.getDrawable(drawable), 80, 80));
        } else {
            sms = new PictureMarkerSymbol(HelpClass.zoomDrawable(context.getResources().getDrawable(drawable), 80, 80));
        }

        Envelope env = new Envelope();
        mMapView.getExtent().queryEnvelope(env);
        QueryTask queryTask = new QueryTask(env.getXMax(), env.getYMax(), env.getXMin(), env.getYMin(), keyWord, sms, poiSymbol);
        queryTask.AddOnFinishGraphicListListener(new QueryTask.OnFinishGraphicListListener() {
            @Override
            public void OnFinishGraphic(ArrayList<Graphic> graphicList) {
                //增加到图片中去
                addPoiGraphic(graphicList);
            }
        });
        queryTask.StartArcServerQueryTask();
    }


    /**
     * 加载抽象图层到地图中去
     *
     * @param graphicList
     */
    private void addPoiGraphic(ArrayList<Graphic> graphicList) {
        //抽象图层中添加数据
        removeGraphicLayer();
        // Only point geometries widen the extent, but every graphic is added to mPoiLayer.
        Envelope extent = new Envelope();
        Point center;
        Graphic g;
        for (int i = 0; i < graphicList.size(); i++) {

            g = graphicList.get(i);
            if (g.getGeometry().getType() == Geometry.Type.POINT) {
                extent.merge((Point) g.getGeometry());
            }
            mPoiLayer.addGraphic(g);
        }
        // Fits the result points with a padding of 20000 and animation, then recentres and zooms
        // below.
        mMapView.setExtent(extent, 20000, true);

        center = extent.getCenter();
        try {
            // centerAndZoom takes latitude first, so the centre's y is passed before its x.
            mMapView.centerAndZoom(center.getY(), center.getX(), 0.5f);
        } catch (Exception e) {

            e.printStackTrace();
        }


    }

    /**
     * 加载抽象图层到地图中去
     *
     * @param graphicList
     */
    private void addBDPoiGraphic(ArrayList<Graphic> graphicList) {
        // Unlike addPoiGraphic, graphics that are not FromType 2 points are dropped entirely, and
        // each graphic must carry an Integer FromType.
        removeGraphicLayer();
        //抽象图层中添加数据
        Envelope extent = new Envelope();
        Graphic g;
        int type;
        for (int i = 0; i < graphicList.size(); i++) {
            g = graphicList.get(i);

            type = (int) g.getAttributes().get("FromType");
            if (g.getGeometry().getType() == Geometry.Type.POINT && type == 2) {
                extent.merge((Point) g.getGeometry());

                mPoiLayer.addGraphic(g);

            }

        }

        // Padding here is 200, not the 20000 used by addPoiGraphic.
        mMapView.setExtent(extent, 200, true);

    }

    /**
     * 将制定的线加载到抽象图层的线层中去
     *
     * @param graphicList
     */
    public void addRouteGraphic(ArrayList<Graphic> graphicList) {
        // Graphics that are not points are treated as polylines, and their envelopes are merged
        // into the extent through the reused temp_extent. Point markers are drawn but do not widen
        // the extent. If an exception is thrown, graphics added before it stay on the layer and
        // the extent is left unchanged.
        try {
            removeGraphicLayer();
            Envelope extent = new Envelope();
            Envelope temp_extent = new Envelope();
            Graphic g;
            for (int i = 0; i < graphicList.size(); i++) {
                g = graphicList.get(i);

                if (g.getGeometry().getType() != Geometry.Type.POINT) {
                    Polyline _polyline;
                    _polyline =(Polyline) g.getGeometry();
                    _polyline.queryEnvelope(temp_extent);
                    extent.merge(temp_extent);
                }

                mRouteLayer.addGraphic(g);
            }


            mMapView.setExtent(extent, 200, true);

        } catch (Exception ex) {

        }

    }

    /**
     * 将抽象图层清空
     */
    private void removeGraphicLayer() {


        // Every drawing method calls this first, so this is where the progress dialog from
        // showProgressDialog is hidden.
        if (location2.dialog.isShowing()) {
            location2.dialog.hide();
        }

        // The location layer is not cleared; only selection, search and route graphics are.
        mSelectPointLayer.removeAll();
        mPoiLayer.removeAll();
        mRouteLayer.removeAll();


    }

    /**
     * Registers a listener on the info fragment that carries the values to display and handles its
     * actions. Go-to sets the destination, and store or cancel adds or deletes the selected
     * result's UID through ParseIDToListItem.
     */
    private void showPoiInfoFragment(final String title, final String address, final String rating, final String info, final String pic_url, final int status, final Graphic graphic_) {


        poiInfoFragment.AddOnSetFragmentContextListener(new PoiInfoFragment.OnSetFragmentContextListener() {
            @Override
            public void SetContext() {
                poiInfoFragment.SetFragmentContext(title, address, rating, info, pic_url, status, graphic_);
            }

            @Override
            public void OnGotoPoi(String name) {
                // The destination is the selected result's name and geometry, cast to Point.
                navigateFragment.TxtEnd = name;//写明目的地
                navigateFragment.endPoint = (Point) selectedPoi.getGeometry();//选中的poi点的position
                // FromType 2 and 3 mark the destination as inside the area, FromType 1 as outside;
                // other types leave endPointInBD unchanged.
                int type = (int) selectedPoi.getAttributes().get("FromType");
                /**
                 * 判断是室内Graphic 还是室外Graphic
                 */
                if (type == 2 || type == 3) {
                    //传递的是室内 移动或者post
                    endPointInBD = true;
                } else if (type == 1) {
                    //传递的是室外高德
                    endPointInBD = false;
                }
                show(navigateFragment);//展示导航页面
            }

            @Override
            public void OnStore() {
                String UID = getSelectPoiID(selectedPoi);
                ParseIDToListItem p = new ParseIDToListItem();
                p.Excute(UID);
            }

            @Override
            public void OnCancelStore() {
                String UID = getSelectPoiID(selectedPoi);
                ParseIDToListItem p = new ParseIDToListItem();
                p.DeleteItem(UID);
            }
        });

        show(poiInfoFragment);
        // Set after showing, so the next map tap closes this fragment instead of selecting.
        poiInfoFragmentFlag = true;


    }

    private void show(Fragment fragment) {

        // The only path by which this class changes fragments.
        showFragment.show(fragment);

    }

    private void showProgressDialog() {

        // Shown when a request starts and hidden by removeGraphicLayer when results are drawn.
        location2.dialog.show();

    }


}
