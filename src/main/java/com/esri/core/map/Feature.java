package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.symbol.Symbol;

import java.util.Map;

/**
 * A record with a geometry, attributes and an optional symbol, as held by a graphic or a table.
 */
public interface Feature {

	/**
	 * The id that FeatureTable methods take to get, update or delete this feature.
	 */
	long getId();

	Map<String, Object> getAttributes();

	Object getAttributeValue(String attribute);

	Geometry getGeometry();

	SpatialReference getSpatialReference();

	Symbol getSymbol();
}
