package com.esri.core.geodatabase;

import com.esri.core.internal.util.EsriRuntime;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * A geopackage object used to access ogc geopackage data
 */
public final class Geopackage {

	private final Geodatabase geodatabase;

	/**
	 * The path is checked here so that a null gives a clear message before the Geodatabase is
	 * opened; a missing file raises FileNotFoundException.
	 */
	public Geopackage(String geopackagePath) throws FileNotFoundException {
		if (geopackagePath == null) {
			throw new NullPointerException("Path cannot be null.");
		}
		geodatabase = new Geodatabase(geopackagePath);
	}

	/**
	 * List of feature tables present in this geopackage
	 */
	public List<GeopackageFeatureTable> getGeopackageFeatureTables() {
		// Builds one new table wrapper per layer name on every call; wrappers are not cached.
		List<GeopackageFeatureTable> responses = new ArrayList<GeopackageFeatureTable>();
		for (String featureName : geodatabase.getLayerNames()) {
			responses.add(new GeopackageFeatureTable(featureName, this));
		}
		return responses;
	}

	/**
	 * Feature table with the given name in this geopackage
	 */
	public GeopackageFeatureTable getGeopackageFeatureTable(String layerName) {
		// The name is not checked against the layer list here.
		return new GeopackageFeatureTable(layerName, this);
	}

	/**
	 * List of raster tables present in this geopackage
	 */
	public List<String> getGeopackageRasterLayers() {
		return geodatabase.getRasterLayerNames();
	}

	/**
	 * Dispose of underlying resources, this is getting called when java GC is finalized
	 */
	@Override
	protected void finalize() throws Throwable {
		// Frees the native resources if dispose was never called; dispose may therefore run twice,
		// once explicitly and once here.
		dispose();
	}

	public void dispose() {
		geodatabase.dispose();
	}

	/**
	 * Native handle of the wrapped Geodatabase, valid only until dispose.
	 */
	public long getHandle() {
		return geodatabase.getHandle();
	}

	public String getPath() {
		return geodatabase.getPath();
	}

	Geodatabase getGeodatabase() {
		return geodatabase;
	}

	static { EsriRuntime.getNativeLoader().initialize(); }
}
