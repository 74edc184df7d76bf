package com.esri.core.symbol.advanced;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * <p> A message. </p>
 * 
 * <p> A message is made up of properties, whose names are compared ignoring case. The message ID is stored
 * as one of these properties. </p> 
 */
public class Message {

	private static final String ID_KEY = "_id";
	/**
	 * The comparator makes "_id", "_ID" and "_Id" the same key, so MessageHelper's "_ID" constant
	 * reaches the ID set here; a later put under any casing replaces the earlier value.
	 */
	private Map<String, Object> properties = new TreeMap<String, Object>(new CaseInsensitiveComparator());
    
	/**
	 * Constructs a Message object using the default constructor. 
	 */
	public Message() {
	}

	/**
	 * Constructs a message object using the specified argument.
	 * 
	 * @param message A message object to get properties from.
	 */
	public Message(Message message) {
		// The copy keeps the case-insensitive ordering, so it compares names like the original.
		this.properties.putAll(message.properties);
	}

	/**
	 * Constructs a Message object using the specified JsonParser.
	 * 
	 * @param json A JsonParser representing properties to initialize this message object with.
	 */
	public Message(JsonParser json) {

		try {
			if (EsriJsonUtils.atStartObject(json)) {
				// Each pass reads one field name, then steps onto its value; the value is stored
				// as text whatever its JSON type.
				while (json.nextToken() != JsonToken.END_OBJECT) {
					// Get the option name here.
					String optionName = json.getCurrentName();

					// Move to the value token.
					json.nextToken();

					// The ID field is matched ignoring case and routed through setID, which stores
					// it under ID_KEY.
					if (ID_KEY.equalsIgnoreCase(optionName))
						this.setID(json.getText());
					else
						this.setProperty(optionName, json.getText());
				}
			}
		} catch (JsonParseException e) {
			// Parse failures are only printed, so the message keeps whatever properties were read
			// before the failure.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets the ID of this message.
	 * 
	 * @return The ID of this message, or null if not set.
	 */
	public String getID() {
		Object value = properties.get(ID_KEY);
		// The ID may be stored as any object, so it is turned into a string on the way out.
		return (value != null) ? (value.toString()) : (null);
	}
	
	/**
	 * Sets the ID of this message.
	 * 
	 * @param id The message ID.
	 */
	public void setID(String id) {
		properties.put(ID_KEY, id);
	}
	
	/**
	 * Gets an unmodifiable view of all message properties.  
	 * 
	 * @return An Map object specifying the properties that make up the Message object.
	 */
	public Map<String,Object> getProperties() {
		// The view reflects later changes to this message, but callers cannot write through it.
		return Collections.unmodifiableMap(properties);
	}

	/**
	 * Assigns the properties of this Message object.
	 * 
	 * @param properties An Map object specifying the properties for the Message object.
	 */
	public void setProperties(Map<String,Object> properties) {
		// Clearing first means no old property, including the ID, survives unless it is in the new
		// map.
		this.properties.clear();
		this.properties.putAll(properties);
	}

	/**
	 * Updates properties of the Message object from this Map object. If the named-properties 
	 * exist, the values are replaced with the new values. If it does not exist, it is added.
	 * 
	 * @param properties An Map object specifying the properties for the Message object.
	 */
	public void addProperties(Map<String,Object> properties) {
		// Keys are merged ignoring case, so "Name" in the argument replaces an existing "name".
		this.properties.putAll(properties);
	}	
	
	/**
	 * Gets a property of this message.
	 * 
	 * @param name The name of the property.
	 * 
	 * @return The value of the property, or null if not available.
	 */
	public Object getProperty(String name) {
		return properties.get(name);
	}

	/**
	 * Sets a property of this message.
	 * 
	 * @param name The name of the property.
	 * @param value The value of the property.
	 */
	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}
	
	@Override
	public String toString() {
		return "Message [mID=" + properties.get(ID_KEY) + ", mProperties="
				+ properties + "]";
	}	
		
	private class CaseInsensitiveComparator implements Comparator<Object>{
		
		@Override
		public int compare(Object str1, Object str2){  
		    // The casts hold because keys are only ever Strings; a null key would throw in
		    // compareIgnoreCase.
		    return compareIgnoreCase((String)str1, (String)str2);    
		 }
	  
		public int compareIgnoreCase(String str1, String str2) { 
		     // Lower-casing both sides makes "ABC" and "abc" compare as 0 and therefore the same
		     // map key.
		     return str1.toLowerCase().compareTo(str2.toLowerCase());    
		} 	  
	}	
}
