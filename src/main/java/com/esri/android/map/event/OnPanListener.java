package com.esri.android.map.event;

/**
 * Called before and after each step of a one-finger pan of a MapView.
 */
public interface OnPanListener {

	/**
	 * from is where the pointer was, and to is where it moved in this step.
	 */
	void prePointerMove(float fromx, float fromy, float tox, float toy);

	void postPointerMove(float fromx, float fromy, float tox, float toy);

	void prePointerUp(float fromx, float fromy, float tox, float toy);

	void postPointerUp(float fromx, float fromy, float tox, float toy);
}
