package com.esri.android.tutorials.mymap;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Activity form of the home page, opened from Others.
 */
public class Home extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the same layout as HomeFragment, so both forms show the same page.
		setContentView(R.layout.home);
	}
}
