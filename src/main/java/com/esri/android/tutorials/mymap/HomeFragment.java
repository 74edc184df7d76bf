/*
 * Inflates the home layout as the home tab's view; it is not attached to the container, which adds
 * it itself.
 */
package com.esri.android.tutorials.mymap;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The "home" tab: the app's title page.
 */
public class HomeFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.home, container, false);
	}
}
