package com.esri.core.map;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * Time options for one layer. They are written as a field keyed by the layer id, not as a
 * standalone object.
 */
public class LayerTimeOptions implements LayerInfoItem {

	private int id;
	private TimeOptions timeOptions;
	
	/**
	* 
	* Constructs LayerTimeOptions reffering to layer with id <code>layerId</code>
	* 
	* @param layerId layer id 
	*/
	public LayerTimeOptions(int layerId)
	{
		// Starts with a fresh TimeOptions, so timeOptions is non-null unless replaced with null.
		this(layerId, new TimeOptions());
	}

	/**
	 * 
	 * Constructs LayerTimeOptions reffering to layer with id <code>layerId</code>. Sets
	 * {@link #timeOptions} to <code>timeOptions</code>
	 * @param layerId layer id
	 * @param timeOptions LayerTimeOptions 
	 * {@link #timeOptions}
	 */
	public LayerTimeOptions(int layerId,  TimeOptions timeOptions) {
		this.setId(layerId);
		this.setTimeOptions(timeOptions);
	}
	
	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public int getId() {
		return id;
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public void setId(int layerId) {
		this.id = layerId;
	}

	/**
	 * Gets TimeOptions for current layer
	 * 
	 * @return timeMapservice properties
	 */
	public TimeOptions getTimeOptions() {
		return timeOptions;
	}

	/**
	 * Sets TimeOptions for current layer
	 * 
	 * @param timeOptions MapTimeOptions properties
	 */
	public void setTimeOptions(TimeOptions timeOptions) {
		this.timeOptions = timeOptions;
	}
	
	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public String toJson() throws Exception {
		
		StringWriter writer = new StringWriter();
		JsonGenerator node = EsriJsonUtils.createGenerator(writer);
        toJson(node);
        node.close();
        return writer.toString();		
	}
	
	/**
	 * Writes the LayerTimeOptions as a field keyed by the layer id.
	 *
	 * @param node
	 *            the (already initialized) parent node.
	 */
	public void toJson(JsonGenerator node) throws Exception {
		// The key is the id in decimal; for example, id 3 gives "3". An object must already be
		// open on the generator.
		node.writeFieldName(Integer.valueOf(id).toString());
		// timeOptions must be non-null. Its JSON is inserted raw as the field's value.
		node.writeRawValue(timeOptions.toJson());
	}	
}
