package com.esri.core.ogc.wmts;

import com.esri.core.internal.tasks.ogc.wmts.WmtsServiceInfoParameters;
import com.esri.core.internal.tasks.ogc.wmts.WmtsServiceInfoTask;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.WebMapLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class representing a WMTS service. Holds just a few descriptive fields and
 * references to layer infos, and tile matrix sets.
 * 
 */
public class WMTSServiceInfo {

    private String title;
    private String abstractText;
    private String version;
    /**
     * Stored only; no getter reads it in this class.
     */
    private String kvpTileRequestUrl;
    private String serviceUrl;
    private Map<String, WMTSLayerInfo> layerInfosById = new HashMap<String, WMTSLayerInfo>();
    private Map<String, WMTSTileMatrixSet> tileMatrixSetsById = new HashMap<String, WMTSTileMatrixSet>();

    public WMTSServiceInfo() {
    }

    /**
     * Use fetch() to create a WMTSServiceInfo from the service's capabilites
     * document.
     * 
     * @param wmtsLayer
     */
    public WMTSServiceInfo(WebMapLayer wmtsLayer) {
        initFromWebMapLayer(wmtsLayer);
    }

    /**
     * Loads the service's capabilties document. See
     * {@link #fetch(String, UserCredentials, WMTSServiceMode)}
     * 
     * @param capabilitiesUrl
     * @return the fetched service info.
     * @throws Exception
     */
    public static WMTSServiceInfo fetch(String capabilitiesUrl)
            throws Exception {
        // Defaults to REST mode with no credentials.
        return fetch(capabilitiesUrl, null, WMTSServiceMode.REST);
    }

    /**
     * Loads the service's capabilties document. See
     * {@link #fetch(String, UserCredentials, WMTSServiceMode)}
     * 
     * @param capabilitiesUrl
     * @param credentials
     * @return the fetched service info.
     * @throws Exception
     */
    public static WMTSServiceInfo fetch(String capabilitiesUrl,
            UserCredentials credentials) throws Exception {
        return fetch(capabilitiesUrl, credentials, WMTSServiceMode.REST);
    }

    /**
     * Loads the service's capabilties document. This method is synchronous and
     * may be quite slow.
     * 
     * @param capabilitiesUrl
     *            The URL of the service to query, for example
     *            "http://maps.example/wmts/1.0.0/WMTSCapabilities.xml"
     * @param credentials
     *            optional credentials
     * @param serviceMode
     *            optional mode controlling the format of tile request Urls, KVP
     *            or REST
     * @return the fetched service info.
     * @throws Exception
     */
    public static WMTSServiceInfo fetch(String capabilitiesUrl,
            UserCredentials credentials, WMTSServiceMode serviceMode)
            throws Exception {
        WmtsServiceInfoParameters params = new WmtsServiceInfoParameters();
        params.setServiceMode(serviceMode);
        WmtsServiceInfoTask task = new WmtsServiceInfoTask(params, capabilitiesUrl, credentials);
        // Synchronous; network and parse failures surface as exceptions from execute.
        WMTSServiceInfo wmtsServiceInfo = task.execute();
        // The capabilities URL is kept as the service URL, not any endpoint found in the document.
        wmtsServiceInfo.setServiceUrl(capabilitiesUrl);
        return wmtsServiceInfo;
    }

    /**
     * Returns the title.
     * 
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the title.
     * 
     * @param title
     *            the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the abstract.
     * 
     * @return the abstract
     */
    public String getAbstract() {
        return abstractText;
    }

    /**
     * Sets the abstract.
     * 
     * @param abstractText
     *            the abstract text to set
     */
    public void setAbstract(String abstractText) {
        this.abstractText = abstractText;
    }

    /**
     * Returns the version.
     * 
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the version.
     * 
     * @param version
     *            the version
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Returns a list of the layer infos.
     * 
     * @return the layer infos
     */
    public List<WMTSLayerInfo> getLayerInfos() {
        // Returns a copy, so callers cannot alter the registry; order follows HashMap and is
        // unspecified.
        return new ArrayList<WMTSLayerInfo>(layerInfosById.values());
    }

    /**
     * Finds a layer by identifier.
     * 
     * @param identifier
     *            the layer's identifier
     * @return the layer or null
     */
    public WMTSLayerInfo getLayerInfo(String identifier) {
        return layerInfosById.get(identifier);
    }

    /**
     * Returns a list of all tile matrix sets which may be referenced by the
     * tile matrix set links of the layers.
     * 
     * @return the tile matrix sets
     */
    public List<WMTSTileMatrixSet> getTileMatrixSets() {
        return new ArrayList<WMTSTileMatrixSet>(tileMatrixSetsById.values());
    }

    /**
     * Finds a tile matrix set by identifier.
     * 
     * @param identifer
     * @return the tile matrix set or null
     */
    public WMTSTileMatrixSet getTileMatrixSet(String identifer) {
        return tileMatrixSetsById.get(identifer);
    }

    /**
     * Returns the service's URL.
     * 
     * @return the URL; it will be the URL of the WMTS capabilities.
     */
    public String getServiceUrl() {
        return serviceUrl;
    }

    @Override
    public String toString() {
        return "[" + title + ", " + abstractText + "]";
    }

    public void addLayer(String identifier, WMTSLayerInfo layerInfo) {
        // A later layer with the same identifier replaces the earlier one.
        layerInfosById.put(identifier, layerInfo);
    }

    public void addTileMatrixSet(String identifier, WMTSTileMatrixSet tileMatrixSet) {
        tileMatrixSetsById.put(identifier, tileMatrixSet);
    }

    public void setKVPTileRequestURL(String kvpTileRequestUrl) {
        this.kvpTileRequestUrl = kvpTileRequestUrl;
    }

    private void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    /**
     * Builds a one-layer, one-matrix-set service from the web map layer, so no capabilities
     * request is needed.
     */
    private void initFromWebMapLayer(WebMapLayer wmtsLayer) {
        // single tile matrix set taken from the web map layer
        String tileMatrixSetId = wmtsLayer.getWmtsTileMatrixSetId();
        WMTSTileMatrixSet tileMatrixSet = new WMTSTileMatrixSet(
                wmtsLayer.getExtent(), wmtsLayer.getTileInfo(), tileMatrixSetId);
        tileMatrixSetsById.put(tileMatrixSetId, tileMatrixSet);
        // single layer info for the web map layer
        WMTSLayerInfo layerInfo = new WMTSLayerInfo(this, wmtsLayer);
        // Both entries share the web map layer's ids, so getLayerInfo and getTileMatrixSet find
        // them by those ids.
        layerInfosById.put(wmtsLayer.getWmtsLayerId(), layerInfo);
    }

}
