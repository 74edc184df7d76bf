/*
 * Supplies list rows for ListRoute items. Each getView call inflates a row from the layout id
 * given at construction, finds one image view and five text views in it, and fills them from the
 * route at that position.
 */
package com.esri.android.tutorials.mymap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class RouteAdapter extends ArrayAdapter<ListRoute> {
    private int resourceId;

    public RouteAdapter(Context context, int textViewResourceId, List<ListRoute> objects) {
        super(context, textViewResourceId, objects);
        // Kept because getView inflates this layout itself instead of relying on ArrayAdapter's
        // default single-text row.
        resourceId = textViewResourceId;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        ListRoute route=getItem(position);
        // A new row is inflated on each call with no parent, so convertView is not reused.
        View view= LayoutInflater.from(getContext()).inflate(resourceId,null);
        ImageView routeImage=(ImageView) view.findViewById(R.id.button_back);
        TextView routesceIndex=(TextView)view.findViewById(R.id.include1);
        TextView routestrIndex=(TextView)view.findViewById(R.id.snackbar_action);
        TextView routeStation=(TextView)view.findViewById(R.id.design_menu_item_action_area_stub);
        TextView routeLength=(TextView)view.findViewById(R.id.design_navigation_view);
        TextView routeName=(TextView)view.findViewById(R.id.textview_title);


        routeImage.setImageResource(route.getImageId());
        routesceIndex.setText(route.getSceneIndexImageId());
        routestrIndex.setText(route.getStrengthIndexImageId());


        routeName.setText((route.getRoute_name()));
        routeStation.setText((route.getRoute_station()));
        routeLength.setText((route.getRoute_length()));
        return view;
    }

}
