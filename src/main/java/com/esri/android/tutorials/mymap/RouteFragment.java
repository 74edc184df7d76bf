/*
 * Lets the user pick a start point, an end point and a hiking duration, then lists the routes that
 * match. The OK button first checks that both place labels differ from their prompt strings. It
 * then shows a progress dialog and, on the first run, queries route graphics through a QueryTask,
 * whose callback splits the results into point and line graphics and builds the list. Later runs
 * rebuild the list from the cached graphics using the current duration. Row taps, the back button
 * and both place labels go to the OnRouteFragmentListener, which must be set before any of these
 * clicks because on starts as null.
 */
package com.esri.android.tutorials.mymap;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.android.tutorials.mymap.ImageService.Util;
import com.esri.android.tutorials.mymap.tasks.QueryTask;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RouteFragment extends Fragment implements StartEndPointAddable{
    public static final String STRPOSITIONSTR = "请输入登山出发点";
    public static final String ENDPOSITIONSTR="请输入返回目的地";
    public OnRouteFragmentListener on;
    private Bitmap mRouteImage = null;
    private ImageButton btn_back;
    private Button btn_ok;
    /**
     * Hour count that a route must match; 1 matches the spinner's first entry at position 0.
     */
    private int time=1;
    private TextView startPositionTxv;
    private TextView endPositionTxv;
    private ListView MyListView;
    private String mRouteImageUrl = "";
    /**
     * Read from MyMapViewManager.mLocation once when the fragment object is created. setStartPoint
     * replaces it, and each list rebuild measures distances from the current value.
     */
    public Point startPoint =MyMapViewManager.mLocation;
    public Point endPoint;
    public String duringTime="请输入登山时长";
    /**
     * startPosition and endPosition start equal to the prompt constants. The OK handler compares
     * them with equals, so the search runs only after both have been given other text.
     */
    public String startPosition=STRPOSITIONSTR;
    public String endPosition=ENDPOSITIONSTR;
    private List<String>data_list;
    private View view;
    private Spinner spinner;
    private List<ListRoute> routeList=new ArrayList<ListRoute>();
    private List<Graphic> linelist=new ArrayList<Graphic>();
    /**
     * Raw query result. While it is empty, OK reruns the query; otherwise the cached split lists
     * are reused.
     */
    private List<Graphic>graphicList=new ArrayList<>();
    /**
     * Filled by getPointLineList and read pairwise by index: the i-th point graphic is matched
     * with the i-th line graphic.
     */
    private List<Graphic>graphicListPoint=new ArrayList<>();
    private List<Graphic>graphicListLine=new ArrayList<>();
    @Override
    public void setStartPoint(Point point){
        this.startPoint=point;
    }

    @Override
    public void setEndPoint(Point point) {
        this.endPoint = point;
    }

    /**
     * Host callbacks for navigation, list display and search; this fragment calls the back, start,
     * end and route-info ones.
     */
    public interface OnRouteFragmentListener{
		void OnShowStartPosisionFragment();
		void OnShowEndPosisionFragment();
		void OnShowListRoute(ArrayList<Graphic> graphics);
		void OnShowRouteInfoFragment(ListRoute listRoute,Graphic linelist);
		void onBack();
		void onSearch(String name);
	}
	public void AddRouteFragmentListener(OnRouteFragmentListener on)
	{
		this.on = on;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view= inflater.inflate(R.layout.route, container, false);
        startPositionTxv= (TextView) view.findViewById(R.id.tv_route_start);
        endPositionTxv= (TextView) view.findViewById(R.id.tv_route_destination);

        MyListView=(ListView)view.findViewById(R.id.list_route);
        btn_back=(ImageButton)view.findViewById(R.id.route_back);
        btn_ok=(Button)view.findViewById(R.id.route_ok);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                on.onBack();
            }
        });
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(startPosition.equals(STRPOSITIONSTR)||endPosition.equals(ENDPOSITIONSTR)) {
                    Toast.makeText(getActivity(), "请输入出发点及终点", Toast.LENGTH_SHORT).show();
                }
                else {
                    // Hidden again at the end of getTimeDistanceSortRouteList, once the new
                    // adapter is set.
                    location2.dialog.show();
                    if(graphicList.size()<=0) {
                        setGetRouteListTask().GetLineInfoList("\"type\" = '主线（推荐)'");
                    }
                    else {
                        getTimeDistanceSortRouteList();
                    }
                }
            }
        }

        );
        data_list = new ArrayList<>();
        data_list.add("1-2小时");
        data_list.add("2-3小时");
        data_list.add("3-4小时");
        data_list.add("4-5小时");
        data_list.add("5-6小时");
        data_list.add("6-7小时");
        spinner = (Spinner) view.findViewById(R.id.spinner_time);
        ArrayAdapter<String> accountTypesAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, data_list);
        accountTypesAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setPrompt("请选择登山时长");
        spinner.setAdapter(accountTypesAdapter);
        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position p is the bucket "(p+1)-(p+2)小时", so it selects routes of p+1 hours.
                time=position+1;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        MyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListRoute route=(ListRoute) parent.getAdapter().getItem(position);
                // Passes the row's route together with the line graphic it was paired with when
                // the list was built.
                on.OnShowRouteInfoFragment(route, route.getGraphicLine());
            }
        });
        startPositionTxv.setText(startPosition);
        startPositionTxv.setClickable(true);
        startPositionTxv.setFocusable(true);
        startPositionTxv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                on.OnShowStartPosisionFragment();
            }
        });

        endPositionTxv.setText(endPosition);
        endPositionTxv.setClickable(true);
        endPositionTxv.setFocusable(true);
        endPositionTxv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                on.OnShowEndPosisionFragment();
            }
        });
		return view;
	}

    /**
     * Builds the query used for the first search, passing the same scaled marker symbol for both
     * symbol arguments. When results arrive, the listener stores them, splits them, then builds
     * the list. This order matters because the list builder reads the split lists.
     */
    private QueryTask setGetRouteListTask(){
        PictureMarkerSymbol sms_l = new PictureMarkerSymbol(HelpClass
                .zoomDrawable(getActivity().getDrawable(R.drawable.search_r), 110,110));
        QueryTask getListQueryTask = new QueryTask(0,0,0,0,"",sms_l,sms_l);
        Log.d("rfff","setParams");
        getListQueryTask.AddOnFinishGraphicListListener(new QueryTask.OnFinishGraphicListListener(){
            @Override
            public void OnFinishGraphic(ArrayList<Graphic> graphics) {
                Log.d("rfff","finishQuery");
                graphicList=graphics;
                getPointLineList();
                getTimeDistanceSortRouteList();
            }
        });
        return getListQueryTask;
    }

    private void getTimeDistanceSortRouteList(){
        this.routeList=new ArrayList<ListRoute>();
        linelist=new ArrayList<Graphic>();
        for (int i=0;i<this.graphicListPoint.size();i++){
            Graphic graphic=this.graphicListPoint.get(i);
            // Throws IndexOutOfBoundsException if there are fewer line graphics than point
            // graphics.
            Graphic graphicLine=this.graphicListLine.get(i);
            Polyline geometry=(Polyline)graphicLine.getGeometry();
            Map<String, Object> attr=graphic.getAttributes();
            // These casts assume the attribute types: OBJECTID is an Integer, the text fields are
            // Strings and the coordinates are Doubles. A missing OBJECTID or coordinate fails on
            // unboxing.
            int objectId=(int)attr.get("OBJECTID");
            String route_name=(String)attr.get("name");
            String route_station=(String)attr.get("途中景观");
            String route_length=(String)attr.get("线路长度");
            String route_image=(String)attr.get("image");
            String route_image_url="http://images.example/photos/"+route_image;
            // Overwritten on each pass, so after the loop it holds the last route's URL. The row
            // image comes from imageUrl below.
            this.mRouteImageUrl=route_image_url;
            // Takes the hour digit from the length text. For text ending in 用时3小时, the part after
            // 用时 is 3小时, the part before 小时 is 3, and its first character is 3. Only one character
            // is kept, so 10小时 gives 1, and text without 用时 throws ArrayIndexOutOfBoundsException.
            String besttime=route_length.split("用时")[1];
            String duringTime=besttime.split("小时")[0].substring(0, 1);

            double fromX=(double)attr.get("fromX");
            double fromY=(double)attr.get("fromY");
            double toX=(double)attr.get("toX");
            double toY=(double)attr.get("toY");
            Point fromPoint=new Point(fromX,fromY);
            Point toPoint=new Point(toX,toY);

            String imageUrl= HelpClass.GetUrlFromArcAttr(attr,"image");
            String sceneIndexImageId=(String)attr.get("景观系数");
            String strengthIndexImageId=(String)attr.get("强度系数");
                // Distance from the route's start to the chosen start point, computed by HelpClass
                // and stored on the route.
                double d=HelpClass.DistanceOfPoint(fromPoint, startPoint);
                ListRoute route=new ListRoute(route_name,route_station,route_length, imageUrl, sceneIndexImageId,strengthIndexImageId,graphic,graphicLine, fromPoint, toPoint, d,objectId);
                // Keeps the route only when its hour digit equals the spinner choice. Choosing
                // 2-3小时 sets time to 2, so a route with 用时2小时 is kept and one with 用时3小时 is not.
                if(Integer.valueOf(duringTime)-this.time==0){
                    this.routeList.add(route);
                }

        }
        // SortComparator orders the filtered routes before they are shown. The adapter used is the
        // RouteAdapter in the Adapter package, not the one in this package.
        try {
            SortComparator cmp = new SortComparator();
            Collections.sort(this.routeList, cmp);
            com.esri.android.tutorials.mymap.Adapter.RouteAdapter adapter = new com.esri.android.tutorials.mymap.Adapter.RouteAdapter(getActivity(), R.layout.list_route_item, routeList);
            MyListView.setAdapter(adapter);
            location2.dialog.hide();
        }
        catch (Exception e){

        }
    }


   /**
    * Graphics with no name attribute are treated as route lines and the rest as route points,
    * keeping the query's order within each list. The lists are appended to, not cleared; this runs
    * only from the query callback, and the query starts only while graphicList is empty.
    */
   private void getPointLineList(){
       for (int i=0;i<graphicList.size();i++){
           Graphic graphic=graphicList.get(i);
           String route_name=(String)graphic.getAttributes().get("name");
           if(route_name==null){
                this.graphicListLine.add(graphic);
           }
           else {
               this.graphicListPoint.add(graphic);
           }
       }

   }

    /**
     * Downloads and decodes an image synchronously with a 3 second connect timeout. It returns
     * null on any exception, such as a malformed address, a network error or Android refusing
     * network access on the main thread, and also when BitmapFactory cannot decode the data.
     */
    public Bitmap getImage(String address){

        Bitmap mbitmap = null;
        try {
            URL myFileUrl = new URL(address);
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setConnectTimeout(3000);
            byte[] data = Util.read(conn.getInputStream());
            mbitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mbitmap;
    }
}
