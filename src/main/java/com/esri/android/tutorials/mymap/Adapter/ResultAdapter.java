/*
 * Turns each ListResult into a list row showing its image, name and address, using the row layout
 * resource given to the constructor.
 */
package com.esri.android.tutorials.mymap.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.esri.android.tutorials.mymap.ListResult;
import com.esri.android.tutorials.mymap.R;

import java.util.List;

public class ResultAdapter extends ArrayAdapter<ListResult> {
    /**
     * Row layout inflated for every item. It comes from the constructor's textViewResourceId.
     */
    private int resourceId;

    public ResultAdapter(Context context, int textViewResourceId, List<ListResult> objects){
        super(context,textViewResourceId,objects);
        resourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        ListResult result = getItem(position);
        // A new row is inflated on every call rather than reusing convertView. It has no parent,
        // so the returned view is not yet attached.
        View view = LayoutInflater.from(getContext()).inflate(resourceId,null);
        ImageView resultImage = (ImageView)view.findViewById(R.id.result_image);
        TextView resultName = (TextView)view.findViewById(R.id.result_name);
        TextView resultAddress = (TextView)view.findViewById(R.id.result_address);
        // getImageId must return a drawable resource id.
        resultImage.setImageResource(result.getImageId());
        resultName.setText(result.getName());
        resultAddress.setText(result.getAddress());
        return view;
    }
}
