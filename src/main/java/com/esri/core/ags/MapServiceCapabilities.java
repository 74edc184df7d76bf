package com.esri.core.ags;

/**
 * A string that lists the capabilities of the map service.
 * Valid values: map, data, query.
 * 
 */
public class MapServiceCapabilities {

    private String capabilities;
    private boolean querySupported;
    private boolean dataSupported;
    private boolean mapSupported;

    /**
     * Flags are set by case-insensitive substring tests, not by splitting a list. For example,
     * "Map,Query" sets map and query and leaves data false. A null or empty string leaves all
     * three false.
     */
    public MapServiceCapabilities(String capabilities) {

        this.capabilities = capabilities;

        if (capabilities != null && capabilities.length() > 0) {
            String lowercapabilities = capabilities.toLowerCase();
            if (lowercapabilities.contains("map")) {
                mapSupported = true;
            }
            if (lowercapabilities.contains("query")) {
                querySupported = true;
            }
            if (lowercapabilities.contains("data")) {
                dataSupported = true;
            }
        }
    }

    /**
     * Indicates if map exporting is supported by the map service.
     * @return - boolean
     */
    public boolean isMapSupported() {
        return mapSupported;
    }

    /**
     * Indicates if querying is supported by the map service.
     * @return - boolean
     */
    public boolean isQuerySupported() {
        return querySupported;
    }

    /**
     * Indicates if data retrieval is supported by the map service.
     * @return - boolean
     */
    public boolean isDataSupported() {
        return dataSupported;
    }

    /**
     * Returns the string as given, including null.
     */
    @Override
    public String toString() {
        return capabilities;
    }
}
