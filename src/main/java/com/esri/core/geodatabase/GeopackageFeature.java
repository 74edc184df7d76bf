package com.esri.core.geodatabase;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Feature;
import com.esri.core.map.Field;
import com.esri.core.symbol.Symbol;
import com.esri.core.table.FeatureTable;
import com.esri.core.table.TableException;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Geopackage counterpart of GeodatabaseFeature. The internal constructor keeps every key, without
 * checking it against the schema.
 */
public final class GeopackageFeature implements Feature{
	private Geometry geometry;
	protected final Map<String, Object> mAttributes = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
	private long objectId;
	private GeopackageFeatureTable table;
	
	/**
	 * All keys are copied without a schema lookup, so a null table is accepted here; the public
	 * constructors still reject unknown keys through validate.
	 */
	GeopackageFeature(long oid, Map<String, Object> attributes,Geometry geometry, GeopackageFeatureTable table) throws TableException{
		this.objectId = oid;
		
		if(attributes != null){
			Map<String,Object> validAttributes = new HashMap<String,Object>();
			
			for(String key : attributes.keySet()){
						validAttributes.put(key, attributes.get(key));
					// Runs once per key; the repeated putAll ends with the same map as a single
					// merge.
					updateAttributes(validAttributes);	
				}
		}else{
			// A null map leaves the feature with no attributes.
			updateAttributes(attributes);
		}
		setGeometry(geometry);
		this.table = table;
	}
	
	
	/**
	 * Validate the attributes and geometry.
	 * @param attributes The attributes to validate.
	 * @param geometry The geometry to validate.
	 * @param table The table definition to use for the validation.
	 * @throws TableException
	 */
	void validate(Map<String, Object> attributes, Geometry geometry, GeopackageFeatureTable table)throws TableException{
		//Check attributes
		if(attributes != null){
			for(String key : attributes.keySet()){
				Field field = table.getField(key);
				if(field==null){
					throw new TableException(key+" not found in schema.");
				}
			}
		}
		
		//Check geometry
		if(geometry != null){
			if(geometry.getType() != table.getGeometryType()){
				throw new TableException("Geometry type of "+geometry.getType()+" does not match table geometry type of "+table.getGeometryType()+".");
			}
		}
	}
	
	
	/**
	 * Constructs a non-spatial Feature for the associated GeopackageFeatureTable
	 * 
	 * @param attributes
	 *            a map of fields to values
	 * @param table
	 *            table for this Feature
	 * @throws TableException
	 *             
	 */
	public GeopackageFeature(Map<String, Object> attributes, GeopackageFeatureTable table) throws TableException {
		// The id -1 marks a feature not yet stored; validate then throws on any key that
		// table.getField does not find.
		this(-1, attributes, null, table);
		validate(attributes,null,table);
	}
	
	/**
	 * Construct a spatial Feature for the associated GeopackageFeatureTable
	 * 
	 * @param attributes
	 *            a map of fields to values
	 * @param geometry
	 *            geometry for the Feature
	 * @param table
	 *            table for this Feature
	 * @throws TableException
	 *             			
	 */
	public GeopackageFeature(Map<String, Object> attributes, Geometry geometry, GeopackageFeatureTable table) throws TableException {
		this(-1, attributes, geometry, table);
		// Geometry must match the table's geometry type exactly; a null geometry skips the check.
		validate(attributes,geometry,table);
	}

	@Override
	public Map<String, Object> getAttributes() {
		// Each call returns a new insertion-ordered copy.
		return mAttributes == null ? null : new LinkedHashMap<String, Object>(mAttributes);
	}

	public Object getAttributeValue(Field field) {
		return mAttributes.get(field.getName());
	}

	@Override
	public Object getAttributeValue(String name) {
		return mAttributes.get(name);
	}

	@Override
	public Geometry getGeometry() {
		return geometry == null ? null : geometry;
	}

	@Override
	public long getId() {
		return objectId;
	}

	@Override
	public SpatialReference getSpatialReference() {
		return null;
	}

	public FeatureTable getTable() {
		return table;
	}

	private void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	private void updateAttributes(Map<String, Object> attributes) {
		// A null or empty map clears all attributes.
		if (attributes != null && attributes.size() > 0) {
			this.mAttributes.putAll(attributes);
		}else{
			this.mAttributes.clear();
		}
	}

	@Override	
	public String toString() {
		return "GeopackageFeature [geometry=" + geometry
				+ ", attributes=" + mAttributes 
				+ ", table=" + table
				+ ", oid=" + objectId + "]";
	}

	@Override
	public Symbol getSymbol() {
		// No symbol is ever provided for geopackage features.
		return null;
	}

}
