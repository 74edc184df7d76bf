package com.esri.core.map;

import org.codehaus.jackson.JsonGenerator;

/**
 * The info for a dynamic layer in a dynamic layer based map service.
 * 
 */
public class DynamicLayerInfo extends LayerInfo {

	private TimeOptions layerTimeOptions;
	private DrawingInfo drawingInfo;

	/**
	 * Creates a new DynamicLayerInfo for the specified layer id, drawing info
	 * and layer source.
	 * 
	 * @param id
	 * @param drawingInfo
	 * @param source
	 */
	public DynamicLayerInfo(int id, DrawingInfo drawingInfo, LayerSource source) {
		// The source is held by the superclass. A null drawingInfo is simply left out of the JSON.
		super(id, source);
		this.drawingInfo = drawingInfo;
	}

	/**
	 * The default constructor used for creating a dynamic layer in a dynamic
	 * layer based map service. This method creates a DynamicLayerInfo with
	 * {@link DynamicLayerInfo#getLayerSource()} set as a
	 * {@link LayerMapSource} referring to a layer by its identifier defined in
	 * the map service.
	 * 
	 * @param id
	 */
	public DynamicLayerInfo(int id) {
		// The source points at the same layer id in the map service and no drawing info is set, so
		// the layer draws as the service defines it.
		this(id, null, new LayerMapSource(id));
	}

	/**
	 * Used for creating a dynamic layer based on a specific layer from the
	 * dynamic layer based map service using the given DrawingInfo. This method
	 * creates a DynamicLayerInfo with
	 * {@link DynamicLayerInfo#getLayerSource()} set as a
	 * {@link LayerMapSource} referring to a layer by its identifier defined in
	 * the map service.
	 * 
	 * @param id
	 * @param drawingInfo
	 */
	public DynamicLayerInfo(int id, DrawingInfo drawingInfo) {
		this(id, drawingInfo, new LayerMapSource(id));
	}

	/**
	 * Resets this dynamic layer to its default.
	 */
	public void resetToDefault() {
		// Dropping the drawing info and pointing the source back at this layer's own id gives the
		// same state the single-argument constructor creates.
		drawingInfo = null;
		setLayerSource(new LayerMapSource(getId()));
	}

	/**
	 * Gets this dynamic layers symbol properties.
	 * 
	 * @return the drawing info
	 */
	public DrawingInfo getDrawingInfo() {
		return drawingInfo;
	}

	/**
	 * Sets this dynamic layers symbol properties.
	 * 
	 * @param drawingInfo
	 */
	public void setDrawingInfo(DrawingInfo drawingInfo) {
		this.drawingInfo = drawingInfo;
	}

	/**
	 * Gets TimeOptions from the layer.
	 * 
	 * @return time-options used for creating time-series
	 */
	public TimeOptions getLayerTimeOptions() {
		return layerTimeOptions;
	}

	/**
	 * Sets the TimeOptions for the layer.
	 * 
	 * @param layerTimeOptions
	 */
	public void setLayerTimeOptions(TimeOptions layerTimeOptions) {
		this.layerTimeOptions = layerTimeOptions;
	}

	/**
	 * Fields are appended after the superclass's own into an object the caller has opened. This
	 * method writes no start or end object itself.
	 */
	@Override
	protected void toJson(JsonGenerator writer) throws Exception {
		super.toJson(writer);

		if (drawingInfo != null) {
			writer.writeFieldName("drawingInfo");
			// Both nested values are complete JSON strings inserted raw, so each toJson must
			// return a whole object.
			writer.writeRawValue(drawingInfo.toJson());
		}

		if (layerTimeOptions != null) {
			writer.writeFieldName("layerTimeOptions");
			writer.writeRawValue(layerTimeOptions.toJson());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "DynamicLayerInfo [Drawing Info=" + drawingInfo
				+ ", Time Options=" + layerTimeOptions + "]";
	}

}
