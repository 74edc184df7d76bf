package com.esri.core.internal.tasks.query;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.JsonParser;

/**
 * A FeatureResult over features already read from a feature set, whether a query's features or
 * the rows of an aggregate (statistics) query.
 */
public class AggregateResults extends FeatureResult {
	private final long count;

	/**
	 * The count is taken here because the superclass receives only an iterator.
	 */
	private AggregateResults(List<Object> features) {
		super(features.iterator());
		count = features.size();
	}

	/**
	 * The feature set's graphics become the features, in order; a null set gives no features.
	 */
	public static AggregateResults fromFeatureSet(FeatureSet featureSet) {
		Graphic[] graphics = featureSet == null ? null : featureSet.getGraphics();
		// A null graphics array gives an empty list, so featureCount is 0.
		List<Object> features = graphics == null ? Collections.emptyList() : new ArrayList<Object>(
				Arrays.asList((Object[]) graphics));
		AggregateResults result = new AggregateResults(features);
		// For a null set, the fields and flags stay unset.
		if (featureSet != null) {
			result.setFields(featureSet.getFields());
			result.setDisplayFieldName(featureSet.getDisplayFieldName());
			result.setObjectIdFieldName(featureSet.getObjectIdFieldName());
			result.setExceededTransferLimit(featureSet.isExceededTransferLimit());
		}
		return result;
	}

	/**
	 * Reads a feature set in its JSON form; null or empty text gives no features.
	 */
	public static AggregateResults fromJson(String json) throws Exception {
		// Blank text such as "  " also gives an empty result instead of a parse error.
		if (json == null || json.trim().isEmpty()) {
			return fromFeatureSet(null);
		}
		JsonParser jp = EsriJsonUtils.createParser(json);
		try {
			// Moves onto the first token before FeatureSet.fromJson reads it.
			jp.nextToken();
			return fromFeatureSet(FeatureSet.fromJson(jp));
		} finally {
			// Closed even when reading throws.
			jp.close();
		}
	}

	public static AggregateResults parse(String json) throws Exception {
		return fromJson(json);
	}

	public static AggregateResults toFeatureResult(String json) throws Exception {
		return fromJson(json);
	}

	@Override
	public long featureCount() {
		return count;
	}
}
