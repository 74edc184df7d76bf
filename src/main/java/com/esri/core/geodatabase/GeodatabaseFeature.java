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
 * Feature whose attributes are limited to fields known to its GeodatabaseFeatureTable; the id
 * stays -1 when built through the public constructors.
 */
public class GeodatabaseFeature implements Feature{
	private Geometry geometry;
	/**
	 * Synchronized, insertion-ordered map; getAttributes hands out copies, so callers cannot
	 * change this map.
	 */
	protected final Map<String, Object> attributes = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
	private long objectId;
	private GeodatabaseFeatureTable table;
	
	/**
	 * Keys that table.getField does not know are dropped here, and table must be non-null whenever
	 * attributes is non-null. The public constructors still validate the caller's full map
	 * afterwards.
	 */
	GeodatabaseFeature(long oid, Map<String, Object> attributes,Geometry geometry, GeodatabaseFeatureTable table) throws TableException{
		this.objectId = oid;
		
		if(attributes != null){
			Map<String,Object> validAttributes = new HashMap<String,Object>();
			
			for(String key : attributes.keySet()){
					Field field = table.getField(key);	
					if(field !=null){
						validAttributes.put(key, attributes.get(key));
					}
					// Runs once per key; putAll of the growing map only re-puts entries already
					// present, so the result equals one final merge.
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
	void validate(Map<String, Object> attributes, Geometry geometry, GeodatabaseFeatureTable table)throws TableException{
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
	 * Constructs a non-spatial Feature for the associated GeodatabaseFeatureTable
	 * 
	 * @param attributes
	 *            a map of fields to values
	 * @param table
	 *            table for this Feature
	 * @throws TableException
	 *             
	 */
	public GeodatabaseFeature(Map<String, Object> attributes, GeodatabaseFeatureTable table) throws TableException {
		// The id -1 marks a feature not yet stored. Validation runs on the caller's map, so an
		// unknown key throws even though the delegated constructor already filtered it out.
		this(-1, attributes, null, table);
		validate(attributes,null,table);
	}
	
	/**
	 * Construct a spatial Feature for the associated GeodatabaseFeatureTable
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
	public GeodatabaseFeature(Map<String, Object> attributes, Geometry geometry, GeodatabaseFeatureTable table) throws TableException {
		this(-1, attributes, geometry, table);
		// Geometry is checked only by type equality with the table's geometry type; a null
		// geometry passes.
		validate(attributes,geometry,table);
	}

	@Override
	public Map<String, Object> getAttributes() {
		// Returns a new copy on each call, keeping the field order.
		return attributes == null ? null : new LinkedHashMap<String, Object>(attributes);
	}

	public Object getAttributeValue(Field field) {
		return attributes.get(field.getName());
	}

	@Override
	public Object getAttributeValue(String name) {
		return attributes.get(name);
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
		// An empty or null map clears every attribute instead of merging.
		if (attributes != null && attributes.size() > 0) {
			this.attributes.putAll(attributes);
		}else{
			this.attributes.clear();
		}
	}

	@Override	
	public String toString() {
		return "GeodatabaseFeature [geometry=" + geometry
				+ ", attributes=" + attributes 
				+ ", table=" + table
				+ ", oid=" + objectId + "]";
	}

	@Override
	public Symbol getSymbol() {
		// Symbol lookup is left to the table; this needs table to be set.
		return table.getSymbol(this);
	}

}
