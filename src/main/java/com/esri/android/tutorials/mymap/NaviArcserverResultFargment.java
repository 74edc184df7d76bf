/*
 * Shows two alternative route results in one fragment, each in its own panel with a title and an
 * info line, and lets the user switch panels with two tab buttons. The setters store the text and
 * the active style, and onCreateView applies them, so they must be set before the view is built.
 * Each tab click swaps the visible panel and reports to the registered listener. MyFragmentManager
 * uses that report to request the matching route.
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

public class NaviArcserverResultFargment extends Fragment{

    private String info="";
    private String title="";
    private String info1="";
    private String title1="";
    /**
     * A no-op default, so tab clicks before AddOnNaviTypeTabClickedListener is called do nothing
     * instead of throwing.
     */
    private OnNaviTypeTabClickedListener onNaviTypeTabClickedListener=new OnNaviTypeTabClickedListener() {
        @Override
        public void OnNaviArcserver() {

        }

        @Override
        public void OnNaviGaode() {

        }
    };
    public static final int STYLE_LEFT=1;
    public static final int STYLE_RIGHT=2;
    /**
     * Read only in onCreateView, so a call to SetOnclickStyle after the view exists takes effect
     * only when the view is created again.
     */
    private int Style=STYLE_LEFT;

    private TextView titleTxv;
    private TextView infoTxv;
    private TextView titleTxv1;
    private TextView infoTxv1;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.route_two, container,false);

        titleTxv =(TextView)view.findViewById(R.id.tv_route_two_distance);
        infoTxv=(TextView)view.findViewById(R.id.tv_route_two_result);
        titleTxv1 =(TextView)view.findViewById(R.id.tv_route_two_distance2);
        infoTxv1=(TextView)view.findViewById(R.id.tv_route_two_result2);

        Button button_start_entrance= (Button)view.findViewById(R.id.button_route_arcgis);
        final Button button_entrance_destination=(Button)view.findViewById(R.id.button_route_gaode);
        final RelativeLayout relativeLayout1=(RelativeLayout)view.findViewById(R.id.rela_route_two_1);
        final RelativeLayout relativeLayout2=(RelativeLayout)view.findViewById(R.id.rela_route_two_2);
        // Starts with the first panel shown. The second panel keeps its space while invisible, so
        // the layout does not shift when switching.
        relativeLayout1.setVisibility(View.VISIBLE);
        relativeLayout2.setVisibility(View.INVISIBLE);



        button_start_entrance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relativeLayout1.setVisibility(View.VISIBLE);
                relativeLayout2.setVisibility(View.INVISIBLE);
                onNaviTypeTabClickedListener.OnNaviArcserver();


            }
        });



        button_entrance_destination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relativeLayout1.setVisibility(View.INVISIBLE);
                relativeLayout2.setVisibility(View.VISIBLE);
                onNaviTypeTabClickedListener.OnNaviGaode();
            }
        });

        titleTxv.setText(title);
        infoTxv.setText(info);

        titleTxv1.setText(title1);
        infoTxv1.setText(info1);


        // STYLE_LEFT highlights the ArcGIS button and disables the other one, so only the ArcGIS
        // tab can be clicked; any other style does the reverse.
        if (Style==STYLE_LEFT){
            button_start_entrance.setBackgroundColor(Color.parseColor("#f8f8f8"));
            button_entrance_destination.setBackgroundColor(Color.parseColor("#ffffff"));
            button_entrance_destination.setEnabled(false);


        }else {
            button_start_entrance.setBackgroundColor(Color.parseColor("#ffffff"));
            button_entrance_destination.setBackgroundColor(Color.parseColor("#f8f8f8"));
            button_start_entrance.setEnabled(false);

        }




        return view;
    }
    public void AddOnNaviTypeTabClickedListener(OnNaviTypeTabClickedListener on){
        this.onNaviTypeTabClickedListener=on;
    }
    public void SetInfoTitle(String info, String title,String info1, String title1){
        this.info=info;
        this.title=title;
        this.info1=info1;
        this.title1=title1;

    }

    /**
     * Writes the values stored by SetInfoTitle into the views. The TextViews are null until
     * onCreateView has run, so calling this earlier throws NullPointerException.
     */
    public void SetTextView(String info, String title,String info1, String title1){
        titleTxv.setText(this.title);
        infoTxv.setText(this.info);
        titleTxv1.setText(this.title1);
        infoTxv1.setText(this.info1);

    }

    public void SetOnclickStyle(int Style){
        this.Style=Style;
    }

    static public interface OnNaviTypeTabClickedListener{
        public void OnNaviArcserver();
        public void OnNaviGaode();
    }
}
