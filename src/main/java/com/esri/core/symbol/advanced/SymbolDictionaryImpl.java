/*
 * Wraps a native symbol dictionary held through a numeric handle. The constructor opens the
 * dictionary and reads its metadata JSON once, filling the keyword list and the filter map that
 * the getters return. findSymbols writes a query as JSON, passes it to the native search, and
 * wraps each matching symbol name in a SymbolProperties that points back to this object for images
 * and properties. finalize releases the handle.
 */
package com.esri.core.symbol.advanced;

import android.graphics.Bitmap;
import android.util.Log;

import com.esri.core.internal.util.EsriJsonUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

class SymbolDictionaryImpl {
    private SymbolDictionary.DictionaryType type;
    long handle;

    private List<String> keywords = new ArrayList<String>();
    private Map<String,List<String>> filters =  new HashMap<String, List<String>>();

    public SymbolDictionaryImpl(SymbolDictionary.DictionaryType type, String dictionaryPath)
    {
        this.type = type;
        // The handle must exist before the metadata call below. If reading or parsing the metadata
        // fails, the failure is only logged, and keywords and filters stay empty or partly filled.
        handle = nativeCreateDictionary(this.type.toString(), dictionaryPath);

        try {
            String metadata = nativeGetMetadata(handle);
            JsonParser json = EsriJsonUtils.createParser(metadata);
            parseMetadata(json);
        } catch (Exception e) {
            Log.w("SymbolDictionary", "Symbol dictionary fails to retrieve meta daya" + e);
        } 
    }

    /**
     * Returns the field itself, so changes a caller makes show up in later calls.
     */
    public List<String> getKeywords() {
        return keywords;
    }

    public Map<String, List<String>> getFilters() {
        return filters;
    }

    /**
     * Looks the symbol up by the dictionary type label, not by the handle.
     */
    String getSymbolProperties(String symbolName) {
        return nativeGetSymbolProperties(type.toString(), symbolName);
    }

    public List<SymbolProperties> findSymbols(List<String> keywords, Map<String,List<String>> filters) {
        List<SymbolProperties> symbols = null;
        StringWriter jsonWriter = new StringWriter();

        try {
            JsonGenerator generator = EsriJsonUtils.createGenerator(jsonWriter);
            // The query has the form {"keywords":[...],"filters":[...]}. Both arrays are always
            // written, and they are empty when their argument is null.
            generator.writeStartObject();

            generator.writeArrayFieldStart("keywords");
            if(keywords != null) {
                for(String str : keywords) {
                    generator.writeString(str);
                }
            }
            generator.writeEndArray();

            // Each value of a filter becomes its own one-field object. For example, "Category"
            // with ["A","B"] is written as [{"Category":"A"},{"Category":"B"}].
            generator.writeArrayFieldStart("filters");
            if(filters != null) {
                Iterator<Entry<String, List<String>>> it = filters.entrySet().iterator();
                while(it.hasNext()) {
                    Entry<String, List<String>> entry = it.next();
                    for(String filter : entry.getValue()) {
                        generator.writeStartObject();
                        generator.writeStringField(entry.getKey(), filter);
                        generator.writeEndObject();
                    }
                }
            }
            generator.writeEndArray();

            generator.writeEndObject();
            generator.close();
        } catch(IOException ex) {
            // A writing failure returns null, the same result as a search with no matches.
            return null;
        }

        symbols = new ArrayList<SymbolProperties>();
        String[] filterQueried = nativeFindSymbols(handle, jsonWriter.toString());

        if(filterQueried != null && filterQueried.length != 0) {
            // wrap each matched symbol name
            for(String symbolName: filterQueried) {
                SymbolProperties symbolProperties = new SymbolProperties(symbolName, this);
                symbols.add(symbolProperties);
            }
        }

        // An empty result becomes null, so callers never receive an empty list.
        if(symbols != null && symbols.size() == 0) {
            symbols = null;
        }

        return symbols;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // A zero handle means no native dictionary was created, so there is nothing to release.
        if (handle != 0)
            nativeReleaseDictionary(handle);
    }

    private void parseMetadata(JsonParser json) throws JsonParseException, IOException, Exception {
        if(json == null)
            return;

        if(EsriJsonUtils.atStartObject(json)) {
            while (json.nextToken() != JsonToken.END_OBJECT) {
                String key = json.getCurrentName();
                json.nextToken();

                if ("filters".equals(key)) {
                    if(json.getCurrentToken() == JsonToken.START_ARRAY) {
                        // Each element is expected to be an object with one field holding an array
                        // of strings. The first nextToken reaches the field name, the next reaches
                        // its array, and the one at the end moves onto the closing brace so that
                        // the loop test can step to the next object or to the end of the array.
                        while(json.nextToken() != JsonToken.END_ARRAY) {
                            json.nextToken();
                            String filterName = json.getCurrentName();

                            List<String> filterValues = new ArrayList<String>();
                            json.nextToken();
                            if(json.getCurrentToken() == JsonToken.START_ARRAY) {
                                while(json.nextToken() != JsonToken.END_ARRAY) {
                                    filterValues.add(json.getText());
                                }
                            }

                            // A filter name that appears again replaces the earlier value list.
                            filters.put(filterName, filterValues);

                            json.nextToken();
                        }
                    }
                } else if ("keywords".equals(key)) {
                    if(json.getCurrentToken() == JsonToken.START_ARRAY) {
                        while(json.nextToken() != JsonToken.END_ARRAY) {
                            keywords.add(json.getText());
                        }
                    }
                } else {
                    // Unknown keys are skipped, including any nested arrays or objects, so the
                    // loop stays aligned on the top-level fields.
                    json.skipChildren();
                }
            }
        }
    }

    native private static long nativeCreateDictionary(String type, String path);
    native private String[] nativeFindSymbols(long handle, String filters);
    native private String nativeGetMetadata(long handle);
    native private static void nativeReleaseDictionary(long handle);

    boolean getSymbolImage(String symbolName, Bitmap bitmapImage) {
        return nativeGetSymbolImage(type.toString(), symbolName, bitmapImage);
    }
    private static native boolean nativeGetSymbolImage(String type, String symbolName, Bitmap outputImage);

    private native String nativeGetSymbolProperties(String type, String symbolName);

}
