/*
 * Offline geocoding over a native locator handle opened from a file path. Each constructor creates
 * the handle once and stores it in mNativePtr, which every other native call receives. The Java
 * methods flatten addresses, field lists, bounding boxes and spatial references into arrays, byte
 * buffers or text for those native calls, then wrap what comes back into result objects or lists.
 * Suggestion, suggestion-based find and batch calls always throw. dispose releases the handle and
 * zeroes it; the finalizer calls dispose as well, so the handle is only used while the object is
 * live and undisposed.
 */
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.util.EsriRuntime;
import com.esri.core.map.CallbackListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

class LocalLocator extends Locator {

    /**
     * Compared case-sensitively with the fourth entry of each native field quad; only the exact
     * text "true" marks a field as required.
     */
    private static final String TRUE = "true";

    /**
     * Kept only so getUrl can return it; the native handle, not this path, is what later calls
     * use.
     */
    private String mFilePath=null;

    /**
     * Message for the exception thrown when the native reverse geocode returns null.
     */
    private static final String REVERSE_ERROR = "Unable to find address for the specified location.";

    // The maximum number of locations to return.
    private static final int MAX_LOCATIONS = 10;

    private static final String SUGGESTIONS_NOT_SUPPORTED =
            "Suggestions are not supported for offline locators.";

    private static final String BATCH_GEOCODING_NOT_SUPPORTED =
            "Batch geocoding not supported for offline locators.";

    /**
     * Runs once when the class loads, so the native loader is initialized before any constructor
     * reaches createNativeLocator.
     */
    static
    {
      EsriRuntime.getNativeLoader().initialize();
    }

    // Handle to the native locator for this class.
    private long mNativePtr = 0;

    /**
     * Creates a locator using persisted files
     *
     * @param filePath
     *          The file path of the locator.
     */
    public LocalLocator(String filePath) {
        // Passes false for the setting flag and fixed values, while the two-argument constructor
        // passes true and values read from LocatorSettings.
        mNativePtr = createNativeLocator(filePath, false, false, true, false, 200);
        mFilePath = filePath;
    }

    /**
     * Creates a locator using persisted files
     *
     * @param filePath The file path of the locator.
     * @param settings The locator settings
     */
    public LocalLocator(String filePath, LocatorSettings settings) {
        // settings must be non-null; otherwise getCacheRelations throws before any native locator
        // is created.
        mNativePtr = createNativeLocator(filePath, true, settings.getCacheRelations(),
                settings.getExcludeRedundantRelations(), settings.getPreloadDictionaries(), settings.getMemoryLimit());
        mFilePath = filePath;
    }

    @Override
    public String getUrl() {
        return mFilePath;
    }

    @Override
    public LocatorServiceInfo getInfo() throws Exception {
        LocatorServiceInfo info = new LocatorServiceInfo();

        // The native side returns fields flattened as quads of name, alias, type and required
        // flag. An 8-entry array yields two LocatorFieldInfo objects. A 7-entry or null array
        // yields an empty list, and that empty list is still set on info.
        String[] candidateFields = getCandidateFields(mNativePtr);
        // Candidate fields are always set, even if the list is empty.
        List<LocatorFieldInfo> candidateList = new ArrayList<>();
        if (candidateFields != null && (candidateFields.length % 4) == 0) {
            for (int i = 0; i < candidateFields.length; i += 4) {
                LocatorFieldInfo lfi = new LocatorFieldInfo();
                lfi.setName(candidateFields[i]);
                lfi.setAlias(candidateFields[i+1]);
                lfi.setType(candidateFields[i+2]);
                lfi.setRequired(candidateFields[i+3].equals(TRUE));
                candidateList.add(lfi);
            }
        }
        info.setCandidateFields(candidateList);

        List<LocatorFieldInfo> addressList = new ArrayList<>();
        String[] addressFields = getAddressFields(mNativePtr);
        if (addressFields != null && (addressFields.length % 4) == 0) {
            for (int i = 0; i < addressFields.length; i += 4) {
                LocatorFieldInfo lfi = new LocatorFieldInfo();
                lfi.setName(addressFields[i]);
                lfi.setAlias(addressFields[i+1]);
                lfi.setType(addressFields[i+2]);
                lfi.setRequired(addressFields[i+3].equals(TRUE));
                addressList.add(lfi);
            }
        }
        info.setAddressFields(addressList);

        List<LocatorFieldInfo> intersectionList = new ArrayList<>();
        String[] intersectionCanditateFields = getIntersectionCanditateFields(mNativePtr);
        if (intersectionCanditateFields != null && (intersectionCanditateFields.length % 4) == 0) {
            for (int i = 0; i < intersectionCanditateFields.length; i += 4) {
                LocatorFieldInfo lfi = new LocatorFieldInfo();
                lfi.setName(intersectionCanditateFields[i]);
                lfi.setAlias(intersectionCanditateFields[i+1]);
                lfi.setType(intersectionCanditateFields[i+2]);
                lfi.setRequired(intersectionCanditateFields[i+3].equals(TRUE));
                intersectionList.add(lfi);
            }
        }
        info.setIntersectionCandidateFields(intersectionList);

        // Only the first quad is read; if the array is null, empty or not a multiple of four, the
        // single-line field stays unset on info.
        String[] singleLineAddressField = getSingleLineAddressField(mNativePtr);
        if (singleLineAddressField != null && singleLineAddressField.length > 0
                && (singleLineAddressField.length % 4) == 0) {
            LocatorFieldInfo lfi = new LocatorFieldInfo();
            lfi.setName(singleLineAddressField[0]);
            lfi.setAlias(singleLineAddressField[1]);
            lfi.setType(singleLineAddressField[2]);
            lfi.setRequired(singleLineAddressField[3].equals(TRUE));
            info.setSingleLineAddressField(lfi);
        }

        info.setSpatialReference(SpatialReference.create(getSpatialReference(mNativePtr)));
        info.setServiceDescription(getServiceDescription(mNativePtr));

        return info;
    }

    @Override
    public List<LocatorGeocodeResult> geocode(Map<String, String> addressAttributes, List<String> outFields)
            throws Exception {
        // The cast selects the SpatialReference overload; a bare null would also match the
        // inherited asynchronous overload taking a CallbackListener.
        return geocode(addressAttributes, outFields, (SpatialReference) null);
    }

    @Override
    public List<LocatorGeocodeResult> geocode(Map<String, String> addressAttributes, List<String> outFields,
            SpatialReference outsr) throws Exception {
        // Both map-based overloads funnel into geocode(LocatorGeocodeParameters), so validation
        // and flattening live in one place.
        LocatorGeocodeParameters geocodeParameters = new LocatorGeocodeParameters();
        geocodeParameters.setAddressFields(addressAttributes);
        geocodeParameters.setOutFields(outFields);
        geocodeParameters.setOutSR(outsr);
        return geocode(geocodeParameters);
    }

    @Override
    public List<LocatorGeocodeResult> geocode(LocatorGeocodeParameters geocodeParameters) throws Exception {
        Map<String, String> addressFields = geocodeParameters.getAddressFields();
        if (addressFields == null || addressFields.isEmpty()) {
            throw new GeocodeException(Reason.REQUIRED_FIELD_MISSING);
        }
        // Prepare address as alternating key/value pairs
        String[] addressArray = new String[addressFields.size() * 2];
        int i = 0;
        for (Map.Entry<String, String> address : addressFields.entrySet()) {
            addressArray[i++] = address.getKey();
            addressArray[i++] = address.getValue();
        }
        // The result limit is fixed at 10 here, whereas find takes it from its parameters.
        return nativeGeocode(addressArray,
                geocodeParameters.getOutFields(), geocodeParameters.getSearchExtent(), geocodeParameters.getInSR(),
                geocodeParameters.getOutSR(), 10);
    }

    @Override
    public List<LocatorGeocodeResult> find(LocatorFindParameters findParameters) throws Exception {
        // Prepare address
        String text = findParameters.getText();
        if (text == null || text.isEmpty()) {
            throw new GeocodeException(Reason.REQUIRED_FIELD_MISSING);
        }
        // A one-element array is what makes nativeGeocode set singleLine to true.
        return nativeGeocode(new String[] {text}, findParameters.getOutFields(),
                findParameters.getSearchExtent(), findParameters.getInSR(),
                findParameters.getOutSR(), findParameters.getMaxLocations());
    }

    @Override
    public LocatorReverseGeocodeResult reverseGeocode(Point location, double distance) throws Exception {
        return reverseGeocode(location, distance, null, null);
    }

    @Override
    public LocatorReverseGeocodeResult reverseGeocode(Point location, double distance, SpatialReference inSR,
            SpatialReference outSR) throws Exception {
        // Projects only when both references are given and their text differs case-sensitively.
        // With only one reference given, the coordinates go to the native call unprojected.
        if (inSR != null && outSR != null &&
                !inSR.getText().equals(outSR.getText())) {
            /*
             * Project if both input and output parameters are present and they
             * are different from each other.
             */
            location = (Point) GeometryEngine.project(location, inSR, outSR);
        }
        LocatorReverseGeocodeResult geocodeResult = reverseGeocode(mNativePtr,
                location.getX(), location.getY(), distance, outSR == null ? null : outSR.getText());
        // A null native result becomes an exception, so this method never returns null.
        if (geocodeResult == null) {
            throw new GeocodeException(REVERSE_ERROR);
        }
        return geocodeResult;
    }

    @Override
    public BatchGeocodeResult batchGeocode(List<Map<String, String>> parameters, SpatialReference outSR)
            throws Exception {
        // Always throws; the asynchronous batchGeocode in Locator reports this through the
        // listener's onError.
        throw new GeocodeException(BATCH_GEOCODING_NOT_SUPPORTED);
    }

    @Override
    public List<LocatorGeocodeResult> find(LocatorSuggestionResult suggestResult, int maxLocations,
            List<String> outFields, SpatialReference outSR) throws Exception {
        throw new GeocodeException(SUGGESTIONS_NOT_SUPPORTED);
    }

    @Override
    public List<LocatorSuggestionResult> suggest(LocatorSuggestionParameters parameters)
            throws Exception {
        throw new GeocodeException(SUGGESTIONS_NOT_SUPPORTED);
    }

    @Override
    public Future<List<LocatorSuggestionResult>> suggest(LocatorSuggestionParameters parameters,
            CallbackListener<List<LocatorSuggestionResult>> callback) {
        // These methods declare no checked exceptions, so GeocodeException must be unchecked. It
        // is thrown on the calling thread, and no Future is returned and no callback runs.
        throw new GeocodeException(SUGGESTIONS_NOT_SUPPORTED);
    }

    @Override
    public Future<List<LocatorGeocodeResult>> find(LocatorSuggestionResult suggestResult, int maxLocations,
            List<String> outFields, SpatialReference outSR, CallbackListener<List<LocatorGeocodeResult>> callback) {
        throw new GeocodeException(SUGGESTIONS_NOT_SUPPORTED);
    }

    /**
     * Disposes the locator. Once this method is invoked, the locator cannot be used anymore.
     * Disposing the locator releases the native resources this locator is holding.
     */
    @Override
    public void dispose() {
        // Zeroing the field after release means the later call from finalize passes 0 instead of
        // the released handle.
        dispose(mNativePtr);
        mNativePtr = 0;
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the native handle for locators that were never disposed explicitly.
        dispose();
        super.finalize();
    }

    private List<LocatorGeocodeResult> nativeGeocode(String[] address,
            List<String> outFields,
            Geometry boundingBox,
            SpatialReference inSR,
            SpatialReference outSR,
            int maxLocations) {
        String[] outFieldNames;
        // A null outFields list becomes an empty array, so the native call always receives an
        // array.
        if (outFields == null) {
            outFieldNames = new String[0];
        } else {
            outFieldNames = new String[outFields.size()];
        }
        if (outFields != null) {
            for (int i = 0; i < outFieldNames.length; ++i) {
                outFieldNames[i] = outFields.get(i);
            }
        }

        // The search extent is projected from inSR to outSR only when all three are present and
        // differ. When any is missing, the extent is passed unchanged or as null.
        Geometry projectedBoundingBox = checkAndProject(boundingBox, inSR, outSR);
        byte[] boundingBoxBuffer;
        if (projectedBoundingBox == null) {
            boundingBoxBuffer = null;
        } else {
            // The extent reaches the native call as an Esri shape byte buffer; a missing extent is
            // sent as null.
            boundingBoxBuffer = GeometryEngine.geometryToEsriShape(projectedBoundingBox);
        }

        String outWKT = outSR == null ? null : outSR.getText();

        // Single-line mode depends only on array length: find supplies one entry, and geocode
        // supplies key/value pairs.
        boolean singleLine = address.length == 1;

        // The exactMatch and searchAdjacent arguments are fixed at true and false for every
        // forward geocode from this class.
        LocatorGeocodeResult[] results =  geocode(mNativePtr, singleLine,
                address, true, false, outFieldNames,
                boundingBoxBuffer, outWKT, maxLocations);

        // A null native result becomes an empty list. Otherwise the array is copied into an
        // ArrayList, so callers always get a non-null, resizable list.
        return results == null ? new ArrayList<LocatorGeocodeResult>() :
            new ArrayList<LocatorGeocodeResult>(Arrays.asList(results));
    }

    /**
     * Returns the same geometry instance when no projection is needed. Its text comparison ignores
     * case, unlike the case-sensitive check in reverseGeocode.
     */
    private static Geometry checkAndProject(Geometry geometry, SpatialReference inSR,
            SpatialReference outSR) {
        Geometry newGeometry = geometry;
        if (newGeometry != null &&
                inSR != null && outSR != null &&
                !inSR.getText().equalsIgnoreCase(outSR.getText())) {
            newGeometry = GeometryEngine.project(newGeometry, inSR, outSR);
        }

        return newGeometry;
    }

    /**
     * The returned value is stored as mNativePtr and passed as nativePtr to every other native
     * method here.
     */
    private native long createNativeLocator(String path, boolean setting, boolean cacheRelations,
            boolean excludeRedundantRelations, boolean preloadDictionaries, long memoryLimit);

    private native String getServiceDescription(long nativePtr);

    private native String getSpatialReference(long nativePtr);

    private native String[] getCandidateFields(long nativePtr);

    private native String[] getAddressFields(long nativePtr);

    private native String[] getIntersectionCanditateFields(long nativePtr);

    private native String[] getSingleLineAddressField(long nativePtr);

    /**
     * Receives the flattened address, out-field names, shape buffer and output spatial reference
     * text built by nativeGeocode. It may return null, which nativeGeocode turns into an empty
     * list.
     */
    private native LocatorGeocodeResult[] geocode(long nativePtr,
            boolean singleLine, String[] address,
            boolean exactMatch, boolean searchAdjacent,
            String[] outFieldNames, byte[] boundingRegionBuffer,
            String outSR, int maxLocations);

    private native LocatorReverseGeocodeResult reverseGeocode(long nativePtr, double x, double y,
            double distance, String outSR);

    private native void dispose(long nativePtr);
}
