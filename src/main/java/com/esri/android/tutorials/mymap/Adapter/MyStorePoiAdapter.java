/*
 * Binds a list of saved POI entries to rows that show a remotely loaded thumbnail, a name, an
 * address and a checkbox. getView reuses rows through a ViewHolder kept in the view tag. Each bind
 * of a non-null item resets every widget. The selection lives in each item's isCheck field, so it
 * survives row recycling, while checkbox visibility follows the public flag.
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

import com.esri.android.tutorials.mymap.ListPoi;
import com.esri.android.tutorials.mymap.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 自定义收藏点列表适配器
 */
public class MyStorePoiAdapter extends BaseAdapter {
    // 是否显示复选框
    public boolean flage = false;
    private LayoutInflater mInflater;
    private Context context;
    /**
     * Held by reference, not copied, so rows reflect later edits to the caller's list once they
     * are redrawn.
     */
    private List<ListPoi> mDatas;

    public MyStorePoiAdapter(Context context, List<ListPoi> mDatas) {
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
        // The position doubles as the id, so an item's id changes whenever the list order changes.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a fresh row is inflated and searched for its children. A recycled row gets its
        // holder back from the tag and skips the findViewById lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_result_item, null);
            holder = new ViewHolder();
            holder.poiCheckBox = (CheckBox) convertView.findViewById(R.id.list_poi_checkbox);
            holder.resultImage = (ImageView) convertView.findViewById(R.id.result_image);
            holder.resultName = (TextView) convertView.findViewById(R.id.result_name);
            holder.resultAddress = (TextView) convertView.findViewById(R.id.result_address);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final ListPoi listpoi = mDatas.get(position);
        if (listpoi != null) {
            // 网络加载
            Picasso.with(context).load(listpoi.getImageUrl()).resize(40, 30).centerCrop().into(holder.resultImage);
            holder.resultName.setText(listpoi.getName());
            holder.resultAddress.setText(listpoi.getAddress());
            // flage is read only here, so a change to it shows up only in rows that are bound
            // again.
            if (flage) {
                holder.poiCheckBox.setVisibility(View.VISIBLE);
            } else {
                holder.poiCheckBox.setVisibility(View.GONE);
            }
            // Restores the item's own selection, because a recycled checkbox still shows the
            // previous item's state.
            holder.poiCheckBox.setChecked(listpoi.isCheck);
            // A new listener is attached on each bind, so a click flips isCheck on the item now
            // shown and not on the item the recycled row held before.
            holder.poiCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listpoi.isCheck) {
                        listpoi.isCheck = false;
                    }
                    else {
                        listpoi.isCheck = true;
                    }
                }
            });
        }

        return convertView;
    }

    class ViewHolder {
        public CheckBox poiCheckBox;
        public ImageView resultImage;
        public TextView resultName;
        public TextView resultAddress;
    }
}
