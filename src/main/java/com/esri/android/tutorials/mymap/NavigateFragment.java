/*
 * Collects a start point, an end point and a travel mode, and hands every user action to the host
 * through an OnNavigateFragmentListener. The host must register the listener with
 * AddNavigateFragmentListener before the view can be clicked, because every click handler calls it
 * directly. Three image buttons pick the mode into RouteType. The start-route button fires only
 * when neither TxtStart nor TxtEnd equals its prompt. Nothing in this class changes those two
 * strings, so the host must set them itself.
 */
package com.esri.android.tutorials.mymap;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.core.geometry.Point;

public class NavigateFragment extends Fragment implements StartEndPointAddable {

    private FragmentManager fm;

    /**
     * Set only through AddNavigateFragmentListener; there is no null check, so a click before
     * registration throws NullPointerException.
     */
    public OnNavigateFragmentListener on;
    public TextView tv_navi_Pstart, tv_navi_Pend;
    public Point startPoint, endPoint;
    public Point inBDPoint, outBDPoint;
    private ImageButton btn_car, btn_foot, btn_bus, btn_back,
            btn_startRoute;
    private Navi_p_startFragment npsf;
    /**
     * These prompts also seed TxtStart and TxtEnd, so until the host replaces those strings the
     * start-route check treats both points as unset.
     */
    private final String STARTPOSITION = "请输入出发点";
    private final String ENDPOSITION = "请输入终点";

    /**
     * These strings are what the start-route check reads and what onCreateView finally shows, so a
     * value stored here survives the view being recreated.
     */
    public String TxtStart=STARTPOSITION, TxtEnd=ENDPOSITION;
    // 0 = car, 1 = foot, 2 = bus
    public int RouteType = 0;

    public NavigateFragment() {
    }

    /**
     * Only stores the point; the texts and TxtStart are left as they are, so this call alone does
     * not satisfy the start-route check.
     */
    @Override
    public void setStartPoint(Point point) {
        startPoint = point;
    }

    @Override
    public void setEndPoint(Point point) {
        endPoint = point;
    }

    public void AddNavigateFragmentListener(OnNavigateFragmentListener on){
        this.on=on;
    }

    /**
     * The host implements these; the start and end texts, the back button and the start-route
     * button each call one of them.
     */
    public interface OnNavigateFragmentListener{
        public void OnShowSelectStartPointFragment();
        public void OnShowSelectEndPointFragment();
        public void onBack();
        public void onSearch(String result);
        public void OnStartRouteTask(int RouteType);
        public void OnRefreshContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.navigate, container, false);

        btn_back = (ImageButton) view.findViewById(R.id.navigate_back);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                on.onBack();
            }
        });

        btn_car = (ImageButton)view.findViewById(R.id.button_car);
        btn_bus = (ImageButton)view.findViewById(R.id.button_bus);
        btn_foot = (ImageButton)view.findViewById(R.id.button_foot);
        btn_startRoute = (ImageButton)view.findViewById(R.id.button_navigo);

        // The car button starts highlighted to match RouteType's initial value of 0.
        btn_car.setBackgroundResource(R.drawable.navi_car_go);
        btn_bus.setBackgroundResource(R.drawable.navi_bus);
        btn_foot.setBackgroundResource(R.drawable.navi_foot);

        btn_car.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each mode handler sets all three backgrounds, so exactly one button shows its
                // "_go" image. For example, tapping bus after car leaves only bus highlighted and
                // RouteType at 2.
                btn_car.setBackgroundResource(R.drawable.navi_car_go);
                btn_bus.setBackgroundResource(R.drawable.navi_bus);
                btn_foot.setBackgroundResource(R.drawable.navi_foot);
                RouteType = 0;
            }
        });

        btn_bus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_car.setBackgroundResource(R.drawable.navi_car);
                btn_bus.setBackgroundResource(R.drawable.navi_bus_go);
                btn_foot.setBackgroundResource(R.drawable.navi_foot);
                RouteType = 2;
            }
        });

        btn_foot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_car.setBackgroundResource(R.drawable.navi_car);
                btn_bus.setBackgroundResource(R.drawable.navi_bus);
                btn_foot.setBackgroundResource(R.drawable.navi_foot_go);
                RouteType = 1;
            }
        });

        btn_startRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both points must be chosen: the start still holding its prompt counts as unset.
                if(TxtStart.equals("请输入出发点")||TxtEnd.equals("请输入终点"))
                    Toast.makeText(getActivity(), "请输入出发点及终点", Toast.LENGTH_SHORT).show();
                else
                    on.OnStartRouteTask(RouteType);
            }
        });

        tv_navi_Pstart = (TextView) view.findViewById(R.id.t_p_start);
        tv_navi_Pend = (TextView) view.findViewById(R.id.t_p_end);

        tv_navi_Pstart.setText(STARTPOSITION);
        tv_navi_Pend.setText(ENDPOSITION);

        tv_navi_Pstart.setClickable(true);
        tv_navi_Pstart.setFocusable(true);
        tv_navi_Pstart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                on.OnShowSelectStartPointFragment();
            }
        });

        tv_navi_Pend.setClickable(true);
        tv_navi_Pend.setFocusable(true);
        tv_navi_Pend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                on.OnShowSelectEndPointFragment();
            }
        });

        // This overwrites the prompts set above. With the default fields it shows the same
        // prompts; after the host has set TxtStart it shows the chosen place instead.
        tv_navi_Pstart.setText(TxtStart);
        tv_navi_Pend.setText(TxtEnd);

        return view;
    }

    /**
     * This only updates the two views and leaves TxtStart and TxtEnd unchanged. It must run after
     * onCreateView, since the views are null before that.
     */
    public  void SetTextViewText(String content1,String content2){
        tv_navi_Pstart.setText(content1);
        tv_navi_Pend.setText(content2);
    }

}
