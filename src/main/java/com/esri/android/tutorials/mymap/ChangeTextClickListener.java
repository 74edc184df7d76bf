/*
 * Passes the fragment's current edit-field text, converted to a string, to the fragment's on
 * listener through onChangeText on each click.
 */
package com.esri.android.tutorials.mymap;

import android.view.View;

class ChangeTextClickListener implements View.OnClickListener {

   final TestFragment fragment;

   ChangeTextClickListener(TestFragment testFragment) {
	   this.fragment = testFragment;
	}

   public void onClick(View v) {
	   fragment.on.onChangeText(fragment.editText.getText().toString());
   }

}
