/*
 * Displays one route result as a title and an info line. SetInfoTitle stores the text and
 * onCreateView applies it, so text set after the view exists appears only when the view is created
 * again.
 */
package com.esri.android.tutorials.mymap;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class NaviResultFragment extends Fragment {

    private String info="";
    private String title="";

    private TextView titleTxv;
    private TextView infoTxv;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.navi_result, container,false);

        titleTxv =(TextView)view.findViewById(R.id.tv_navi_result);
        infoTxv=(TextView)view.findViewById(R.id.tv_navi_result2);
        titleTxv.setText(title);
        infoTxv.setText(info);



        return view;
    }

    /**
     * Both values default to empty strings until this is called.
     */
    public void SetInfoTitle(String info, String title){
        this.info=info;
        this.title=title;

    }


}
