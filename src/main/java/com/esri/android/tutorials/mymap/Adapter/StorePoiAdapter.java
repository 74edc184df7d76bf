package com.esri.android.tutorials.mymap.Adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.esri.android.tutorials.mymap.ListPoi;

import java.util.List;

/**
 * Favourite points on a row layout; the favourites list shows them with MyStorePoiAdapter.
 */
public class StorePoiAdapter extends ArrayAdapter<ListPoi> {
	public StorePoiAdapter(Context context, int resource, List<ListPoi> objects) {
		// With no text view id, the resource must be a TextView, and it shows each item's
		// toString.
		super(context, resource, objects);
	}
}
