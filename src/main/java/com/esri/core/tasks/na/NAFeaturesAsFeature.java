package com.esri.core.tasks.na;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Network analysis locations given as graphics: the geometry is the location, the attributes
 * (Name, CurbApproach, Attr_...) go with it.
 */
public class NAFeaturesAsFeature extends NAFeatures {
	/**
	 * The features are kept in order, and toJson writes them in that order.
	 */
	private List<Graphic> features = new ArrayList<Graphic>();
	private SpatialReference spatialReference;
	private boolean compressedRequest;

	public NAFeaturesAsFeature() {
	}

	/**
	 * The list is kept as given.
	 */
	public NAFeaturesAsFeature(List<Graphic> features) {
		// The caller's list is kept by reference. Later changes on either side show on both. A
		// fixed-size list makes addFeature throw UnsupportedOperationException.
		this.features = features;
	}

	public List<Graphic> getFeatures() {
		return features;
	}

	/**
	 * Replaces the features with the given ones, in order.
	 */
	public void setFeatures(Graphic[] graphics) {
		// Copied into a new ArrayList so that addFeature and addFeatures work afterwards.
		features = new ArrayList<Graphic>(Arrays.asList(graphics));
	}

	public void addFeature(Graphic graphic) {
		features.add(graphic);
	}

	public void addFeatures(Graphic[] graphics) {
		features.addAll(Arrays.asList(graphics));
	}

	/**
	 * The spatial reference of the features' geometries; null means the service's own.
	 */
	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	public void setSpatialReference(SpatialReference spatialReference) {
		this.spatialReference = spatialReference;
	}

	/**
	 * True sends the solve request in its body (POST) instead of its URL.
	 */
	public void setCompressedRequest(boolean compressedRequest) {
		this.compressedRequest = compressedRequest;
	}

	@Override
	public boolean isCompressedRequest() {
		return compressedRequest;
	}

	/**
	 * Writes {"features":[{"attributes":{..},"geometry":{..}},..]}, with the spatial reference on
	 * each geometry when one is set.
	 */
	@Override
	public String toJson() throws Exception {
		StringBuilder json = new StringBuilder("{\"features\":[");
		for (int i = 0; i < features.size(); i++) {
			// A comma goes before every feature but the first. An empty list writes
			// {"features":[]}.
			json.append(i > 0 ? "," : "").append(EsriJsonUtils.graphicToJson(features.get(i), spatialReference));
		}
		return json.append("]}").toString();
	}
}
