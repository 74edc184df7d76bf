package com.esri.core.table;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Field;
import com.esri.core.tasks.query.QueryParameters;

import java.util.List;
import java.util.concurrent.Future;

/**
 * A table of features with a schema, read and edited by feature id. Geodatabase, geopackage and
 * shapefile tables implement it.
 */
public abstract class FeatureTable {

	/**
	 * Adds a feature and returns the id it was given.
	 */
	public abstract long addFeature(Feature feature) throws TableException;

	/**
	 * The write methods report failure as TableException, a checked exception callers must handle.
	 */
	public abstract long[] addFeatures(List<Feature> features) throws TableException;

	public abstract void updateFeature(long featureId, Feature feature) throws TableException;

	public abstract void updateFeatures(long[] featureIds, List<Feature> features) throws TableException;

	public abstract void deleteFeature(long featureId) throws TableException;

	public abstract void deleteFeatures(long[] featureIds) throws TableException;

	public abstract Feature getFeature(long featureId) throws TableException;

	/**
	 * Declares no TableException, unlike getFeature.
	 */
	public abstract FeatureResult getFeatures(long[] featureIds);

	public abstract long getNumberOfFeatures();

	public abstract Field getField(String fieldName);

	public abstract List<Field> getFields();

	public abstract String getTableName();

	public abstract String getCopyright();

	public abstract boolean hasGeometry();

	public abstract boolean isEditable();

	/**
	 * The extent of all features in the table.
	 */
	public abstract Envelope getExtent();

	public abstract SpatialReference getSpatialReference();

	/**
	 * Runs the query in the background; the callback, when not null, gets the result or the error.
	 */
	public abstract Future<FeatureResult> queryFeatures(QueryParameters query, CallbackListener<FeatureResult> callback);

	/**
	 * Like queryFeatures, but gives the ids of the matching features only.
	 */
	public abstract Future<long[]> queryIds(QueryParameters query, CallbackListener<long[]> callback);
}
