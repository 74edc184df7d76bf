/*
 * Shows two route result panels, each with a title and an info text, and switches between them
 * with two tab-like buttons. SetInfoTitle only stores the strings; onCreateView copies them into
 * the views. So it must be called before the view is created, and later calls do not change what
 * is already shown. Clicking a tab whitens it, greys the other and makes only its own panel
 * visible.
 */
package com.esri.android.tutorials.mymap;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NavigateTotalResultFragment extends Fragment {

    private TextView titleTxv,infoTxv;
    private TextView titleTxv1,infoTxv1;
    /**
     * All four strings default to empty, so a panel whose text was never set appears blank rather
     * than failing.
     */
    private String info = "";
    private String title = "";

    private String info1 = "";
    private String title1 = "";

    /**
     * The first pair fills the first panel and the second pair fills the second panel.
     */
    public void SetInfoTitle(String info,String title, String info1,String title1){
        this.info = info;
        this.title = title;

        this.info1 = info1;
        this.title1 = title1;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.route_plan_result, container, false);
        titleTxv = (TextView)view.findViewById(R.id.tv_route_distance);
        infoTxv = (TextView)view.findViewById(R.id.tv_route_result);

        titleTxv1 = (TextView)view.findViewById(R.id.tv_route_distance2);
        infoTxv1 = (TextView)view.findViewById(R.id.tv_route_result2);

        final Button button_start_entrance = (Button)view.findViewById(R.id.button_start_entrance);
        final Button button_entrance_destination = (Button)view.findViewById(R.id.button_entrance_destination);
        final RelativeLayout relativeLayout1 = (RelativeLayout)view.findViewById(R.id.rela_route_1);
        final RelativeLayout relativeLayout2 = (RelativeLayout)view.findViewById(R.id.rela_route_2);

        // The first panel starts visible and the second hidden, the same state the start tab's
        // click produces.
        relativeLayout1.setVisibility(view.VISIBLE);
        relativeLayout2.setVisibility(view.INVISIBLE);

        button_start_entrance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // White marks the active tab and #f8f8f8 marks the inactive one. The other handler
                // mirrors this exactly.
                button_start_entrance.setBackgroundColor(Color.parseColor("#ffffff"));
                button_entrance_destination.setBackgroundColor(Color.parseColor("#f8f8f8"));
                relativeLayout1.setVisibility(view.VISIBLE);
                relativeLayout2.setVisibility(view.INVISIBLE);
            }
        });

        button_entrance_destination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                button_start_entrance.setBackgroundColor(Color.parseColor("#f8f8f8"));
                button_entrance_destination.setBackgroundColor(Color.parseColor("#ffffff"));
                relativeLayout1.setVisibility(view.INVISIBLE);
                relativeLayout2.setVisibility(view.VISIBLE);
            }
        });

        // This is the only place the stored strings reach the views, so it reflects whatever
        // SetInfoTitle stored before inflation.
        titleTxv.setText(title);
        infoTxv.setText(info);

        titleTxv1.setText(title1);
        infoTxv1.setText(info1);
        return view;
    }

}
