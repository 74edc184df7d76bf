/*
 * Shows a LineOfSight analysis as a map layer. The constructor stores the analysis, then initLayer
 * creates a native analysis layer if none exists, binds the analysis id to it and tries WGS84 as
 * spatial reference. Status becomes INITIALIZED, or -1000 when a handle is zero or a call throws.
 */
package com.esri.core.analysis;

import android.util.Log;

import com.esri.android.map.Layer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.map.AnalysisLayerInternal;

/**
 * A layer that shows the result of a LineOfSight calculation. The layer is
 * attached to a LineOfSight object.
 */

public class LineOfSightLayer extends Layer {

	private LineOfSight lineOfSight;

	public LineOfSightLayer(LineOfSight lineOfSight) {
		super();
		// Must be assigned before initLayer runs, because initLayer reads its id.
		this.lineOfSight = lineOfSight;
		this.initLayer();
	}

	@Override
	protected long create() {
		return AnalysisLayerInternal.createLayer();
	}

	@Override
	protected void initLayer() {
		if ((nativeHandle == 0)) {
			nativeHandle = create();
		}

		// A disposed LineOfSight reports id 0, so a disposed analysis is never bound.
		if ((nativeHandle == 0) || (lineOfSight.getId() == 0)) {
			changeStatus(OnStatusChangedListener.STATUS.fromInt(-1000));
			return;
		}

		try {
			AnalysisLayerInternal.setFunction(nativeHandle, lineOfSight.getId());

			boolean isWGS84 = AnalysisLayerInternal.setSpatialReference(nativeHandle, SpatialReference.WKID_WGS84);
			// If the native layer refuses WGS84, the default spatial reference stays null.
			SpatialReference sr = isWGS84 ? SpatialReference.create(SpatialReference.WKID_WGS84) : null;
			setDefaultSpatialReference(sr);
			setFullExtent(getFullExtent());
			changeStatus(OnStatusChangedListener.STATUS.INITIALIZED);
		} catch (Exception e) {
			Log.e("ArcGIS", "url = " + getUrl(), e);
			changeStatus(OnStatusChangedListener.STATUS.fromInt(-1000));
		}
	}

}
