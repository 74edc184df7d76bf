/*
 * Binds saved routes to rows that show a remote picture, a name, a distance, two index values, a
 * length, a station and a checkbox. Rows are recycled through a ViewHolder stored in the view tag,
 * so findViewById runs once per inflated row. The public flag decides whether checkboxes are
 * visible. Each ListRoute keeps its own isCheck state, which the checkbox shows and toggles.
 */
package com.esri.android.tutorials.mymap.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.esri.android.tutorials.mymap.ListRoute;
import com.esri.android.tutorials.mymap.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 自定义列表适配器
 */
public class MyStoreRouteAdapter extends BaseAdapter {
    // 是否显示复选框
    public boolean flage = false;
    private LayoutInflater mInflater;
    private Context context;
    /**
     * The caller's list is kept by reference, and getCount, getItem and getView all read it
     * directly.
     */
    private List<ListRoute> mDatas;

    public MyStoreRouteAdapter(Context context, List<ListRoute> mDatas) {
        this.context = context;
        this.mDatas = mDatas;
        mInflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position is used as the id, so ids are not stable across reordering.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is built only when the list has none to recycle. Its eight child views are
        // looked up once and cached in the holder attached with setTag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_route_item, null);
            holder = new ViewHolder();
            holder.routeCheckBox = (CheckBox) convertView.findViewById(R.id.list_route_checkbox);
            holder.routeImage = (ImageView) convertView.findViewById(R.id.route_list_img);
            holder.routeName = (TextView) convertView.findViewById(R.id.tv_se_re_name);
            holder.distanceShow = (TextView) convertView.findViewById(R.id.tv_se_re_distance);
            holder.routesceIndex = (TextView) convertView.findViewById(R.id.route_sceneindex);
            holder.routestrIndex = (TextView) convertView.findViewById(R.id.route_strengthindex);
            holder.routeLength = (TextView) convertView.findViewById(R.id.route_length);
            holder.routeStation = (TextView) convertView.findViewById(R.id.route_station);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final ListRoute listRoute = mDatas.get(position);
        if (listRoute != null) {
            // 网络加载
            Picasso.with(context).load(listRoute.getImageUrl()).resize(200,150).centerCrop().into(holder.routeImage);
            holder.routeName.setText(listRoute.getRoute_name());
            holder.distanceShow.setText(listRoute.getDistance_show());
            holder.routesceIndex.setText(listRoute.getSceneIndexImageId());
            holder.routestrIndex.setText(listRoute.getStrengthIndexImageId());
            holder.routeLength.setText(listRoute.getRoute_length());
            holder.routeStation.setText(listRoute.getRoute_station());
            // Visibility is set in both branches because a recycled row may still carry the
            // visibility from an earlier bind.
            if (flage) {
                holder.routeCheckBox.setVisibility(View.VISIBLE);
            } else {
                holder.routeCheckBox.setVisibility(View.GONE);
            }
            // Re-applies the stored state so a reused checkbox does not keep the tick of whichever
            // route used the row before.
            holder.routeCheckBox.setChecked(listRoute.isCheck);
            // Rebinding the listener on each call ties the click to this route. Without it, a
            // recycled row would toggle the route it showed earlier.
            holder.routeCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listRoute.isCheck) {
                        listRoute.isCheck = false;
                    }
                    else {
                        listRoute.isCheck = true;
                    }
                }
            });
        }

        return convertView;
    }

    class ViewHolder {
        public CheckBox routeCheckBox;
        public TextView distanceShow;
        public ImageView routeImage;
        public TextView routeName;
        public TextView routesceIndex;
        public TextView routestrIndex;
        public TextView routeLength;
        public TextView routeStation;
    }
}
