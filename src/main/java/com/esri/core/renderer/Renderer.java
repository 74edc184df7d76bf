package com.esri.core.renderer;

import com.esri.core.map.Feature;
import com.esri.core.symbol.Symbol;

import java.io.Serializable;

/**
 * Used to apply symbols to features.
 * 
 */
public interface Renderer extends Serializable {

	/**
	 * Serializes this instance into Json.
	 * 
	 * @return The JSON representation.
	 *  
	 */
	String toJson()throws Exception;

	/**
	 * Return the symbol to be used by the graphic.
	 * 
	 * @param graphic The Feature that the symbol will be applied to.
	 * @return Symbol instance to be used by the graphic.
	 */
	public Symbol getSymbol(Feature graphic);

}
