package com.esri.android.tutorials.mymap;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

/**
 * Trail navigation: the travel mode to the trail and back (0 car, 1 foot, 2 bus, as RouteTask
 * counts them), then start or back.
 */
public class RouteNaviFragment extends Fragment {
	/** The way back, written by RouteModeLayoutComeBack. */
	public static int Status_ComeBack = 0;
	/** The way to the trail. */
	public int Status_Goto = 0;
	private OnShowRouteNaviListener on;
	private ImageButton btn_car, btn_bus, btn_foot;

	public interface OnShowRouteNaviListener {
		void OnStart(int type_goto, int type_comeback);
		void OnBack();
	}

	/**
	 * Only one listener is kept, so a second call replaces the first.
	 */
	public void AddOnShowRouteNaviListener(OnShowRouteNaviListener on) {
		this.on = on;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.route_navi, container, false);
		// the go selector is the same row as the return one, looked up inside its own container
		View gotoView = view.findViewById(R.id.route_mode_goto);
		btn_car = (ImageButton) gotoView.findViewById(R.id.button_car1);
		btn_bus = (ImageButton) gotoView.findViewById(R.id.button_bus1);
		btn_foot = (ImageButton) gotoView.findViewById(R.id.button_foot1);
		// Must run after the three buttons are found, since it sets their backgrounds. It redraws
		// the kept Status_Goto when the view is recreated.
		showGoto(Status_Goto);
		// The ids map to 0 car, 1 foot and 2 bus, the numbering RouteTask uses.
		addGotoMode(gotoView, R.id.linear_route_car, 0);
		addGotoMode(gotoView, R.id.linear_route_foot, 1);
		addGotoMode(gotoView, R.id.linear_route_bus, 2);
		view.findViewById(R.id.route_navi_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener must be set through AddOnShowRouteNaviListener before a tap, or
				// this throws. Both modes are passed as they stand now.
				on.OnStart(Status_Goto, Status_ComeBack);
			}
		});
		view.findViewById(R.id.route_navi_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				on.OnBack();
			}
		});
		return view;
	}

	private void addGotoMode(View gotoView, int id, final int type) {
		gotoView.findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showGoto(type);
			}
		});
	}

	private void showGoto(int type) {
		// A value other than 0, 1 or 2 is stored but highlights no button.
		Status_Goto = type;
		btn_car.setBackgroundResource(type == 0 ? R.drawable.navi_car_go : R.drawable.navi_car);
		btn_foot.setBackgroundResource(type == 1 ? R.drawable.navi_foot_go : R.drawable.navi_foot);
		btn_bus.setBackgroundResource(type == 2 ? R.drawable.navi_bus_go : R.drawable.navi_bus);
	}
}
