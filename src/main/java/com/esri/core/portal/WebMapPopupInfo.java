package com.esri.core.portal;

import com.esri.core.map.popup.PopupInfo;

import org.codehaus.jackson.JsonParser;

/**
 * The "popupInfo" of a web map layer together with the URL of the service layer it describes.
 * The URL is not part of the JSON; the web map sets it once the layer's URL is known.
 */
public class WebMapPopupInfo {

	final PopupInfo popupInfo;
	/**
	 * Null until setLayerUrl is called; fromJson never sets it.
	 */
	String layerUrl;

	WebMapPopupInfo(PopupInfo popupInfo) {
		this.popupInfo = popupInfo;
	}

	/**
	 * Reads a "popupInfo" object; the parser must be at its start.
	 */
	public static WebMapPopupInfo fromJson(JsonParser parser) throws Exception {
		// Leaves the parser wherever PopupInfo.fromJson leaves it.
		return new WebMapPopupInfo(PopupInfo.fromJson(parser));
	}

	public PopupInfo getPopupInfo() {
		return popupInfo;
	}

	public String getLayerUrl() {
		return layerUrl;
	}

	public void setLayerUrl(String layerUrl) {
		this.layerUrl = layerUrl;
	}
}
