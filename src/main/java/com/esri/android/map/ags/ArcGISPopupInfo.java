package com.esri.android.map.ags;

import android.util.Log;

import com.esri.core.ags.LayerServiceInfo;
import com.esri.core.geometry.Geometry;
import com.esri.core.internal.tasks.ags.LayerServiceInfoTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.EditFieldsInfo;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.portal.WebMapPopupInfo;
import com.esri.core.renderer.Renderer;
import com.esri.core.symbol.Symbol;

/**
 * Defines the information and behavior associated with a PopupInfo object for
 * an ArcGIS service layer.
 *
 */
public class ArcGISPopupInfo extends PopupInfo {
	LayerServiceInfo layerServiceInfo;
	/**
	 * Set by callers through setWebMapFeatureCollection; this class itself never sets it to true.
	 */
	boolean webMapFeatureCollection=false;
	String webMapLayerUrl;

	public ArcGISPopupInfo(PopupInfo popupInfo) {
		super(popupInfo);
	}

	public ArcGISPopupInfo(WebMapPopupInfo webMapPopupInfo){
		super(webMapPopupInfo.getPopupInfo());
		// The web map layer URL is stored separately; getLayerUrl still reads from the layer
		// service info and returns null until setLayer or fetchLayerInfo supplies it.
		webMapLayerUrl=webMapPopupInfo.getLayerUrl();
	}

	/**
	 * Returns an array of Field objects for the layer, or null if the fields
	 * cannot be accessed.
	 *
	 * @return An array of Field objects for the layer.
	 */
	public Field[] getFields() {

		return layerServiceInfo == null?null:layerServiceInfo.getFields();
	}

	/**
	 * Returns a Field object for the layer using the specified field name, or
	 * null if that field is not found or cannot be accessed.
	 *
	 * @param fieldName
	 *            The name of the field to find.
	 * @return The field with name <code>fieldName</code>.
	 */
	public Field getField(String fieldName) {

		// The field name is lowercased before lookup, and a null name throws a
		// NullPointerException even when no service info is set.
		return layerServiceInfo == null?null:layerServiceInfo.getField(fieldName.toLowerCase());
	}

	/**
	 * Returns a FeatureType object from the layer for the specified sub type,
	 * or null if it is not valid.
	 *
	 * @param subType
	 *            The feature type identifier.
	 * @return A FeatureType object for the sub type.
	 */
	public FeatureType getType(String subType) {

		return layerServiceInfo == null?null:layerServiceInfo.getSubType(subType);
	}

	/**
	 * Returns the name of the type ID field for the layer, or null if this
	 * field does not exist.
	 *
	 * @return The type ID field for the layer.
	 */
	public String getTypeIdField() {

		return layerServiceInfo == null?null:layerServiceInfo.getTypeIdField();
	}

	/**
	 * Returns a String object describing the layer name for this PopupInfo
	 * object.
	 *
	 * @return The layer name for this PopupInfo object.
	 */
	public String getLayerName() {
		return layerServiceInfo == null?null:layerServiceInfo.getName();
	}

	/**
	 * Returns A int indicating the layer ID for this PopupInfo object.
	 *
	 * @return The layer ID for this PopupInfo object.
	 */
	public int getLayerId() {
		// -1 is the layer ID reported before any layer service info is set.
		return layerServiceInfo == null?-1:layerServiceInfo.getId();
	}

	/**
	 * Returns A String object representing the layer URL for this PopupInfo
	 * object.
	 *
	 * @return The layer URL for this PopupInfo object.
	 */
	public String getLayerUrl() {
		return layerServiceInfo == null?null:layerServiceInfo.getURL();
	}

	/**
	 * Returns a String object that represents the name of the object ID field
	 * for the layer. Null is returned if the object ID field is not found.
	 *
	 * @return The name of the object ID field for the layer.
	 */
	public String getObjectIdField() {

		return layerServiceInfo == null?null:layerServiceInfo.getObjectIdField();
	}

	/**
	 * Returns an EditFieldsInfo object that contains information about the
	 * fields in the layer that can be edited, or null if this information is
	 * not found.
	 *
	 * @return An EditFieldsInfo for the layer.
	 */
	public EditFieldsInfo getEditFieldsInfo() {

		return layerServiceInfo == null?null:layerServiceInfo.getEditFieldsInfo();
	}

	/**
	 * Returns a boolean value that indicates whether or not the supporting
	 * layer contains attachments associated with the features in the layer.
	 * True is returned when no layer service info is set.
	 *
	 * @return True if the layer supports attachments.
	 */
	public boolean isHasAttachments() {

		// Without layer service info, attachments are assumed to be supported.
		return layerServiceInfo == null?true:layerServiceInfo.isHasAttachments();
	}

	/**
	 * Returns a boolean value that indicates whether the PopupInfo information
	 * is from FeatureCollection layer in a web map.
	 *
	 * @return True if the PopupInfo is from FeatureCollection layer in a web
	 *         map.
	 */
	public boolean isWebMapFeatureCollection() {
		return webMapFeatureCollection;
	}
	
	public void setWebMapFeatureCollection(boolean webMapFeatureCollection) {
		this.webMapFeatureCollection = webMapFeatureCollection;
	}

	/**
	 * Gets an array of FeatureType objects and returns null if the layer does
	 * not contain any FeatureTypes.
	 *
	 * @return An array of FeatureType objects or null.
	 */
	public FeatureType[] getTypes() {
		FeatureType[] featureTypes = null;
		if (layerServiceInfo != null && layerServiceInfo.getSubTypes() != null)
		{
			// A copy of the subtype array is returned, so callers cannot change the layer's own
			// array.
			featureTypes = new FeatureType[layerServiceInfo.getSubTypes().length];
			System.arraycopy(layerServiceInfo.getSubTypes(), 0, featureTypes, 0, layerServiceInfo.getSubTypes().length);
		}

		return featureTypes;
	}

	/**
	 * Returns a String describing the display field name for the layer.
	 *
	 * @return The display field name for the layer.
	 */
	public String getDisplayField() {
		return layerServiceInfo == null?null:layerServiceInfo.getDisplayField();
	}

	/**
	 * Returns the geometry type of the layer.
	 *
	 * @return The Geometry Type of the layer.
	 */
	public Geometry.Type getGeometryType() {

		return layerServiceInfo == null?null:layerServiceInfo.getGeometryType();
	}

	/**
	 * Returns a Renderer object used to display symbols for the layer.
	 *
	 * @return The Renderer object used to display symbols for the layer.
	 */
	public Renderer getRenderer() {
		Renderer renderer = null;
		// Rendering information is optional at each level; any missing part yields a null
		// renderer.
		if (layerServiceInfo != null && layerServiceInfo.getDrawingInfo() != null && layerServiceInfo.getDrawingInfo().getRenderer() != null) {
			try {
				renderer = layerServiceInfo.getDrawingInfo().getRenderer();
			} catch (ClassCastException ex) {
				Log.e("ArcGIS", "The symbol cannot be created.", ex);
			}
		}
		return renderer;
	}

	/**
	 * Creates the Symbol to represent the Graphic symbol derived from the
	 * specified FeatureTemplate for the layer. Returns null if the Renderer
	 * cannot be found.
	 *
	 * @param template
	 *            The FeatureTemplate object to use to initialize the Graphic
	 *            from which to obtain the Symbol.
	 * @return The Symbol to represent the Graphic of the specified
	 *         FeatureTemplate.
	 */
	public Symbol createSymbolFromTemplate(FeatureTemplate template) {

		// The graphic has no geometry and takes only the template prototype's attributes, which is
		// enough for attribute-based renderers.
		return createSymbolFromGraphic(new Graphic(null,
				null,
				template == null ? null : template.getPrototype()));
	}

	/**
	 * Returns the Symbol object associated with the specified Graphic object
	 * and this Renderer object, or null if the Graphic or Renderer is missing.
	 *
	 * @return The Symbol object associated with the Graphic object specified.
	 */
	public Symbol createSymbolFromGraphic(Graphic graphic) {
		Renderer renderer = getRenderer();
		return renderer != null && graphic != null ? renderer
				.getSymbol(graphic) : null;
	}

	/**
	 * Retrieves the LayerServiceInfo from the specified layer info URL.
	 *
	 * @param layerInfoUrl
	 *            String   the layer info URL
	 * @param userCredential
	 *            UserCredentials object that represents the user credential.
	 * @throws Exception
	 *             if exception occurs.
	 */
	@Deprecated
	public void fetchLayerInfo(String layerInfoUrl,UserCredentials userCredential) throws Exception {
		LayerServiceInfoTask layerInfoTask = new LayerServiceInfoTask(layerInfoUrl, userCredential);
		// This does a blocking network request, so it should not run on the UI thread; the result
		// replaces any info previously set with setLayer.
		this.layerServiceInfo = layerInfoTask.fetchLayerServiceInfo();
	}

	public void setLayer(LayerServiceInfo lsi){
		this.layerServiceInfo = lsi;
	}
}
