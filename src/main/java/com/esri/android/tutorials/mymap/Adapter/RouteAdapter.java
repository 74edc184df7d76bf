/*
 * Shows routes from an ArrayAdapter in rows built from the layout passed to the constructor. Each
 * call inflates a new row, fills seven child views from the ListRoute at that position and loads
 * its picture with Picasso.
 */
package com.esri.android.tutorials.mymap.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.esri.android.tutorials.mymap.ListRoute;
import com.esri.android.tutorials.mymap.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/*
路线列表适配器
 */
public class RouteAdapter extends ArrayAdapter<ListRoute> {

    /**
     * Layout resource inflated for every row. It must contain all seven view ids looked up in
     * getView, or the lookup yields null and the setText or image call fails.
     */
    private int resourceId;

    public RouteAdapter(Context context, int textViewResourceId, List<ListRoute> objects){
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListRoute listRoute = getItem(position); // 获取当前项的实例
        // convertView is ignored, so every call inflates and searches a fresh row instead of
        // reusing one.
        View view = LayoutInflater.from(getContext()).inflate(resourceId, null);

        ImageView routeImage = (ImageView) view.findViewById(R.id.route_list_img);
        TextView routesceIndex = (TextView) view.findViewById(R.id.route_sceneindex);
        TextView routestrIndex = (TextView) view.findViewById(R.id.route_strengthindex);
        TextView routeStation = (TextView) view.findViewById(R.id.route_station);
        TextView routeLength = (TextView) view.findViewById(R.id.route_length);
        TextView routeName = (TextView) view.findViewById(R.id.tv_se_re_name);
        TextView distanceShow = (TextView) view.findViewById(R.id.tv_se_re_distance);

        // The image loads asynchronously into a 200x150 pixel target, center-cropped so the aspect
        // ratio is kept.
        Picasso.with(getContext()).load(listRoute.getImageUrl()).resize(200,150).centerCrop().into(routeImage);
        routesceIndex.setText(listRoute.getSceneIndexImageId());
        routestrIndex.setText(listRoute.getStrengthIndexImageId());
        routeName.setText(listRoute.getRoute_name());
        routeStation.setText(listRoute.getRoute_station());
        routeLength.setText(listRoute.getRoute_length());
        distanceShow.setText(listRoute.getDistance_show());

        return view;
    }


}
