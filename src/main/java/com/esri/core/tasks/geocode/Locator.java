package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * The base class for locators. This abstract class allows polymorphic treatment
 * by operating on a common base class between file locators and
 * OnlineLocator tasks.
 */
public abstract class Locator {

    /**
     * Search distance used by findAddress; the units are whatever reverseGeocode applies.
     */
    private static final int TOLERANCE = 100;

    /**
     * Creates locators
     */
    Locator() { }

    /**
     * Creates an online locator service that can be used for forward and
     * reverse geocoding using the default service URL.
     *
     * @see #createOnlineLocator(String)
     *
     * @return A default url online locator.
     */
    public static Locator createOnlineLocator() {
        // The two createLocalLocator factories below are the only way to obtain a LocalLocator
        // from outside the package, since that class is package-private.
        return new OnlineLocator();
    }

    /**
     * Creates an online locator service that can be used for forward and
     * reverse geocoding using the specified url.
     *
     * @param url The URL for an online locator.
     *
     * @return An online locator.
     */
    public static Locator createOnlineLocator(String url) {
        return new OnlineLocator(url);
    }

    /**
     * Creates an online locator service that can be used for forward and
     * reverse geocoding using the specified url with user credentials.
     *
     * @param url The URL for an online locator.
     * @param userCredentials Optional user credentials.
     *
     * @return An online locator.
     */
    public static Locator createOnlineLocator(String url, UserCredentials userCredentials) {
        return new OnlineLocator(url, userCredentials);
    }

    /**
     * Creates a local locator service that can be used for forward and
     * reverse geocoding using files on the device.
     *
     * @param filePath
     *          The file path of the locator.
     *
     * @return A locator.
     */
    public static Locator createLocalLocator(String filePath) {
        return new LocalLocator(filePath);
    }

    /**
     * Creates a local locator service that can be used for forward and
     * reverse geocoding using files on the device.
     *
     * @param filePath
     *          The file path of the locator.
     * @param settings
     *          The locator settings
     *
     * @return A locator.
     */
    public static Locator createLocalLocator(String filePath, LocatorSettings settings) {
        return new LocalLocator(filePath, settings);
    }

    /**
     * Disposes the locator. Once this method is invoked, the locator cannot be used anymore.
     * Disposing the locator releases any resources this locator is holding.
     */
    public void dispose() {
    }

    /**
     * Returns the url
     *
     * @return The url.
     */
    public abstract String getUrl();

    /**
     * Gets information about the locator service, such as its spatial reference,
     * service description, address and other fields, and candidate
     * fields.
     *
     * @return A LocatorServiceInfo instance.
     *
     */
    public abstract LocatorServiceInfo getInfo() throws Exception;

    /**
     * Finds a location for a given address or POI.
     *
     * @param  addressAttributes The key-values pairs represent the address.
     * @param  outFields The list of fields you want to be returned with the
     *         response.
     *
     * @return A list of LocatorGeocodeResults.
     *
     */
    public abstract List<LocatorGeocodeResult> geocode(Map<String, String> addressAttributes,
            List<String> outFields) throws Exception;

    /**
     * Finds a location for a given address or POI.
     *
     * @param  addressAttributes The key-values pairs represent the address
     *         fields and values. See LocatorServiceInfo for valid address
     *         fields and values.
     * @param  outFields The list of fields you want to be returned with the
     *         response.
     * @param  outSpatialReference The spatial reference of the output; may be null.
     *
     * @return A list of LocatorGeocodeResults.
     *
     */
    public abstract List<LocatorGeocodeResult> geocode(Map<String, String> addressAttributes,
    		List<String> outFields, SpatialReference outSpatialReference) throws Exception;

    /**
     * Finds a location for a given address or POI.
     *
     * @param  parameters The parameters that control finding operation.
     *
     * @return A list of LocatorGeocodeResults.
     *
     */
    public abstract List<LocatorGeocodeResult> geocode(LocatorGeocodeParameters parameters) throws Exception;

    /**
     * Finds a location for a given text string such as a text search using a
     * compound address.
     *
     * @param  parameters The parameters that control finding operation.
     *
     * @return A list of LocatorGeocodeResults.
     *
     */
    public abstract List<LocatorGeocodeResult> find(LocatorFindParameters parameters) throws Exception;

    /**
     * Reverse geocodes a location to find an address for the specified
     * geometry.
     *
     * @param  location The location to be reverse geocoded.
     * @param  distance The search distance.
     *
     * @return The result contains the address and its distance from the input
     *         location.
     *
     */
    public abstract LocatorReverseGeocodeResult reverseGeocode(Point location, double distance) throws Exception;

    /**
     * Reverse geocodes a location to find an address for the specified
     * geometry.
     * <p/>
     * This version of the reverseGeocode takes input and output spatial
     * reference.
     *
     * @param  location The location to be reverse geocoded.
     * @param  distance The search distance.
     * @param  inSR The spatial reference of the input location; may be null.
     * @param  outSR The spatial reference of the output; may be null.
     *
     * @return The result contains the address and its distance from the input
     *         location.
     *
     */
    public abstract LocatorReverseGeocodeResult reverseGeocode(Point location, double distance, SpatialReference inSR,
            SpatialReference outSR) throws Exception;


    /**
     * Geocodes a batch of addresses in a single request.
     *
     * @param parameters List of addresses, each as address fields and values
     * @param outSR The spatial reference of the output; may be null
     *
     * @return BatchGeocodeResult
     */
    public abstract BatchGeocodeResult batchGeocode(List<Map<String, String>> parameters, SpatialReference outSR)
            throws Exception;

    /**
     * Suggests possible place names.
     * @param parameters
     * @return A list of LocatorSuggestionResults.
     */
    public abstract List<LocatorSuggestionResult> suggest(LocatorSuggestionParameters parameters) throws Exception;

    /**
     * Finds a location for a given LocatorSuggestionResult
     * @param suggestResult
     * @param maxLocations
     * @param outFields
     * @param outSR
     * @return A list of LocatorGeocodeResults.
     */
    public abstract List<LocatorGeocodeResult> find(LocatorSuggestionResult suggestResult, int maxLocations,
            List<String> outFields, SpatialReference outSR) throws Exception;

    /**
     * Geocodes an address for a specified address. Finds a location for a given
     * address or POI in asynchronous mode.
     *
     * @param addressAttributes List of address attributes and the value that
     *            they represent. Attributes include Street, City, State and Zip
     *            for example.
     * @param outFields The list of fields you want to be returned with the
     *            response.
     * @param callback The callback to be called when the operation
     *            is complete or if there is an error.
     *
     * @return A future of list of LocatorGeocodeResults.
     *
     */
    public Future<List<LocatorGeocodeResult>> geocode(final Map<String, String> addressAttributes,
            final List<String> outFields, CallbackListener<List<LocatorGeocodeResult>> callback) {

        final CallbackListener<List<LocatorGeocodeResult>> listener = callback;

        // Runs on the shared compute pool. The callback runs on that pool thread, not the
        // caller's.
        return ThreadPools.computePool.submit(new Callable<List<LocatorGeocodeResult>>() {
            @Override
            public List<LocatorGeocodeResult> call() {
                List<LocatorGeocodeResult> results = null;
                try {
                    results = geocode(addressAttributes, outFields);
                    // If the task was interrupted, for example by cancelling the Future, the
                    // success callback is skipped, but the results are still returned from the
                    // Future.
                    if (!Thread.currentThread().isInterrupted() && listener != null) {
                        listener.onCallback(results);
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onError(e);
                    }
                }
                return results;
            }
        });
    }

    /**
     * Geocodes an address for a specified address. A location for a given
     * address or POI is found in asynchronous mode.
     *
     * @param addressAttributes The key-values pairs represent the address
     *            fields and values. See LocatorServiceInfo for valid attributes
     *            fields and values.
     * @param outFields The list of fields you want to be returned with the
     *            response.
     * @param outSpatialReference The spatial reference of the output; may be null.
     * @param callback The callback to be called when the operation
     *            is complete or if there is an error.
     *
     * @return A Future of list of LocatorGeocodeResults.
     *
     */
    public Future<List<LocatorGeocodeResult>> geocode(final Map<String, String> addressAttributes,
            final List<String> outFields, final SpatialReference outSpatialReference,
            CallbackListener<List<LocatorGeocodeResult>> callback) {

        final CallbackListener<List<LocatorGeocodeResult>> listener = callback;

        return ThreadPools.computePool.submit(new Callable<List<LocatorGeocodeResult>>() {
            @Override
            public List<LocatorGeocodeResult> call() {
                List<LocatorGeocodeResult> results = null;
                try {
                    results = geocode(addressAttributes, outFields, outSpatialReference);
                    if (!Thread.currentThread().isInterrupted() && listener != null) {
                        listener.onCallback(results);
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onError(e);
                    }
                }
                return results;
            }
        });
    }

    /**
     * Geocodes an address for a specified address. Finds a location for a given
     * address or POI in asynchronous mode.
     *
     * @param geocodeParameters The parameters that control finding operation.
     * @param callback The callback to be called when the operation
     *            is complete or if there is an error.
     *
     * @return A future of list of LocatorGeocodeResults.
     *
     */
    public Future<List<LocatorGeocodeResult>> geocode(final LocatorGeocodeParameters geocodeParameters,
            CallbackListener<List<LocatorGeocodeResult>> callback) {

        final CallbackListener<List<LocatorGeocodeResult>> listener = callback;

        return ThreadPools.computePool.submit(new Callable<List<LocatorGeocodeResult>>() {
            @Override
            public List<LocatorGeocodeResult> call() {
                List<LocatorGeocodeResult> results = null;
                try {
                    results = geocode(geocodeParameters);
                    if (!Thread.currentThread().isInterrupted() && listener != null) {
                        listener.onCallback(results);
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onError(e);
                        // After an error this path also calls onCallback with null, so listeners
                        // must accept a null list. Most other async methods here do not do this.
                        listener.onCallback(results);
                    }
                }
                return results;
            }
        });
    }

    /**
     * Finds a location for a given text string such as a text search using a
     * compound address, asynchronously.
     *
     * @param findParameters The parameters that control finding operation.
     * @param callback The callback to be called when the operation
     *            is complete or if there is an error.
     *
     * @return A future of list of LocatorGeocodeResults.
     *
     */
    public Future<List<LocatorGeocodeResult>> find(final LocatorFindParameters findParameters,
            CallbackListener<List<LocatorGeocodeResult>> callback) {

        final CallbackListener<List<LocatorGeocodeResult>> listener = callback;

        return ThreadPools.computePool.submit(new Callable<List<LocatorGeocodeResult>>() {
            @Override
            public List<LocatorGeocodeResult> call() {
                List<LocatorGeocodeResult> results = null;
                try {
                    results = find(findParameters);
                    if (!Thread.currentThread().isInterrupted() && listener != null) {
                        listener.onCallback(results);
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onError(e);
                    }
                }
                return results;
            }
        });
    }

    /**
     * Reverse geocodes a location to find an address for the specified
     * location, asynchronously.
     *
     * @param location The location to be reverse geocoded.
     * @param distance The search distance.
     * @param callback The callback to be called when the operation
     *            is complete or if there is an error.
     *
     * @return Future of result containing the address and its distance from the
     *         input location.
     *
     */
    public Future<LocatorReverseGeocodeResult> reverseGeocode(final Point location, final double distance,
            CallbackListener<LocatorReverseGeocodeResult> callback) {

        final CallbackListener<LocatorReverseGeocodeResult> listener = callback;

        return ThreadPools.computePool.submit(new Callable<LocatorReverseGeocodeResult>() {
            @Override
            public LocatorReverseGeocodeResult call() {
                LocatorReverseGeocodeResult result = null;
                try {
                    result = reverseGeocode(location, distance);
                    if (!Thread.currentThread().isInterrupted() && listener != null) {
                        listener.onCallback(result);
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onError(e);
                    }
                }
                return result;
            }
        });
    }

    /**
     * Reverse geocodes a location to find an address for the specified
     * location, asynchronously.
     * <p/>
     * This version of the reverseGeocode takes input and output spatial
     * reference.
     *
     * @param location The location to be reverse geocoded.
     * @param distance The search distance.
     * @param inSR The spatial reference of the input location; may be null.
     * @param outSR The spatial reference of the output; may be null.
     * @param callback The callback to be called when the operation
     *            is complete or if there is an error.
     *
     * @return Future of result containing the address and its distance from the
     *         input location.
     *
     */
    public Future<LocatorReverseGeocodeResult> reverseGeocode(final Point location, final double distance,
            final SpatialReference inSR, final SpatialReference outSR,
            CallbackListener<LocatorReverseGeocodeResult> callback) {

        final CallbackListener<LocatorReverseGeocodeResult> listener = callback;

        return ThreadPools.computePool.submit(new Callable<LocatorReverseGeocodeResult>() {
            @Override
            public LocatorReverseGeocodeResult call() {
                LocatorReverseGeocodeResult result = null;
                try {
                    result = reverseGeocode(location, distance, inSR, outSR);
                    if (!Thread.currentThread().isInterrupted() && listener != null) {
                        listener.onCallback(result);
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onError(e);
                    }
                }
                return result;
            }
        });
    }

    /**
     * Geocodes a batch of addresses in a single request, asynchronously.
     *
     * @param addresses List of all the addresses including address field
     *                        and value that they represent.
     * @param outSR The spatial reference of the output; may be null.
     * @param callback The callback to be called when the operation
     *                          is complete or if there is an error.
     *
     * @return A future of BatchGeocodeResult.
     *
     */
    public Future<BatchGeocodeResult> batchGeocode(final List<Map<String, String>> addresses,
                                                                         final SpatialReference outSR,
                               CallbackListener<BatchGeocodeResult> callback) {
        final CallbackListener<BatchGeocodeResult> listener = callback;
        return ThreadPools.computePool.submit(new Callable<BatchGeocodeResult>() {
            @Override
            public BatchGeocodeResult call() {
                BatchGeocodeResult result = null;
                try {
                    result = batchGeocode(addresses, outSR);
                    if (!Thread.currentThread().isInterrupted() && listener != null) {
                        listener.onCallback(result);
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onError(e);
                    }
                }
                return result;
            }
        });
    }

    /**
     * Finds a location for a given LocatorSuggestionResult, asynchronously.
     * @param suggestResult
     * @param maxLocations
     * @param outFields
     * @param outSR
     * @param callback
     * @return A Future of LocatorGeocodeResults.
     */
   public Future<List<LocatorGeocodeResult>> find(final LocatorSuggestionResult suggestResult, final int maxLocations,
           final List<String> outFields, final SpatialReference outSR,
            CallbackListener<List<LocatorGeocodeResult>> callback) {
        final CallbackListener<List<LocatorGeocodeResult>> listener = callback;
        return ThreadPools.computePool.submit(new Callable<List<LocatorGeocodeResult>>() {
            @Override
            public List<LocatorGeocodeResult> call() {
                List<LocatorGeocodeResult> result = null;
                try {
                    result = find(suggestResult, maxLocations, outFields, outSR);
                    if (!Thread.currentThread().isInterrupted() && listener != null) {
                        listener.onCallback(result);
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onError(e);
                        // Like the parameters-based geocode, this path reports the error and then
                        // calls onCallback with null.
                        listener.onCallback(result);
                    }
                }
                return result;
            }
        });
    }

    /**
     * Suggest possible place names asynchronously.
     * @param parameters
     * @param callback
     * @return
     *
     * A Future of list of LocatorSuggestionResults.
     *
     */
    public Future<List<LocatorSuggestionResult>> suggest(final LocatorSuggestionParameters parameters,
            CallbackListener<List<LocatorSuggestionResult>> callback) {
        final CallbackListener<List<LocatorSuggestionResult>> listener = callback;
        return ThreadPools.computePool.submit(new Callable<List<LocatorSuggestionResult>>() {
            @Override
            public List<LocatorSuggestionResult> call() {
                List<LocatorSuggestionResult> result = null;
                try {
                    result = suggest(parameters);
                    if (!Thread.currentThread().isInterrupted() && listener != null) {
                        listener.onCallback(result);
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onError(e);
                        // After an error the listener also receives a null onCallback.
                        listener.onCallback(result);
                    }
                }
                return result;
            }
        });
    }

    /**
     * Finds the location for a given name asynchronously.
     * <p/>
     * This function provided for client convenience, and performs the following
     * steps:
     * <ul>
     * <li> Create LocatorFindParameters with the text set to name
     * <li> Set the OutSR of the parameters to spatial reference WGS 1984
     * <li> Perform locator.find(params)
     * </ul>
     *
     * @param name The name of the location to find.
     * @param locator The locator to use. If null, a default online locator is used.
     * @param callback The callback to be called when the operation
     *            is complete or if there is an error.
     *
     * @return A Future of list of LocatorGeocodeResults.
     *
     */
    public static Future<List<LocatorGeocodeResult>> findLocation(final String name, final Locator locator,
            CallbackListener<List<LocatorGeocodeResult>> callback) {
        final CallbackListener<List<LocatorGeocodeResult>> listener = callback;
        // These helper methods use the io pool rather than the compute pool, because the default
        // locator they may create is an online one.
        return ThreadPools.ioPool.submit(new Callable<List<LocatorGeocodeResult>>() {
            @Override
            public List<LocatorGeocodeResult> call() {
                // When no locator is given, a new online locator is created for each call.
                Locator l = locator == null ? Locator.createOnlineLocator() : locator;
                List<LocatorGeocodeResult> results = null;
                try {
                    LocatorFindParameters params = new LocatorFindParameters(name);
                    // Results are always requested in WGS84, whatever the locator's own spatial
                    // reference is.
                    params.setOutSR(SpatialReference.create(SpatialReference.WKID_WGS84));
                    results = l.find(params);

                    if (!Thread.currentThread().isInterrupted() && listener != null) {
                        listener.onCallback(results);
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onError(e);
                    }
                }
                return results;
            }
        });
    }

    /**
     * Reverse geocode for a specified location to an address asynchronously.
     * <p/>
     * This function provided for client convenience, and performs the following
     * steps:
     * <ul>
     * <li>Create SpatialReference WGS84
     * <li>Call locator.reverseGeocode()
     * </ul>
     *
     * @param lat The latitude of the location.
     * @param lng The longitude of the location.
     * @param locator The locator to use. If null, a default online locator is used.
     * @param callback The callback to be called when the operation
     *            is complete or if there is an error.
     *
     * @return Future of the reverse geocode result.
     *
     */
    public static Future<LocatorReverseGeocodeResult> findAddress(final double lat, final double lng,
            final Locator locator, CallbackListener<LocatorReverseGeocodeResult> callback) {
        final CallbackListener<LocatorReverseGeocodeResult> listener = callback;
        return ThreadPools.ioPool.submit(new Callable<LocatorReverseGeocodeResult>() {
            @Override
            public LocatorReverseGeocodeResult call() {
                Locator l = locator == null ? Locator.createOnlineLocator() : locator;
                LocatorReverseGeocodeResult result = null;
                try {
                    SpatialReference sr = SpatialReference.create(SpatialReference.WKID_WGS84);
                    // Point takes x before y, so longitude comes first here, even though latitude
                    // comes first in the method's parameters.
                    Point location = new Point(lng, lat);
                    // The same WGS84 reference is used for input and output, so LocalLocator does
                    // not project the point.
                    result = l.reverseGeocode(location, TOLERANCE, sr, sr);
                    if (!Thread.currentThread().isInterrupted() && listener != null) {
                        listener.onCallback(result);
                    }

                } catch (Exception e) {
                    if (listener != null) {
                        listener.onError(e);
                    }
                }
                return result;
            }
        });
    }
}
