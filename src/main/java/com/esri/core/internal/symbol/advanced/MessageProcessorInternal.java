/*
 * Wraps a native message processor reached through the long handle that the constructor's native
 * call returns, where -1 means no processor. Message properties go to native code as typed-map
 * JSON built by EsriJsonUtils.writeTypedMap, and results come back as typed-map JSON read into a
 * Message. processMessage, the createMessage methods and getDefaultSpatialReference return false,
 * an empty Message or null when handle is -1. setDefaultSpatialReference, getMessageTypes and
 * getGraphic pass the handle on without that check. getGraphic rebuilds a Graphic from a string
 * array returned by native code.
 */
package com.esri.core.internal.symbol.advanced;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.map.FeatureUtil;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.advanced.Message;

import java.io.IOException;
import java.util.HashMap;

import org.codehaus.jackson.JsonParser;

public class MessageProcessorInternal {
	protected long handle = -1;
	String typeName;
	private long groupLayerHandle;
	protected String symbolDictionaryPath;
	private long callbackHandle;
	private SpatialReference defaultSpatialReference = SpatialReference.create(4326);
	
	public MessageProcessorInternal(String typeName, long groupLayerHandle, long graphicLayerAddRequestCallbackHandle, String symbolDictionaryPath,double scaleFactor) {
		this.typeName = typeName;
		this.groupLayerHandle = groupLayerHandle;
		this.symbolDictionaryPath = symbolDictionaryPath;
		this.callbackHandle = graphicLayerAddRequestCallbackHandle;
		
		// The returned value becomes the handle that every other native call receives first.
		handle = nativeCreateMessageProcessor(this.typeName, this.groupLayerHandle, this.callbackHandle, this.symbolDictionaryPath, scaleFactor);
	}
	
	public boolean processMessage(Message message) {
		if (this.handle == -1)
			return false;

		return nativeProcessMessage(this.handle, message.getID(), EsriJsonUtils.writeTypedMap(message.getProperties()));
	}
	
	public Message createMessageFromGraphic(Graphic graphic) {
		Message result = new Message();
		if (this.handle != -1)
			result.setProperties((HashMap<String,Object>)EsriJsonUtils.readTypedMap(nativeCreateMessageFromGraphicID(this.handle, graphic.getUid())));
		
		return result;
	}
	
	public Message createMessageFrom(String jsonString) {
		Message result = new Message();
		if (this.handle != -1)
			result.setProperties((HashMap<String,Object>)EsriJsonUtils.readTypedMap(nativeCreateMessageFrom(this.handle, jsonString)));
		
		return result;
	}
	
	public SpatialReference getDefaultSpatialReference() {
		SpatialReference spatialReference = null;

		if (this.handle != -1) {
			// The array holds a WKID string at index 0 and a WKT string at index 1; a null array
			// gives null.
			String[] result = nativeGetDefaultSpatialReference(this.handle);
			if (result == null) {
				return null;
			}

			// A non-numeric WKID makes parseInt throw NumberFormatException.
			int wkid = Integer.parseInt(result[0]);
			String wkt = result[1];

			// A WKID of 0 or more wins: for example, "4326" gives SpatialReference.create(4326),
			// while any negative WKID builds the reference from the WKT text instead.
			if (wkid > -1) {
				spatialReference = SpatialReference.create(wkid);
			} else {
				spatialReference = SpatialReference.create(wkt);
			}
		}

		return spatialReference;
	}

	public void setDefaultSpatialReference(SpatialReference spatialReference) {
		// Sends both the ID and the text. spatialReference must be non-null, since both of its
		// getters are called here.
		nativeSetDefaultSpatialReference(this.handle, spatialReference.getID(), spatialReference.getText());
	}

	private static final String ID_KEY = "_ID";
	private static final String WKID_KEY = "_WKID";
	private static final String WKT_KEY = "_WKT";

	public long getGroupLayerHandle() {
		return this.groupLayerHandle;
	}

	private String[] messageTypes;

	public String[] getMessageTypes() {
		// The types are fetched once and cached; a null native result is not cached, so the next
		// call queries native code again.
		if (this.messageTypes == null) {
			this.messageTypes = nativeGetMessageTypes(this.handle);
		}
		return this.messageTypes;
	}

	public Graphic getGraphic(String id) {
		Graphic result = null;
		int graphicID = nativeGetGraphicID(this.handle, id);
		// A native graphic ID of 0 means there is no graphic for this id, and the method returns
		// null.
		if (graphicID != 0) {
			// The array is read by position: 0 is geometry JSON, 1 is symbol JSON, 2 is attribute
			// JSON and 4 is the group layer ID. Index 3 is not read.
			String[] graphicValues = nativeGetGraphic(this.handle, id);
			if (graphicValues.length != 0) {
				String message = graphicValues[0];
				// A missing or empty geometry string, or a parser that cannot be created for it,
				// returns null instead of a graphic.
				if ((message == null) || (message.length() == 0)) {
					return result;
				}
				JsonParser jp;
				try {
					jp = EsriJsonUtils.createParser(message);
				} catch (IOException e1) {
					e1.printStackTrace();
					return result;
				}

				Geometry geom = GeometryEngine.jsonToGeometry(jp).getGeometry();

				jp = null;
				String symJson = graphicValues[1];
				Symbol symbol = null;
				// A failure to create the symbol parser is printed and leaves the symbol null, so
				// the graphic can still be built without a symbol.
				if (symJson != null) {
					try {
						jp = EsriJsonUtils.createParser(symJson);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (jp != null) {
						symbol = EsriJsonUtils.readSymbolSafely(jp);
					}
				}

				String ageGroupsJSON = graphicValues[2];

				if (ageGroupsJSON != null) {
					try {
						jp = EsriJsonUtils.createParser(ageGroupsJSON);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				HashMap<String, Object> attributes;
				// If no parser is held at this point, the attributes fall back to an empty map.
				if (jp != null) {
					attributes = (HashMap) EsriJsonUtils.readTypedMap(ageGroupsJSON);
				} else {
					attributes = new HashMap<String, Object>();
				}
				int groupLayerID = 0;
				try {
					// A missing or non-numeric group layer ID is printed and the ID stays 0.
					groupLayerID = Integer.parseInt(graphicValues[4]);
				} catch (Exception e) {
					e.printStackTrace();
				}

				result = FeatureUtil.newGraphic(graphicID, geom, symbol, attributes, groupLayerID);
			}

		}

		return result;
	}
	
	private static native long nativeCreateMessageProcessor(String typeName, long groupLayerHandle, long callbackHandle,
			String symbolDictionaryPath,double scaleFactor);

	private static native boolean nativeProcessMessage(long handle, String messageId, String propertiesJson);

	private static native String nativeCreateMessageFromGraphicID(long handle, int graphicId);

	private static native String nativeCreateMessageFrom(long handle, String json);

	private static native String[] nativeGetDefaultSpatialReference(long handle);

	private static native void nativeSetDefaultSpatialReference(long handle, int wkid, String wkt);

	private static native String[] nativeGetMessageTypes(long handle);

	private static native int nativeGetGraphicID(long handle, String id);

	private static native String[] nativeGetGraphic(long handle, String id);
}
