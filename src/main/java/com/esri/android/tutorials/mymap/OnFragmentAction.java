/*
 * Single-method callback that receives a text string when text changes.
 */
package com.esri.android.tutorials.mymap;

public interface OnFragmentAction
{

	public void onChangeText(String text);
}
