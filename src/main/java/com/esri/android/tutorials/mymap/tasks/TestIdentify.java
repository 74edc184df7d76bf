/*
 * Sets up and runs an identify request against one map service for a geometry on a given MapView,
 * returning results through the MyIdentifyTask listener.
 */
package com.esri.android.tutorials.mymap.tasks;

import android.util.Log;

import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.tasks.identify.IdentifyParameters;

public class TestIdentify  {
	private MyIdentifyTask mTask;
	private IdentifyParameters params;
	public MapView mMapView;
	private Geometry indentifyGeometry; 

	/**
	 * The geometry is stored now and used later, when StartIdentify runs.
	 */
	public TestIdentify(MapView myMapView, Geometry g ) {
		mTask = new MyIdentifyTask("http://gis.example:24741/arcgis/rest/services/NHDS_M/MapServer");
		mMapView = myMapView;
		indentifyGeometry = g;
	}
	
	public void AddMyIdentifyListener(
			MyIdentifyTask.OnExecutePostResultListener onExecutePostResultListener) {
		mTask.AddOnExecutePostResultListener(onExecutePostResultListener);
	}
	
	
	/**
	 * Builds new parameters on each call from the view's current size, spatial reference and
	 * extent, then starts the task. The view should already be laid out, or its height and width
	 * are zero.
	 */
	public void StartIdentify() {
		Log.d("identify", "StartIdentify");
		params = new IdentifyParameters();
		params.setTolerance(30);
		params.setDPI(15); 
		int[] array = {1};
		params.setLayers(array);
		params.setLayerMode(0);
		params.setGeometry(indentifyGeometry);
		params.setSpatialReference(mMapView.getSpatialReference());
		params.setMapHeight(mMapView.getHeight());
		params.setMapWidth(mMapView.getWidth());
		params.setReturnGeometry(true);
		Log.d("identify", "SetParmasOK");
		// The extent is copied into an Envelope because the parameters take an envelope.
		Envelope env = new Envelope();
		mMapView.getExtent().queryEnvelope(env);
		params.setMapExtent(env);
		mTask.execute(params);
	}

}
