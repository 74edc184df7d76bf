/*
 * Inflates the layout with its edit box and OK button, keeps the edit box in a public field and
 * passes the fragment itself to the button's listener, so that listener has both public fields at
 * hand.
 */
package com.esri.android.tutorials.mymap;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * A text box whose button reports the text to the host through ChangeTextClickListener.
 */
public class TestFragment extends Fragment {
	/**
	 * Not set anywhere in this class; the host assigns it.
	 */
	public OnFragmentAction on;
	public EditText editText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.test, container, false);
		editText = (EditText) view.findViewById(R.id.test_et);
		view.findViewById(R.id.test_ok).setOnClickListener(new ChangeTextClickListener(this));
		return view;
	}
}
