/*
 * Activity with map and home buttons that launch other activities, and three entries handled by
 * the activity's own onClick. Two entries open a web page through OpenWeb; the third only shows a
 * short toast. The two buttons' listeners are registered twice, and the later anonymous listeners
 * are the ones that take effect.
 */
package com.esri.android.tutorials.mymap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

public class Others extends AppCompatActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.person);

        Button mapButtun = (Button) findViewById(R.id.map);
        Button homeButtun = (Button) findViewById(R.id.home);
        LinearLayout Linear1 = (LinearLayout)findViewById(R.id.ShoppingRecommend);
        LinearLayout Linear2 = (LinearLayout)findViewById(R.id.SpecialtyRecommend);
        LinearLayout Linear3 = (LinearLayout)findViewById(R.id.MountaineeringRecord);

        // These two registrations are replaced below, because a view keeps only its last click
        // listener.
        mapButtun.setOnClickListener(this);
        homeButtun.setOnClickListener(this);
        Linear1.setOnClickListener(this);
        Linear2.setOnClickListener(this);
        Linear3.setOnClickListener(this);


        // This replaces the listener set above, so a map click starts location2 and never reaches
        // onClick.
        mapButtun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //打开另外一个Activity,也就是通过跳转页面来实现界面切换
                Intent intent = new Intent(Others.this, location2.class);
                //启动另外一个Activity
                startActivity(intent);
            }
        });

        homeButtun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //打开另外一个Activity,也就是通过跳转页面来实现界面切换
                Intent intent = new Intent(Others.this, Home.class);
                //启动另外一个Activity
                startActivity(intent);
            }
        });
    }

    /**
     * Clicks on the three LinearLayouts end up here, dispatched by view id as in OthersFragment.
     */
    @Override
    public void onClick(View v) {
        // Only the three layouts still use this as their listener, so only their ids are reachable
        // here. The default case ignores any other id.
        switch (v.getId()) {
            case R.id.ShoppingRecommend:
                OpenWeb("http://mall.example/Home/Sellers");
                break;
            case R.id.SpecialtyRecommend:
                OpenWeb("http://mall.example/Home/Commoditys");
                break;
            case R.id.MountaineeringRecord:
                Toast.makeText(this, "敬请期待", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    /**
     * Passes the address under the "url" extra. The started activity must read that same key.
     */
    public void OpenWeb(String address) {
        Intent intent = new Intent();
        intent.setClass(this, OpenWeb.class);
        intent.putExtra("url", address);
        startActivity(intent);
    }
}
