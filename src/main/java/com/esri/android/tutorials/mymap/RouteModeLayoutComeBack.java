/*
 * A compound view that inflates the route_mode layout into itself and lets the user pick car, bus
 * or walking for the return trip. Tapping a row gives its button the _go drawable and resets the
 * other two. It also writes the choice into the static RouteNaviFragment.Status_ComeBack, which is
 * shared with any code that reads that field. The constructor highlights car but does not set
 * Status_ComeBack.
 */
package com.esri.android.tutorials.mymap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class RouteModeLayoutComeBack extends LinearLayout {
    private ImageButton btn_car1;
    private ImageButton btn_bus1;
    private ImageButton btn_foot1;

    public RouteModeLayoutComeBack(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this as root attaches the layout's children, so the findViewById calls
        // below search them.
        LayoutInflater.from(context).inflate(R.layout.route_mode, this);
        LinearLayout linear_route_car = (LinearLayout) findViewById(R.id.linear_route_car);
        LinearLayout linear_route_bus = (LinearLayout) findViewById(R.id.linear_route_bus);
        LinearLayout linear_route_foot = (LinearLayout) findViewById(R.id.linear_route_foot);
        btn_car1 = (ImageButton) findViewById(R.id.button_car1);
        btn_bus1 = (ImageButton) findViewById(R.id.button_bus1);
        btn_foot1 = (ImageButton) findViewById(R.id.button_foot1);
        btn_car1.setBackgroundResource(R.drawable.navi_car_go);
        btn_bus1.setBackgroundResource(R.drawable.navi_bus);
        btn_foot1.setBackgroundResource(R.drawable.navi_foot);

            linear_route_car.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    btn_car1.setBackgroundResource(R.drawable.navi_car_go);
                    btn_bus1.setBackgroundResource(R.drawable.navi_bus);
                    btn_foot1.setBackgroundResource(R.drawable.navi_foot);
                    // Codes written by the three rows: car 0, foot 1, bus 2.
                    RouteNaviFragment.Status_ComeBack = 0;
                }
            });

            linear_route_bus.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    btn_car1.setBackgroundResource(R.drawable.navi_car);
                    btn_bus1.setBackgroundResource(R.drawable.navi_bus_go);
                    btn_foot1.setBackgroundResource(R.drawable.navi_foot);
                    RouteNaviFragment.Status_ComeBack = 2;
                }
            });

            linear_route_foot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    btn_car1.setBackgroundResource(R.drawable.navi_car);
                    btn_bus1.setBackgroundResource(R.drawable.navi_bus);
                    btn_foot1.setBackgroundResource(R.drawable.navi_foot_go);
                    RouteNaviFragment.Status_ComeBack = 1;
                }
            });

    }
}
