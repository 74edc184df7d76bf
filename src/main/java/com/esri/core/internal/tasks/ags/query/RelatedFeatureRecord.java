package com.esri.core.internal.tasks.ags.query;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.Graphic;

import org.codehaus.jackson.JsonParser;

/**
 * One record of a related records group, read for its object id.
 */
public class RelatedFeatureRecord {
	private final long id;

	private RelatedFeatureRecord(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	/**
	 * Reads one record ({"attributes":{...},"geometry":{...}}) with the parser on its start; the id
	 * is the value of the object id field, -1 when it is missing. The geometry, in outSR, is read
	 * past.
	 */
	public static RelatedFeatureRecord parse(JsonParser jp, SpatialReference outSR, String objectIdField)
			throws Exception {
		Graphic graphic = EsriJsonUtils.readGraphic(jp);
		// A null graphic, a missing field or a non-numeric value all give -1. A numeric value is
		// narrowed to long, so 12.0 becomes 12.
		Object value = graphic == null ? null : graphic.getAttributeValue(objectIdField);
		return new RelatedFeatureRecord(value instanceof Number ? ((Number) value).longValue() : -1);
	}
}
