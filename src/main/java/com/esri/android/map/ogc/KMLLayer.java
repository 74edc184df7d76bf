package com.esri.android.map.ogc;

import com.esri.android.map.GroupLayer;

/**
 * A KML document shown as a group of layers; its folders are KMLLayers too.
 */
public class KMLLayer extends GroupLayer {

	public KMLLayer(String url) {
		// An empty group; the only state set here is the document's URL.
		super();
		setUrl(url);
	}
}
