/*
 * Shows one place's details (name, rating, address, info, picture) in the search_result layout and
 * reports user actions through a single OnSetFragmentContextListener. onCreateView binds the
 * views, wires the store toggle and the go-here button, then calls SetContext so the listener can
 * fill the views via SetFragmentContext. status is shared between SetFragmentContext, which sets
 * it from outside, and the store click, which flips it between 0 and 1 and fires OnStore or
 * OnCancelStore.
 */
package com.esri.android.tutorials.mymap;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.esri.core.map.Graphic;
import com.squareup.picasso.Picasso;

public class PoiInfoFragment extends Fragment {
    public Graphic poiGraphic;
    public Graphic lineGraphic;

    private ImageView pic;
    private TextView title;
    private TextView info;
    private TextView rating;
    private TextView address;
    private LinearLayout storePoint;
    /**
     * 0 means not stored and 1 means stored. Any other value leaves the icon unchanged and makes
     * store clicks do nothing.
     */
    private int status = 0;
    private ImageButton store_icon;
    private LinearLayout gotoPoi;


    /**
     * A do-nothing default, so clicks before a listener is registered have no effect.
     */
    private OnSetFragmentContextListener on = new OnSetFragmentContextListener() {
        @Override
        public void SetContext() {

        }

        @Override
        public void OnGotoPoi(String destination) {

        }

        @Override
        public void OnStore() {

        }

        @Override
        public void OnCancelStore() {

        }

    };
    //为能够设置fragment菜单的接口
    public interface OnSetFragmentContextListener {
        void SetContext();
        void OnGotoPoi(String destination);
        void OnStore();
        void OnCancelStore();
    }

    /**
     * Replaces any earlier listener; only one is held at a time.
     */
    public void AddOnSetFragmentContextListener(OnSetFragmentContextListener on) {
        this.on = on;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_result, container, false);
        pic = (ImageView) view.findViewById(R.id.iv_se_re_image);
        title = (TextView) view.findViewById(R.id.tv_se_re_name);
        info = (TextView) view.findViewById(R.id.tv_se_re_information);
        rating = (TextView) view.findViewById(R.id.tv_se_re_evaluate);
        address = (TextView) view.findViewById(R.id.tv_se_re_addresss);
        storePoint = (LinearLayout)view.findViewById(R.id.point_store);
        store_icon = (ImageButton)view.findViewById(R.id.store_icon);
        storePoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the state and icon first, then notifies: a click from 0 calls OnStore, and
                // a click from 1 calls OnCancelStore.
                switch (status) {
                    case 0:
                        store_icon.setBackgroundResource(R.drawable.rate1);
                        status = 1;
                        on.OnStore();
                        break;
                    case 1:
                        store_icon.setBackgroundResource(R.drawable.rate0);
                        status = 0;
                        on.OnCancelStore();
                        break;
                    default:
                        break;
                }
            }
        });
        gotoPoi = (LinearLayout)view.findViewById(R.id.button_tohere);
        gotoPoi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The destination passed on is the text currently shown as the title.
                on.OnGotoPoi(title.getText().toString());
            }
        });
        // Called last, once every view is bound, so the listener can safely call
        // SetFragmentContext from here.
        on.SetContext();
        return view;
    }

    /**
     * The views must already be bound by onCreateView. An empty evaluate shows a fixed no-rating
     * text; otherwise "4.5" shows "评分:4.5/5.0".
     */
    public void SetFragmentContext(String name,String addresss,String evaluate,String inform,String piture,int status,Graphic poiGraphic) {
        title.setText(name);
        String rate="暂无评分";
        if (!evaluate.equals("")) {
            rate = "评分:"+evaluate+"/5.0";
        }
        rating.setText(rate);
        address.setText(addresss);
        info.setText(inform);
        // Adopts the caller's stored state so the next click toggles from it.
        this.status = status;
        switch(status) {
            case 0:
                store_icon.setBackgroundResource(R.drawable.rate0);
                break;
            case 1:
                store_icon.setBackgroundResource(R.drawable.rate1);
                break;
            default:
                break;
        }
        this.poiGraphic = poiGraphic;
        // Picasso loads the picture URL in the background, then resizes it to 200x150 with a
        // center crop into pic.
        Picasso.with(getActivity()).load(piture).resize(200, 150).centerCrop().into(pic);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bitmap b = (Bitmap) msg.obj;
            pic.setImageBitmap(b);
        }
    };

}
