/*
 * Adapts a list of identify results for a spinner, one TextView row per result showing its layer
 * name, a colon and its value. A null list counts as zero rows, and each row's id is its position.
 */
package com.esri.android.action;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.esri.core.tasks.identify.IdentifyResult;

import java.util.List;

/**
 * Lists identify results in an IdentifyResultSpinner, one line each: the layer name and the value.
 */
public class IdentifyResultSpinnerAdapter extends BaseAdapter {

  final List<IdentifyResult> results;
  private final Context context;

  public IdentifyResultSpinnerAdapter(Context context, List<IdentifyResult> results) {
    this.context = context;
    this.results = results;
  }

  @Override
  public int getCount() {
    return results == null ? 0 : results.size();
  }

  @Override
  public Object getItem(int position) {
    return results.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Reuses the recycled row only when it is a TextView; otherwise it builds a new one from the
    // stored context.
    TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
    IdentifyResult result = results.get(position);
    // For example, layer "Parcels" with value 42 reads "Parcels: 42", and a null value gives
    // "Parcels: ".
    view.setText(result.getLayerName() + ": " + (result.getValue() == null ? "" : result.getValue().toString()));
    return view;
  }
}
