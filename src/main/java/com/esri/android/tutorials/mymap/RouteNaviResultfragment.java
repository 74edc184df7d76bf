package com.esri.android.tutorials.mymap;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Result of a trail navigation: the way to the trail (title, info), the trail itself (title1 its
 * nodes, info1 its length) and the way back (title2, info2). The fields are set before it is shown.
 */
public class RouteNaviResultfragment extends Fragment {
	/**
	 * Empty by default, so a section that was never set shows blank.
	 */
	public String title = "", info = "";
	public String title1 = "", info1 = "";
	public String title2 = "", info2 = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The fields are copied into the views only here. Changing them after the view is built
		// shows nothing until the view is recreated.
		View view = inflater.inflate(R.layout.route_navi_result, container, false);
		((TextView) view.findViewById(R.id.tv_route_navi_title)).setText(title);
		((TextView) view.findViewById(R.id.tv_route_navi_info)).setText(info);
		((TextView) view.findViewById(R.id.tv_route_navi_title1)).setText(title1);
		((TextView) view.findViewById(R.id.tv_route_navi_info1)).setText(info1);
		((TextView) view.findViewById(R.id.tv_route_navi_title2)).setText(title2);
		((TextView) view.findViewById(R.id.tv_route_navi_info2)).setText(info2);
		return view;
	}
}
