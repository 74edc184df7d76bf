/*
 * Shows lodging entries in rows inflated from the layout given to the constructor. getView reads
 * the Listzhusu at the position and fills a picture, name, address and info text. Each call builds
 * a new row rather than reusing convertView.
 */
package com.esri.android.tutorials.mymap.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.esri.android.tutorials.mymap.Listzhusu;
import com.esri.android.tutorials.mymap.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/*
住宿列表适配器
 */
public class ZhusuAdapter extends ArrayAdapter<Listzhusu> {
    /**
     * Layout inflated for each row. It must hold the four ids used in getView.
     */
    private int resourceId;

    public ZhusuAdapter(Context context, int textViewResourceId, List<Listzhusu> objects){
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift whenever entries are added or removed before an
        // item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Listzhusu result = getItem(position); // 获取当前项的实例
        // A fresh inflation per call means the four findViewById lookups also run on every bind.
        View view = LayoutInflater.from(getContext()).inflate(resourceId, null);//实例化一个对象
        ImageView resultImage = (ImageView) view.findViewById(R.id.iv_route_shisu_image);
        TextView resultName = (TextView) view.findViewById(R.id.tv_route_shisu_name);
        TextView resultAddress = (TextView) view.findViewById(R.id.tv_route_shisu_addresss);
        TextView resultInfo = (TextView) view.findViewById(R.id.tv_route_shisu_info);
        //网络加载图片
        Picasso.with(getContext()).load(result.getZhusu_image()).resize(200,150).into(resultImage);
        resultName.setText(result.getZhusu_name());
        resultAddress.setText(result.getZhusu_address());
        resultInfo.setText(result.getZhusu_info());

        return view;
    }


}
