/*
 * Shows the details of one route and lists nearby facilities along it. SetParams must run before
 * the view is created: it stores the texts, image URL, back action and stored state that
 * onCreateView copies into the views. On the first call for a route name, it also starts an
 * identify over a buffer around the route line. The identify callback keeps only features with at
 * least one facility flag set, caches them by route name and refreshes the list if the view
 * exists. The store icon toggles status1 between 0 and 1 and reports each change through the
 * listener.
 */
package com.esri.android.tutorials.mymap;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.esri.android.map.MapView;
import com.esri.android.tutorials.mymap.Adapter.ZhusuAdapter;
import com.esri.android.tutorials.mymap.tasks.MyIdentifyTask;
import com.esri.android.tutorials.mymap.tasks.TestIdentify;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.map.Graphic;
import com.esri.core.tasks.identify.IdentifyResult;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RouteInfoFragment extends Fragment {
    public Point ToPoint;
    public Point FromPoint;
    private TextView nameTxv;
    private TextView strengthIndexTxv;
    private TextView landsatIndexTxv;
    private TextView lengthTxv;
    private TextView stationTxv;
    private ImageView mainImage;
    private TextView tipTxv;
    private TextView landsatTxv;
    public MysoclListview mysoclListview;
    private View view;
    private ZhusuAdapter adapter;
    private MapView mapView;
    private ImageButton backButton;
    private ImageView route_store;
    private ImageView gotoImageView;
	/**
	 * Passed back unchanged in OnBack.
	 */
	private int action=0;
	public int objectID=0;
	/**
	 * 0 shows the store_undo icon and 1 shows store_do. The click handler flips it and calls
	 * OnStore or OnCancelStore with objectID.
	 */
	public int status1=0;
	/**
	 * Facility lists cached by route Name for the life of this fragment instance, so a repeated
	 * SetParams for the same name skips the identify.
	 */
	private HashMap<String,ArrayList<Listzhusu>>zhusuListHashMap=new HashMap<>();
	private ArrayList<Listzhusu>zhusus=new ArrayList<>();
    public String Name = "";
    public String StrengthIndex = "";
    public String LandsatIndex = "";
    public String Length = "";
    public String Station = "";
    public String Tip = "";
    public String Landsat = "";
	private ArrayList<Listzhusu> zhusuList=new ArrayList<>();
    public Graphic routeGraphic;
    private String imageUrl = "";
    public interface OnShowRouteNaviListener{
		void OnBack(int action);
		void OnShowRouteNavi();
		void OnStore(int objectid);
		void OnCancelStore(int objectid);
    }
    /**
     * A no-op default, so clicks before AddOnShowRouteNaviListener is called do nothing instead of
     * failing.
     */
    private OnShowRouteNaviListener on = new OnShowRouteNaviListener() {
		@Override
		public void OnBack(int action) {

		}
		@Override
		public void OnShowRouteNavi() {

		}

		@Override
		public void OnStore(int objectid) {

		}

		@Override
		public void OnCancelStore(int objectid) {

		}
	};



    public void AddOnShowRouteNaviListener(OnShowRouteNaviListener on)
    {
        this.on = on;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	view=inflater.inflate(R.layout.route_info, container, false);
    	nameTxv=(TextView)view.findViewById(R.id.tv_se_re_name1);
    	// Strength goes to the strength view and the scene (landsat) index to the scene view.
    	strengthIndexTxv=(TextView)view.findViewById(R.id.route_strengthindex);
        landsatIndexTxv=(TextView)view.findViewById(R.id.route_sceneindex);
        lengthTxv=(TextView)view.findViewById(R.id.route_length1);
        stationTxv=(TextView)view.findViewById(R.id.route_station1);
        tipTxv=(TextView)view.findViewById(R.id.tv_route_skip_p);
        landsatTxv=(TextView)view.findViewById(R.id.tv_route_jiedian);
        backButton=(ImageButton)view.findViewById(R.id.button_route_info_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				on.OnBack(action);
			}
		});
        gotoImageView=(ImageView)view.findViewById(R.id.route_tohere);
        mainImage=(ImageView)view.findViewById(R.id.route_info_img);
        gotoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                on.OnShowRouteNavi();
            }
        });
		mysoclListview=(MysoclListview)view.findViewById(R.id.List_route_skip_canyin);
		route_store=(ImageView)view.findViewById(R.id.route_store);
		route_store.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (status1)
				{
					case 0:
						route_store.setBackgroundResource(R.drawable.store_do);
						status1 = 1;
						on.OnStore(objectID);
						break;
					case 1:
						route_store.setBackgroundResource(R.drawable.store_undo);
						status1 = 0;
						on.OnCancelStore(objectID);
						break;
				}
			}
		});
        setTextView();
    	return view;
    }
    private void setTextView()
    {
    	nameTxv.setText(Name);
    	strengthIndexTxv.setText(StrengthIndex);
    	landsatIndexTxv.setText(LandsatIndex);
    	lengthTxv.setText(Length);
    	stationTxv.setText(Station);
        tipTxv.setText(Tip);
        landsatTxv.setText(Landsat);
        // After a cache hit, zhusus is the cached list. After a cache miss, the identify callback
        // replaces it and sets a new adapter itself.
        adapter=new ZhusuAdapter(getActivity(),R.layout.route_shisu,this.zhusus);
        mysoclListview.setAdapter(adapter);

		// Restores the icon from the status1 given to SetParams, since the views are rebuilt each
		// time onCreateView runs.
		switch (status1)
		{
			case 0:
				route_store.setBackgroundResource(R.drawable.store_undo);
				break;
			case 1:
				route_store.setBackgroundResource(R.drawable.store_do);
				break;
		}
		Picasso.with(getActivity()).load(imageUrl).into(mainImage);
    }
	public void SetParams(String url,String name,String strengthIndex,String landsatIndex,String length,String station,Graphic poiGraphic, Graphic routeGraphic, MapView mapView,int actionTo,int mystatus)
	{
		this.action=actionTo;
		this.status1=mystatus;
		this.imageUrl=url;
		this.Name = name;
		this.StrengthIndex = strengthIndex;
		this.LandsatIndex = landsatIndex;
		this.Length = length;
		this.Station = station;
        this.routeGraphic = routeGraphic;
        this.mapView = mapView;
        // poiGraphic supplies the tip and node texts; the route line graphic is used only for the
        // buffer.
        Map<String, Object> attr = poiGraphic.getAttributes();
        this.Tip = (String)attr.get("亮点提示");
		this.Landsat=(String)attr.get("线路节点");
		if(!this.zhusuListHashMap.containsKey(this.Name))
		{
			// Buffers the route geometry by 0.001 with a null unit, which means the units of the
			// map's spatial reference. It then identifies features inside the resulting polygon.
			Polygon polygon=GeometryEngine.buffer(this.routeGraphic.getGeometry(), this.mapView.getSpatialReference(), 0.001, null);
			TestIdentify testIdentify=new TestIdentify(this.mapView, polygon);
			testIdentify.AddMyIdentifyListener(new MyIdentifyTask.OnExecutePostResultListener() {
				@Override
				public void ExecuteResult(IdentifyResult[] results) {
					ArrayList<Listzhusu> zhusuList=new ArrayList<>();
					for(int i=0;i<results.length;++i)
					{
						IdentifyResult result=results[i];
						Map<String, Object> attr=result.getAttributes();
						// info starts as 有 and gains each flagged field name plus a space. For
						// example, it becomes 有营地露营区 医疗救护点 when those two fields are 1. If its
						// length is still that of 有, no flag was set and the feature is dropped.
						String info="有";
						String name=(String)attr.get("名称");
						String address=(String)attr.get("NAME");
						String image= HelpClass.GetUrlFromArcAttr(attr, "PHOTO");
						String[] fields={"步道出入口","营地露营区","垃圾处理点","农家乐餐饮","医疗救护点"};
						for(int j=0;j<fields.length;++j)
						{
							// A field counts only when its value is exactly "1"; a missing field
							// does not count.
							if("1".equals(attr.get(fields[j])))
							{
								info+=(fields[j]+" ");
							}
						}
						Listzhusu zhusu=new Listzhusu(name,address,info,image);
						if(info.length()!=("有").length())
						{
							zhusuList.add(zhusu);
						}
					}
					zhusuListHashMap.put(Name, zhusuList);
					zhusus=zhusuList;
					// The callback may arrive before the view is created or after the fragment is
					// detached, so the list is refreshed only when both exist. Otherwise
					// onCreateView later picks up zhusus.
					if(mysoclListview!=null && getActivity()!=null)
					{
						ZhusuAdapter adapter=new ZhusuAdapter(getActivity(),R.layout.route_shisu,zhusuList);
						mysoclListview.setAdapter(adapter);
					}
				}
			});
			testIdentify.StartIdentify();
		}
		else {
			this.zhusus= this.zhusuListHashMap.get(this.Name);
		}
	}


}
