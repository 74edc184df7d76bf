package com.esri.core.symbol.advanced;

import com.esri.core.geometry.Point;

import java.util.List;
import java.util.Map;

/**
 * Provides static methods to create predefined variants of the class <code>Message</code>.
 * */
public class MessageHelper {

	/** Specifies a name for the property to get or set the ID of the message. */
	public static final String MESSAGE_ID_PROPERTY_NAME 		= "_ID"; 
	/**	Specifies a name for the property for getting/setting the type of the message. It's used to give 
	 * MIL-STD-2525C symbology data a type. */
	public static final String MESSAGE_TYPE_PROPERTY_NAME 		= "_Type"; 
	/**	Specifies a name for the property for getting/setting the action of the message: update, remove, select or un-select. */
	public static final String MESSAGE_ACTION_PROPERTY_NAME 	= "_Action"; 
	/** A constant specifying value to update the symbology attributes.*/
	public static final String MESSAGE_ACTION_VALUE_UPDATE 		= "update"; 
	/**	A constant specifying value to remove the symbology attributes.*/
	public static final String MESSAGE_ACTION_VALUE_REMOVE 		= "remove"; 
	/**	A constant specifying value to highlight/select symbols.*/
	public static final String MESSAGE_ACTION_VALUE_HIGHLIGHT 	= "select"; 
	/**	A constant specifying value to un-highlight symbols.*/
	public static final String MESSAGE_ACTION_VALUE_UNHIGHLIGHT 	= "un-select"; 
	/**	Specifies a name for the property to add control points to the graphic. */
	public static final String MESSAGE_2525C_CONTROL_POINTS_PROPERTY_NAME = "_Control_Points"; 
	/**	Specifies a name for the public property to get/set the WKID of the well known value.*/
	public static final String MESSAGE_WKID_PROPERTY_NAME 		= "_WKID"; 
	/**	Specifies a name for the public property to get/set the WKT of the well known text. */
	public static final String MESSAGE_WKT_PROPERTY_NAME 		= "_WKT"; 

	/**
	 * The ID is always set, even when null; the type is added only when one is given.
	 */
	private static Message createMessage(String graphicID, String messageType) {

		Message data = new Message();
		data.setID(graphicID);
		// assign OPTIONAL attributes
		if(messageType != null) {
			data.setProperty(MESSAGE_TYPE_PROPERTY_NAME, messageType);
		}
		return data;		
	}

	/**
	 * Returns a <code>Message</code> which can be used with the MIL-STD-2525C graphic selection method.
	 * 
	 * @param messageID The ID of the message, identifying the graphic to select or un-select.
	 * @param messageType A message type name describing the MIL-STD-2525C type, or null.
	 * @param select True to select and false to un-select.
	 * @return A <code> Message </code> to be processed by the underlying dictionary for a graphic selection. 
	 */
	public static Message create2525CHighlightMessage(String messageID, String messageType, boolean select) {
		Message pm = MessageHelper.createMessage(messageID, messageType);
		if(select == true){
			pm.setProperty(MESSAGE_ACTION_PROPERTY_NAME, MESSAGE_ACTION_VALUE_HIGHLIGHT);
		}else{
			pm.setProperty(MESSAGE_ACTION_PROPERTY_NAME, MESSAGE_ACTION_VALUE_UNHIGHLIGHT);
		}
		return pm;		
	}	

	/**
	 * Returns a <code>Message</code> which can be used with the MIL-STD-2525C graphic removal method.
	 * 
	 * @param messageID The ID of the message, identifying the graphic to remove.
	 * @param messageType A message type name describing the MIL-STD-2525C type, or null.
	 *  
	 * @return A <code> Message </code> to be processed by the underlying dictionary for a graphic removal.
	 */
	public static Message create2525CRemoveMessage(String messageID, String messageType) {
		Message data = MessageHelper.createMessage(messageID, messageType);
		data.setProperty(MESSAGE_ACTION_PROPERTY_NAME, MESSAGE_ACTION_VALUE_REMOVE);
		return data;		
	}

	/**
	 * Returns a <code>Message</code> which can be used with the MIL-STD-2525C graphic update method.
	 * 
	 * @param messageID The ID of the message, identifying the graphic to update.
	 * @param messageType A message type name describing the MIL-STD-2525C type, or null.
	 * @param controlPoints A list of control point points corresponding to the MIL-STD-2525C shape.
	 * @param properties A map of property keys and values to use for the update. 
	 * @param WKID The well-known ID of the spatial reference, set as the 'WKID' property.
	 *  
	 * @return A <code> Message </code> to be processed by the underlying dictionary for a graphic update. 
	 */
	public static Message create2525CUpdateMessage(String messageID, String messageType, List<Point> controlPoints, Map<String,Object> properties, int WKID) {
		// The WKID is stored boxed under "_WKID" after the shared update properties, so a "_WKID"
		// entry in properties is replaced.
		Message message = MessageHelper.create2525CUpdateMessage(messageID, messageType, controlPoints,properties);
		message.setProperty(MESSAGE_WKID_PROPERTY_NAME, new Integer(WKID));
		return message;
	}

	/**
	 * Returns a <code>Message</code> which can be used with the MIL-STD-2525C graphic update method.
	 * 
	 * @param messageID The ID of the message, identifying the graphic to update.
	 * @param messageType A message type name describing the MIL-STD-2525C type, or null.
	 * @param controlPoints A list of control point points corresponding to the MIL-STD-2525C shape.
	 * @param properties A map of property keys and values to use for the update. 
	 * @param WKT A spatial reference in well-known text format, set as the 'WKT' property.
	 *  
	 * @return A <code> Message </code> to be processed by the underlying dictionary for a graphic update. 
	 */
	public static Message create2525CUpdateMessage(String messageID,String messageType, List<Point> controlPoints, Map<String,Object> properties, String WKT) {
		Message message = MessageHelper.create2525CUpdateMessage(messageID, messageType, controlPoints,properties);
		// The well-known text is stored under MESSAGE_WKT_PROPERTY_NAME.
		message.setProperty(MESSAGE_WKT_PROPERTY_NAME, WKT);
		return message;
	}

	/**
	 * Returns a <code>Message</code> which can be used with the MIL-STD-2525C graphic update method.
	 * 
	 * @param messageID The ID of the message, identifying the graphic to update.
	 * @param messageType A message type name describing the MIL-STD-2525C type, or null.
	 * @param controlPoints A list of control point points corresponding to the MIL-STD-2525C shape.
	 * @param properties A map of property keys and values to use for the update. 
	 * 
	 * @return A <code> Message </code> to be processed by the underlying dictionary for a graphic update.
	 */
	public static Message create2525CUpdateMessage(String messageID,String messageType, List<Point> controlPoints, Map<String,Object> properties) {

		Message pm = createMessage(messageID, messageType);
		pm.setProperty(MESSAGE_ACTION_PROPERTY_NAME, MESSAGE_ACTION_VALUE_UPDATE);
		StringBuilder sb = new StringBuilder();

		// control points are written as "x,y" pairs separated by ";"
		int i = 0;
		// For points (1,2) and (3,4) the result is "1.0,2.0;3.0,4.0". An empty list gives "", and
		// a null list throws.
		for(Point pt : controlPoints){
			sb.append(pt.getX());
			sb.append(",");
			sb.append(pt.getY());
			// The separator goes between pairs only, never after the last one.
			if(i < controlPoints.size()-1){
				sb.append(";");
			}
			i++;
		}
		pm.setProperty(MESSAGE_2525C_CONTROL_POINTS_PROPERTY_NAME, sb.toString());
		// Caller properties are added last, so they can replace the action, type, control points
		// or even the ID.
		pm.addProperties(properties);

		return pm;		
	}

	/**
	 * Returns a <code>Message</code> which can be used with the MIL-STD-2525C graphic update method.
	 * 
	 * @param messageID The ID of the message, identifying the graphic to update.
	 * @param propertyName A property name to set in the update process.
	 * 
	 * @param propertyValue A property value to do the update.
	 * 
	 * @return A <code> Message </code> to be processed by the underlying dictionary for a graphic update. 
	 */
	public static Message create2525CUpdateMessage(String messageID,String propertyName, Object propertyValue) {

		// Neither a type nor an action is set here; only the ID and the single property.
		Message pm = createMessage(messageID, null);

		pm.setProperty(propertyName, propertyValue);

		return pm;	
	}

	/**
	 * Returns a <code>Message</code> which can be used with the MIL-STD-2525C graphic update method.
	 * 
	 * @param messageID The ID of the message, identifying the graphic to update.
	 * @param properties A map of property keys and values to use for the update. 
	 * 
	 * @return A <code> Message </code> to be processed by the underlying dictionary for a graphic update.
	 */

	public static Message create2525CUpdateMessage(String messageID, Map<String,Object> properties) {

		Message pm = createMessage(messageID, null);
		// A null map throws here, because putAll on a null map fails.
		pm.addProperties(properties);

		return pm;		
	}
}
