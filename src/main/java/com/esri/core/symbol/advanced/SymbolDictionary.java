package com.esri.core.symbol.advanced;

import android.graphics.Bitmap;
import android.util.Log;

import com.esri.core.internal.RuntimeHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wraps a native symbol dictionary opened from "<type label>.dat" inside the given folder.
 */
public class SymbolDictionary {

	/**
	 * Stays 0 until the impl is created; the filter-name methods treat 0 as not loaded.
	 */
	private long handle = 0;
	private LinkedHashMap<String, ArrayList<String>> filterNames = null;
	private ArrayList<String> filterList = null;

	static {
		RuntimeHelper.initialize();
	}

	private static final String DEFAULT_DICTIONARY_PATH = "/sdcard/ArcGIS/SymbolDictionary/";
	private SymbolDictionaryImpl impl;
	private DictionaryType type ; 

	/**
	 * A enumerated symbol dictionary type.
	 */
	public static enum DictionaryType {
		/**
		 * The labels form the file name, for example "Mil2525C.dat".
		 */
		MIL2525C("Mil2525C"), APP6B("App6B");

		String label = null;

		/**
		 * @param t A label.
		 */
		DictionaryType(String t) {
			label = t;
		}

		/**
		 * Gets a label for this DictionaryType.
		 * 
		 * @return A label for this DictionaryType.
		 */
		public String toString() {
			return label;
		}
	}	

	/**
	 * Constructs a 'SymbolDictionary' object from the the default location '/sdcard/ArcGIS/SymbolDictionary'.  
	 * 
	 * @param t A symbol dictionary type to create.
	 * 
	 * @throws FileNotFoundException If the dictionary cannot be found.
	 */
	public SymbolDictionary(DictionaryType t) throws FileNotFoundException {
		this(t, DEFAULT_DICTIONARY_PATH);
	}

	/**
	 * Constructs a 'SymbolDictionary' object.  
	 * 
	 * @param type A symbol dictionary type to create. 
	 * @param dictionaryPath A path to the dictionary's location.
	 * 
	 * @throws FileNotFoundException If the dictionary cannot be found.
	 */

	public SymbolDictionary(DictionaryType type, String dictionaryPath) throws FileNotFoundException {

		// Blank or whitespace-only paths are rejected before touching the file system.
		if (dictionaryPath == null || dictionaryPath.trim().equals(""))
			throw new FileNotFoundException("A complete path to the dictionary file must be provided.");

		this.type = type;

		// For MIL2525C in "/data/dict" this checks "/data/dict/Mil2525C.dat".
		File dic = new File(dictionaryPath, this.type.toString()+".dat");
		if(!dic.exists())
			throw new FileNotFoundException("The dictionary could not be found at the location provided: " + dictionaryPath);
    
    	impl = new SymbolDictionaryImpl(type, dictionaryPath);
    	this.handle = impl.handle;
	}

	/**
	 * Returns an image of the symbol.
	 * 
	 * @param symbolName A symbol's name.
	 * @param outputImage A bitmap to draw the symbol's image into.
	 * 
	 * @return true if the image was retrieved.
	 */
	public boolean getSymbolImage(String symbolName, Bitmap outputImage) {

		// Returns false for a null name without logging a warning.
		if (impl == null || symbolName == null)
			return false;

		boolean success = impl.getSymbolImage(symbolName, outputImage);

		if(!success){
			Log.w("SymbolDictionary", String.format(
					"The image for the symbol %1$s could not be retrieved.",
					symbolName));
		}

		return success;
	}

	/**
	 * Gets a set of filter names relevant to this symbol dictionary.
	 * 
	 * @return A set of filter names relevant to this symbol dictionary.
	 */
    @Deprecated
	public Set<String> getFilterNames() {
		// Returns null rather than an empty set when no native dictionary is open.
		if (this.handle == 0)
			return null;

		// make sure the list is initialized
		if (this.filterNames == null)
			loadFilterNames();

		// return the set to the caller
		return this.filterNames.keySet();
	}	

	private void loadFilterNames() {
		if (this.handle == 0)
			return;

		// initialize the map
		this.filterNames = new LinkedHashMap<String, ArrayList<String>>();

		// get the filter list
		String[] results = nativeGetFilterNames(this.handle);
		// On a null native result the map stays empty but non-null, so the native call is not
		// repeated.
		if (results == null)
			return;

		// loop the array adding the items to the map
		for (String s : results)
			this.filterNames.put(s, null);
	}

	/**
	 * Gets a list of keywords for this symbol dictionary.
	 * 
	 * @return A list of keywords for this symbol dictionary.
	 */
	public List<String> getKeywords(){
		return impl.getKeywords();
	}

	/**
	 * Gets the filters relevant to this symbol dictionary. 
	 * 
	 * @return A map of filter names to their values.
	 */
	public Map<String, List<String>> getFilters(){
		return impl.getFilters();
	}

	/**
	 * Gets a set of symbols matching the specified criteria.
	 * 
	 * @return A set of symbols matching the specified criteria, or null if no symbol matches the given
	 * criteria. 
	 * 
	 * @throws IOException If a input or output exception occured.
	 */
	public List<SymbolProperties> findSymbols() throws IOException {
		// Null keywords and filters are sent as empty arrays, which match without restriction.
		return findSymbols(null, null);
	}

	/**
	 * Gets a set of symbols matching the specified criteria.
	 * 
	 * @param keywords A list of keywords.
	 * 
	 * @return A set of symbols matching the specified criteria, or null if no symbol matches the given
	 * criteria.  
	 * 
	 * @throws IOException If a input or output exception occured.
	 */
	public List<SymbolProperties> findSymbols(List<String> keywords) throws IOException {
		return findSymbols(keywords, null);
	}

	/**
	 * Gets a set of symbols matching the specified criteria.
	 * 
	 * @param filters A Map object containing a list of values for each filter name.
	 * 
	 * @return A set of symbols matching the specified criteria, or null if no symbol matches the given
	 * criteria.  
	 * 
	 */
	public List<SymbolProperties> findSymbols(Map<String, List<String>> filters) {
		return findSymbols(null, filters);
	}

	/**
	 * Gets a set of symbols matching the specified criteria.
	 * 
	 * @param keywords A list of keywords.
	 * @param filters A Map object containing a list of values for each filter name.
	 * 
	 * @return A set of symbols matching the specified criteria, or null if no symbol matches the given
	 * criteria. 
	 */
	public List<SymbolProperties> findSymbols(List<String> keywords, Map<String,List<String>> filters) {
		return impl.findSymbols(keywords, filters);
	}

	private static native String[] nativeGetFilterNames(long handle);

	private static native String[] nativeGetFilterValues(long handle, String filterName);
	private static native String[] nativeGetKeywords(long handle);
	private static native String[] nativeGetSymbolNames(long handle, String[] filterNames,
					String[] filterValues, String[] keywords);
	private static native String[][] nativeGetSymbolValues(
				String dictionaryPath, String symbolName);
	private static native String nativeGetSymbolKeywords(String dictionaryPath, String symbolName);
}
