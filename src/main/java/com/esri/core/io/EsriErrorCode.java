package com.esri.core.io;

/**
 * An error that carries a numeric code and a description.
 */
public interface EsriErrorCode {

	/**
	 * The numeric code of the error; getDescription gives the text that goes with it.
	 */
	int getCode();

	String getDescription();
}
