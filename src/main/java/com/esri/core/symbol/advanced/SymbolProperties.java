package com.esri.core.symbol.advanced;

import android.graphics.Bitmap;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * <p> A dictionary's symbol properties. A dictionary can be accessed from a {@link com.esri.core.symbol.advanced.MessageProcessor#MessageProcessor(com.esri.core.symbol.advanced.SymbolDictionary.DictionaryType, MessageGroupLayer) MessageProcessor }.  </p>
 */
public class SymbolProperties {

	private String name;
	private SymbolDictionaryImpl dictionary;
	private ArrayList<String> keywords;
	private HashMap<String, String> values;

	/**
	 * Properties are read lazily from the dictionary on first use.
	 */
	SymbolProperties(String symbolName, SymbolDictionaryImpl dictionary) {
		this.name = symbolName;
		this.dictionary = dictionary;
	}

	/**
	 * Gets the name of this symbol class.
	 * 
	 * @return The name of this symbol class.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Gets a list of keywords for this symbol class.
	 * 
	 * @return A list of keywords for this symbol class, read from the dictionary.
	 */
	public List<String> getKeywords() {
		try {
			// Both fields come from one parse; if the JSON lacks the key, it stays null and is
			// parsed again on each call.
			if (this.keywords == null)
				parseValues();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return this.keywords;
	}

	/**
	 * Gets a map of values for this symbol class.
	 * 
	 * @return A map of values for this symbol class, read from the dictionary.
	 */
	public Map<String, String> getValues() {
		try {
			if (this.values == null)
				parseValues();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return this.values;
	}

	/**
	 * Fills the given bitmap with the image of this symbol.
	 * 
	 * @param outputImage A bitmap to draw the symbol's image into.
	 * 
	 * @return true if the image is filled; otherwise, false.
	 */
	public boolean getImage(Bitmap outputImage) {
		return this.dictionary.getSymbolImage(this.name, outputImage);
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return this.getName();
	}

	private void parseValues() throws Exception {
		// parse json values from dictionary implementation
		JsonParser json = EsriJsonUtils.createParser(this.dictionary
				.getSymbolProperties(this.getName()));
		if (json == null)
			return;

		if (EsriJsonUtils.atStartObject(json)) {
			while (json.nextToken() != JsonToken.END_OBJECT) {
				String key = json.getCurrentName();
				json.nextToken();

				if ("values".equals(key)) {
					// Collect the name/value pairs of each object in the array.
					if (json.getCurrentToken() == JsonToken.START_ARRAY) {
						// Later duplicate value names overwrite earlier ones.
						this.values = new HashMap<String, String>();
						while (json.nextToken() != JsonToken.END_ARRAY) {
							if (json.getCurrentToken() == JsonToken.START_OBJECT) {
								while (json.nextToken() != JsonToken.END_OBJECT) {
									String valueName  =  json.getCurrentName();
									json.nextToken();									
									String value  =  json.getText();
									this.values.put(valueName, value);										
								}
							}
						} 
					}
				} else if ("keywords".equals(key)) {
					this.keywords = new ArrayList<String>();
					// Keywords come as one ';'-separated string; "a;b" gives ["a","b"] and an
					// empty string gives [""].
					String[] tmp = json.getText().split(";");
					for (String s : tmp) {
						this.keywords.add(s);
					}
				} else {
					json.skipChildren();
				}
			}

			if (!json.isClosed())
				json.close();
		}
	}	
}
