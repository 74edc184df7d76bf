/*
 * Fragment form of the same three entries as the Others activity, with the same dispatch by view
 * id and the same web targets. It uses getActivity() as its context, so the toast and intent need
 * the fragment to be attached.
 */
package com.esri.android.tutorials.mymap;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

public class OthersFragment extends Fragment implements View.OnClickListener{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_others, container, false);

        LinearLayout Linear1 = (LinearLayout)view.findViewById(R.id.ShoppingRecommend);
        LinearLayout Linear2 = (LinearLayout)view.findViewById(R.id.SpecialtyRecommend);
        LinearLayout Linear3 = (LinearLayout)view.findViewById(R.id.MountaineeringRecord);

        Linear1.setOnClickListener(this);
        Linear2.setOnClickListener(this);
        Linear3.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // The cases and targets match Others.onClick, so a change to one should be made to both.
        // Any other id is ignored.
        switch (v.getId()) {
            case R.id.ShoppingRecommend:
                OpenWeb("http://mall.example/Home/Sellers");
                break;
            case R.id.SpecialtyRecommend:
                OpenWeb("http://mall.example/Home/Commoditys");
                break;
            case R.id.MountaineeringRecord:
                Toast.makeText(getActivity(), "敬请期待", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    /**
     * The address travels as the "url" extra; getActivity() supplies the context needed to launch
     * the activity.
     */
    public void OpenWeb(String address) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), OpenWeb.class);
        intent.putExtra("url", address);
        startActivity(intent);
    }
}
