/*
 * Runs locator operations against a REST geocoding service. Each public operation builds a
 * parameter object from its arguments, hands it with the stored url and credential to a task
 * object, and returns that task's execute result. The url and credential are fixed by the
 * constructor and shared by every request this instance makes. Shorter overloads delegate to
 * fuller ones, passing null for any spatial reference that is left out. The find overload that
 * takes a LocatorSuggestionResult needs the text and magic key of a suggestion, so a suggest call
 * supplies its input.
 */
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.RequestContext;
import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.geocode.BatchGeocodeParameters;
import com.esri.core.internal.tasks.geocode.BatchGeocodeTask;
import com.esri.core.internal.tasks.geocode.FindTask;
import com.esri.core.internal.tasks.geocode.LocatorRequestParameters;
import com.esri.core.internal.tasks.geocode.GeocodeTask;
import com.esri.core.internal.tasks.geocode.ReverseGeocodeParameters;
import com.esri.core.internal.tasks.geocode.ReverseGeocodeTask;
import com.esri.core.internal.tasks.geocode.SuggestTask;
import com.esri.core.io.UserCredentials;

import java.util.List;
import java.util.Map;

class OnlineLocator extends Locator {

  /**
   * Default service endpoint, used only by the no-argument constructor.
   */
  private static final String ESRI_WORLD_LOCATOR_URL =
      "http://geocode.arcgis.com/arcgis/rest/services/World/GeocodeServer";

    private String url;

    /**
     * Stays null unless the three-argument constructor receives non-null credentials; whatever is
     * stored here goes unchanged into every task and request context.
     */
    private UserCredentials credential = null;

  public OnlineLocator() {

    url = ESRI_WORLD_LOCATOR_URL;
  }

  public OnlineLocator(String inURL) {

    url = inURL;
  }

  public OnlineLocator(String inURL, UserCredentials inCredentials) {
    url = inURL;
    // Keeps the object returned by getCopy rather than the caller's instance; a null argument
    // leaves the credential null.
    credential = inCredentials != null ? inCredentials.getCopy() : null;
  }

    @Override
    public String getUrl() {

        return url;
    }

  @Override
  public LocatorServiceInfo getInfo() throws Exception {

    // Fetches the service description at the locator url with a null second argument and a request
    // context built from the same url and credential, then parses it with
    // LocatorServiceInfo.fromJson; any failure reaches the caller as an Exception.
    return LocatorServiceInfo.fromJson(RestRequestHandler.fetchJsonAuth(
      url,
      null,
      RequestContext.create(url, credential)));
  }

    @Override
    public List<LocatorGeocodeResult> geocode(Map<String, String> addressFields,
            List<String> outFields) throws Exception {
        // The cast is needed to pick the overload whose third parameter is a SpatialReference,
        // since a bare null would not select one overload; the output spatial reference is left
        // null.
        return geocode(addressFields, outFields, (SpatialReference) null);
    }

    @Override
  public List<LocatorGeocodeResult> geocode(
          Map<String, String> addressFields,
          List<String> outFields,
          SpatialReference outSR) throws Exception {
    // Wraps the three arguments in LocatorGeocodeParameters so that every geocode overload ends in
    // the single task call below.
    return geocode(createGeocodeParams(addressFields, outFields, outSR));
  }

    @Override
    public List<LocatorGeocodeResult> geocode(LocatorGeocodeParameters params) throws Exception {

        // Reads the internalParams field of the parameters directly and sends it as is.
        GeocodeTask requestTask =
                new GeocodeTask(params.internalParams, url, credential);

        return requestTask.execute();
    }

  @Override
  public List<LocatorGeocodeResult> find(LocatorFindParameters findParameters)
    throws Exception {

    LocatorRequestParameters internalParams = findParameters.getParams();

    // Uses getUrl() rather than the field, so a subclass that overrides getUrl changes where this
    // find goes, while the other find overload still uses the field.
    FindTask findRequest =
      new FindTask(internalParams, getUrl(), credential);

    return findRequest.execute();
  }

  @Override
  public LocatorReverseGeocodeResult reverseGeocode(
          Point geocodePoint,
          double distanceMeters) throws Exception {
    // Both spatial references are null, so neither input nor output reference is set on the
    // request.
    return reverseGeocode(geocodePoint, distanceMeters, null, null);
  }

  @Override
  public LocatorReverseGeocodeResult reverseGeocode(
          Point geocodePoint,
          double distanceMeters,
          SpatialReference inSpatialRef,
          SpatialReference outSpatialRef) throws Exception {
    ReverseGeocodeParameters params =
      generateReverseGeocodeParams(geocodePoint, distanceMeters, inSpatialRef, outSpatialRef);
    ReverseGeocodeTask requestTask = new ReverseGeocodeTask(params, url, credential);
    return requestTask.execute();
  }

    @Override
    public BatchGeocodeResult batchGeocode(List<Map<String, String>> listOfAddressANGs,
            SpatialReference outSR) throws Exception {

        BatchGeocodeParameters params = createBatchGeocodeParams(listOfAddressANGs, outSR);

        BatchGeocodeTask requestTask =
                new BatchGeocodeTask(params, url, credential);

        return requestTask.execute();
    }

  @Override
  public List<LocatorGeocodeResult> find(
    LocatorSuggestionResult geocodeSuggestion,
    int maxFeaturesReturned,
    List<String> outFields,
    SpatialReference outSR) throws Exception {

    // The suggestion's text becomes the find text and its magic key is set next to it; the
    // remaining setters copy the caller's limits and output settings.
    LocatorFindParameters findParameters =
      new LocatorFindParameters(geocodeSuggestion.getText());

    findParameters.setMagicKey(geocodeSuggestion.getMagicKey());
    findParameters.setOutFields(outFields);
    findParameters.setMaxLocations(maxFeaturesReturned);
    findParameters.setOutSR(outSR);

    LocatorRequestParameters internalParams =
      findParameters.getParams();

    FindTask findRequest =
      new FindTask(internalParams, url, credential);

    return findRequest.execute();
  }

  @Override
  public List<LocatorSuggestionResult> suggest(
    LocatorSuggestionParameters findParameters)
    throws Exception {

    // getInternalParameters adds only values that were set: for example, distance is sent only
    // together with a location, and maxSuggestions is left out unless it was set explicitly, even
    // though its getter reports 5.
    LocatorRequestParameters internalParams =
      findParameters.getInternalParameters();

    SuggestTask findRequest =
      new SuggestTask(internalParams, url, credential);

    return findRequest.execute();
  }

  private ReverseGeocodeParameters generateReverseGeocodeParams(
          Point geocodePoint,
          double distanceMeters,
          SpatialReference inSpatialRef,
          SpatialReference outSpatialRef) {

      // Copies the four arguments into the public fields without checks; null spatial references
      // pass straight through.
      ReverseGeocodeParameters result =
              new ReverseGeocodeParameters();

      result.point = geocodePoint;
      result.distance = distanceMeters;
      result.inSpatialReference = inSpatialRef;
      result.outSpatialReference = outSpatialRef;

      return result;
  }

  private LocatorGeocodeParameters createGeocodeParams(
          Map<String, String> addressFields,
          List<String> outFields,
          SpatialReference outSR) {

    LocatorGeocodeParameters result = new LocatorGeocodeParameters();
    result.setAddressFields(addressFields);
    result.setOutFields(outFields);
    result.setOutSR(outSR);

    return result;
  }

    private BatchGeocodeParameters createBatchGeocodeParams(
            List<Map<String, String>> listOfAddressANGs,
            SpatialReference outSR) {

        BatchGeocodeParameters result =
                new BatchGeocodeParameters();

        // Assigns the caller's list reference, so changes made to that list before the task runs
        // are seen by the request.
        result.addresses = listOfAddressANGs;
        result.outSpatialReference = outSR;

        return result;
    }

}
