/*
 * Holds one shapefile feature in memory: an id, a geometry, an insertion-ordered synchronized
 * attribute map and the owning table. The public constructors pass id -1 to the package-private
 * constructor, then check the attributes and geometry against the table's schema. Getters return a
 * copy of the attributes, and the spatial reference and symbol are always null.
 */
package com.esri.core.geodatabase;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Feature;
import com.esri.core.map.Field;
import com.esri.core.symbol.Symbol;
import com.esri.core.table.TableException;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents a feature in a shapefile layer.
 */
public class ShapefileFeature implements Feature {	
	private Geometry geometry;
	private Map<String, Object> attributes = Collections
			.synchronizedMap(new LinkedHashMap<String, Object>());

	private ShapefileFeatureTable table;
	private long featureId;

	/**
	 * Constructor that takes attributes, and a table.
	 * 
	 * @throws TableException
	 */
	public ShapefileFeature(Map<String, Object> attributes,
			ShapefileFeatureTable table) throws TableException {
		this(-1L, attributes, null, table);
		// The geometry passed here is the field, which the delegated constructor has just set to
		// null, so only the attribute keys are checked.
		validate(attributes, geometry, table);
	}

	/**
	 * Constructor that takes attributes, a geometry and a table.
	 * 
	 * @throws TableException
	 */
	public ShapefileFeature(Map<String, Object> attributes, Geometry geometry,
			ShapefileFeatureTable table) throws TableException {
		this(-1L, attributes, geometry, table);
		validate(attributes, geometry, table);
	}

	/**
	 * The table calls this constructor with a real row id and skips validation, because the data
	 * was just read from the shapefile itself.
	 */
	ShapefileFeature(long id, Map<String, Object> attributes,
			Geometry geometry, ShapefileFeatureTable table)
			throws TableException {
		this.featureId = id;

		// copy attributes into a HashMap
		if (attributes != null) {
			// An empty input map never reaches setAttributes, so the feature's attribute map stays
			// empty.
			Map<String, Object> cleansedAttributes = new HashMap<String, Object>();
			for (String key : attributes.keySet()) {
				cleansedAttributes.put(key, attributes.get(key));
				setAttributes(cleansedAttributes);
			}
		} else {
			setAttributes(attributes);
		}

		setGeometry(geometry);
		this.table = table;
	}

	/**
	 * Returns the feature attribute value for the given field.
	 */
	@Override
	public Object getAttributeValue(String field) {
		return attributes == null ? null : attributes.get(field);
	}

	/**
	 * Gets a key/value pair of all attributes.
	 */
	@Override
	public Map<String, Object> getAttributes() {
		// Callers get a new LinkedHashMap, so changing it leaves the feature's own map untouched.
		return attributes == null ? null : new LinkedHashMap<String, Object>(
			attributes);
	}

	/**
	 * Getter method for the object ID of the feature.
	 */
	@Override
	public long getId() {
		return featureId;
	}

	/**
	 * Gets the geometry object.
	 */
	@Override
	public Geometry getGeometry() {
		return geometry;
	}

	/**
	 * Returns null.
	 */
	@Override
	public SpatialReference getSpatialReference() {
		return null;
	}

	/**
	 * Returns null.
	 */
	@Override
	public Symbol getSymbol() {
		return null;
	}

	@Override
	public String toString() {
		return "ShapefileFeature [geometry=" + geometry + ", attributes="
				+ attributes + ", table=" + table + ", oid=" + featureId + "]";
	}

	/**
	 * The table's getField matches names ignoring case, so key "NAME" passes for a field named
	 * "name". The first key without a matching field throws TableException.
	 */
	void validate(Map<String, Object> attributes, Geometry geometry,
			ShapefileFeatureTable table) throws TableException {
		if (attributes != null) {
			for (String key : attributes.keySet()) {
				Field field = table.getField(key);
				if (field == null) {
					throw new TableException(key + " not found in schema.");
				}
			}
		}

		if (geometry != null && geometry.getType() != table.getGeometryType()) {
			throw new TableException("Geometry type of " + geometry.getType()
					+ " does not match table geometry type of "
					+ table.getGeometryType() + ".");
		}
	}

	private void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	/**
	 * A non-empty map is merged with putAll: keys already present are overwritten and the rest are
	 * kept.
	 */
	private void setAttributes(Map<String, Object> attributes) {
		if (attributes == null || attributes.size() <= 0) {
			this.attributes.clear();
		} else {
			this.attributes.putAll(attributes);
		}
	}

}
