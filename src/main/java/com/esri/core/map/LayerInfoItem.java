package com.esri.core.map;

/**
 * 
 * Defines common operations on an element of LayerInfo array that defines layers for the map
 *
 */
public interface LayerInfoItem {
	
	/**
	 * 
	 * Gets targetted layer id
	 * 
	 * @return targetted layer id
	 */
	int getId();
	
	/**
	 * 
	 * Sets targetted layer id
	 * 
	 * @param id targetted layer id
	 */
	void setId(int id);
	
	/**
	 * 
	 * Creates JSON representation of this object
	 * 
	 * @return JSON representation of this object
	 * @throws Exception
	 */
	String toJson() throws Exception;

}
