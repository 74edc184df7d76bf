/*
 * Collects one layer's data from a WMTS capabilities document as SAX events arrive, or builds a
 * minimal layer from a web map layer without parsing. startElement, characters and endElement
 * share the element stack and text buffer kept by the base classes. While a TileMatrixSetLink or
 * Style element is open, events for its children are forwarded to that nested object, which is
 * stored by its identifier when its own closing tag arrives. Bounding boxes, resource URLs and
 * formats are built up element by element, and most getters return map contents as new lists.
 */
package com.esri.core.ogc.wmts;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ogc.common.CrsExtent;
import com.esri.core.ogc.OwsDescription;
import com.esri.core.ogc.ResourceUrlInfo;
import com.esri.core.portal.WebMapLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Class representing information stored about a WMTS layer in the service's
 * capabilities. Adds a few extra fields to OwsDescription.
 * 
 */
public class WMTSLayerInfo extends OwsDescription {

    /**
     * Stays null until addSubLayer is first called, so getSubLayers returns null for a layer
     * without sub-layers.
     */
    List<WMTSLayerInfo> subLayers;
    /**
     * The BoundingBox being read; non-null only between its start and end tags.
     */
    private CrsExtent curBoundingBox;
    /**
     * The TileMatrixSetLink being read; while non-null it receives every child event.
     */
    private WMTSTileMatrixSetLink curTileMatrixSetLink;
    String identifier = null;
    String name = null;
    protected CrsExtent latlonExtent = null;
    /**
     * The WGS84BoundingBox being read; when both it and curBoundingBox are open, the corner
     * setters fill this one.
     */
    protected CrsExtent mCurWgs84Extent = null;
    private WMTSStyle curStyle = null;
    /**
     * Keyed by resourceType + ":" + format, so a later ResourceURL with the same pair replaces the
     * earlier one.
     */
    private Map<String, ResourceUrlInfo> resourceUrls = new HashMap<String, ResourceUrlInfo>();
    private List<CrsExtent> wgs84Extents = new ArrayList<CrsExtent>();
    /**
     * Keyed by the wkid derived from each box's CRS; a second box with the same key replaces the
     * first.
     */
    private Map<Integer, CrsExtent> extentsByWkid = new HashMap<Integer, CrsExtent>();
    private Map<String, WMTSStyle> stylesById = new HashMap<String, WMTSStyle>();
    private ArrayList<String> formats = new ArrayList<String>();
    /**
     * Keyed by tile matrix set identifier; getTileMatrixSetIds and getTileMatrixSetLinks read from
     * it.
     */
    private Map<String, WMTSTileMatrixSetLink> tileMatrixSetLinksById = new HashMap<String, WMTSTileMatrixSetLink>();
    private WMTSServiceInfo serviceInfo;
    private WMTSStyle defaultStyle;

    public WMTSLayerInfo(WMTSServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    /**
     * 
     * This is used to create a WMTSLayerInfo without parsing capabilities.
     * 
     * @param serviceInfo
     * @param layer
     */
    public WMTSLayerInfo(WMTSServiceInfo serviceInfo, WebMapLayer layer) {
        this.serviceInfo = serviceInfo;
        // Without capabilities, the layer gets one style with identifier "default", one format
        // entry "dummy" and one link keyed by the web map layer's tile matrix set id.
        identifier = layer.getWmtsLayerId();
        defaultStyle = new WMTSStyle();
        stylesById.put(defaultStyle.getIdentifier(), defaultStyle);
        formats.add("dummy");
        WMTSTileMatrixSetLink tileMatrixSetLink = new WMTSTileMatrixSetLink();
        tileMatrixSetLink.setTileMatrixSetIdentifier(layer
                .getWmtsTileMatrixSetId());
        tileMatrixSetLinksById
                .put(layer.getWmtsTileMatrixSetId(), tileMatrixSetLink);
    }

    void addSubLayer(WMTSLayerInfo subLayer) {
        if (subLayers == null) {
            subLayers = new ArrayList<WMTSLayerInfo>();
        }
        subLayers.add(subLayer);
    }

    /**
     * Writes identifier, not a title; OwsDescription's own Title handling uses its private setter
     * and is not affected by this method.
     */
    void setTitle(String title) {
        this.identifier = title;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Writes name; like setTitle it does not replace the private setter used by OwsDescription.
     */
    void setAbstractText(String abstractText) {
        this.name = abstractText;
    }

    public WMTSServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    public List<WMTSLayerInfo> getSubLayers() {
        return subLayers;
    }

    public List<CrsExtent> getExtents() {
        // Map contents are copied into a new list, so callers can change it without touching the
        // layer; order follows HashMap iteration.
        return new ArrayList<CrsExtent>(extentsByWkid.values());
    }

    /**
     * Returns the boundingbox in the specified spatial reference.
     * 
     * @param wkid
     *            the wkid of the spatial reference
     * @return the envelope or null if not specified
     */
    public CrsExtent getExtentByWkid(int wkid) {
        return extentsByWkid.get(wkid);
    }

    /**
     * Returns the WGS84 bounding boxes of the layer.
     * 
     * @return the list of WGS84 extents
     */
    public List<CrsExtent> getWgs84Extents() {
        // Unlike the map-based getters, this returns the internal list itself, so changes made by
        // a caller persist in the layer.
        return wgs84Extents;
    }

    public List<ResourceUrlInfo> getResourceUrls() {
        return new ArrayList<ResourceUrlInfo>(resourceUrls.values());
    }

    /**
     * Finds the resource URL by type and format, for example "image/png".
     * 
     * @param resourceType
     * @param format
     * @return the matching ResourceUrlInfo or null if not found
     */
    public ResourceUrlInfo getResourceUrlByTypeAndFormat(String resourceType,
            String format) {
        // Builds the same key as addResourceUrl; for example type "tile" and format "image/png"
        // look up "tile:image/png".
        return resourceUrls.get(resourceType + ":" + format);
    }

    public List<String> getTileMatrixSetIds() {
        return new ArrayList<String>(tileMatrixSetLinksById.keySet());
    }

    public List<WMTSTileMatrixSetLink> getTileMatrixSetLinks() {
        return new ArrayList<WMTSTileMatrixSetLink>(
                tileMatrixSetLinksById.values());
    }

    public WMTSTileMatrixSetLink getTileMatrixSetLinkById(
            String tileMatrixSetId) {
        return tileMatrixSetLinksById.get(tileMatrixSetId);
    }

    public List<WMTSStyle> getStyles() {
        return new ArrayList<WMTSStyle>(stylesById.values());
    }

    public List<String> getStyleIds() {
        return new ArrayList<String>(stylesById.keySet());
    }

    public WMTSStyle getStyleById(String styleId) {
        return stylesById.get(styleId);
    }

    public WMTSStyle getDefaultStyle() {
        // Without an isDefault style, the first entry in HashMap order is picked and cached, so
        // which style wins does not follow document order.
        if (defaultStyle == null && !stylesById.isEmpty()) {
            defaultStyle = stylesById.values().iterator().next();
        }
        return defaultStyle;
    }

    public List<String> getFormats() {
        // Returns the live list, as getWgs84Extents does.
        return formats;
    }

    void setLatlonExtent(CrsExtent extent) {
        latlonExtent = extent;
    }

    @Override
    public void startElement(String localName, Attributes atts) {
        // Called first so the base stack and a fresh text buffer exist for every element,
        // including those forwarded to a nested object.
        super.startElement(localName, atts);

        if ("WGS84BoundingBox".equals(localName)) {
            mCurWgs84Extent = new CrsExtent();
            mCurWgs84Extent.setCrs(CrsExtent.WGS84_CRS);
            mCurWgs84Extent.setEnvelope(new Envelope());
        } else if ("BoundingBox".equals(localName)) {
            curBoundingBox = new CrsExtent();
            curBoundingBox.setEnvelope(new Envelope());
            setBoundingBoxCrs(atts);
        } else if ("ResourceURL".equals(localName)) {
            addResourceUrl(atts);
        } else if ("Style".equals(localName)) {
            String isDefaultString = atts.getValue("isDefault");
            boolean isDefault = false;
            // Only the exact text "true" marks a default; a later default Style replaces
            // defaultStyle.
            if (isDefaultString != null && isDefaultString.equals("true")) {
                isDefault = true;
            }
            curStyle = new WMTSStyle(isDefault);
            if (isDefault) {
                defaultStyle = curStyle;
            }
        } else if ("TileMatrixSetLink".equals(localName)) {
            curTileMatrixSetLink = new WMTSTileMatrixSetLink();
        } else if (curTileMatrixSetLink != null) {
            // The opening TileMatrixSetLink and Style tags are not forwarded, so the nested
            // object's stack starts at their children; an open link takes precedence over a style.
            curTileMatrixSetLink.startElement(localName, atts);
        } else if (curStyle != null) {
            curStyle.startElement(localName, atts);
        }
    }

    @Override
    public void endElement(String localName) {
        // Read before super.endElement pops the stack and clears the text buffer, which is why the
        // base call comes last.
        final String curTag = getCurrentTagName();

        // Until the link's own closing tag, every end event goes to the link, so for example a
        // Format inside a link is not added to formats.
        if (curTileMatrixSetLink != null
                && !"TileMatrixSetLink".equals(curTag)) {
            curTileMatrixSetLink.endElement(localName);
        } else if (curStyle != null && !"Style".equals(curTag)) {
            curStyle.endElement(localName);
        } else if (curTag.equals("Identifier")) {
            // Identifier text is trimmed, while Format and corner text are used as they stand.
            readIdentifier(mData.toString().trim());
        } else if (curTag.equals("LowerCorner")) {
            setLowerCorner(mData.toString());
        } else if (curTag.equals("UpperCorner")) {
            setUpperCorner(mData.toString());
        } else if (curTag.equals("WGS84BoundingBox")) {
            if (mCurWgs84Extent != null) {
                // Boxes are stored only at their closing tag, after LowerCorner and UpperCorner
                // have filled the envelope.
                wgs84Extents.add(mCurWgs84Extent);
                mCurWgs84Extent = null;
            }
        } else if ("BoundingBox".equals(curTag)) {
            if (curBoundingBox != null) {
                extentsByWkid.put(CrsExtent.toWkid(curBoundingBox.getCrs()),
                        curBoundingBox);
                curBoundingBox = null;
            }
        } else if ("Style".equals(curTag)) {
            if (curStyle != null) {
                stylesById.put(curStyle.getIdentifier(), curStyle);
                curStyle = null;
            }
        } else if ("Format".equals(curTag)) {
            // Formats are appended without checking for duplicates.
            formats.add(mData.toString());
        } else if ("TileMatrixSetLink".equals(curTag)) {
            if (curTileMatrixSetLink != null) {
                // Keyed by the identifier the link holds when its closing tag arrives.
                tileMatrixSetLinksById.put(
                        curTileMatrixSetLink.getTileMatrixSetIdentifier(),
                        curTileMatrixSetLink);
                curTileMatrixSetLink = null;
            }
        }
        super.endElement(localName);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Text goes both to the open nested object and to this object's own buffer; only one
        // nested object receives it, the link first.
        if (curTileMatrixSetLink != null) {
            curTileMatrixSetLink.characters(ch, start, length);
        } else if (curStyle != null) {
            curStyle.characters(ch, start, length);
        }
        super.characters(ch, start, length);
    }

    private void addResourceUrl(Attributes attributes) {
        String format = attributes.getValue("format");
        String resourceType = attributes.getValue("resourceType");
        ResourceUrlInfo info = new ResourceUrlInfo(format, resourceType,
                attributes.getValue("template"));
        // A missing attribute becomes the text "null" in the key, so a missing format gives
        // "tile:null".
        resourceUrls.put(resourceType + ":" + format, info);
    }

    private void setBoundingBoxCrs(Attributes attributes) {
        if (curBoundingBox != null) {
            String crs = attributes.getValue("crs");
            // An unrecognized CRS is stored as the empty string.
            curBoundingBox.setCrs(toEpsgCode(crs));
        }
    }

    private String toEpsgCode(String crs) {
        String epsgCode = "";
        if (crs != null && crs.toLowerCase().contains("epsg")) {
            // Takes the last colon-separated part: "urn:ogc:def:crs:EPSG::3857" gives "3857" and
            // so "EPSG:3857"; a non-numeric last part leaves wkid 0 and returns an empty string.
            String[] numbers = crs.split(":");
            int wkid = 0;
            try {
                wkid = Integer.parseInt(numbers[numbers.length - 1]);
            } catch (NumberFormatException e) {
                // Ignore it
            }
            // 900913 is replaced with the SpatialReference constant before the code is built.
            if (wkid == 900913) {
                wkid = SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE_10;
            }
            if (wkid > 0) {
                epsgCode = "EPSG:" + wkid;
            }
        }
        return epsgCode;
    }

    private void readIdentifier(String data) {
        if (data != null && data.length() > 0) {
            // Only an Identifier read while exactly one element is on the stack is taken.
            if (getStackSize() == 1) {
                setTitle(data);
            }
        }
    }

    private void setUpperCorner(String data) {
        Envelope curEnv = null;
        if (mCurWgs84Extent != null) {
            curEnv = mCurWgs84Extent.getEnvelope();
        } else if (curBoundingBox != null) {
            curEnv = curBoundingBox.getEnvelope();
        }
        if (curEnv != null) {
            // Splits on single spaces: "-180 -90" gives x -180 and y -90 for the max corner here,
            // or the min corner in setLowerCorner.
            String[] corners = data.split(" ");
            curEnv.setXMax(Double.parseDouble(corners[0]));
            curEnv.setYMax(Double.parseDouble(corners[1]));
        }
    }

    private void setLowerCorner(String data) {
        Envelope curEnv = null;
        // As in setUpperCorner, the WGS84 box is filled in preference to a plain BoundingBox.
        if (mCurWgs84Extent != null) {
            curEnv = mCurWgs84Extent.getEnvelope();
        } else if (curBoundingBox != null) {
            curEnv = curBoundingBox.getEnvelope();
        }
        if (curEnv != null) {
            String[] corners = data.split(" ");
            curEnv.setXMin(Double.parseDouble(corners[0]));
            curEnv.setYMin(Double.parseDouble(corners[1]));
        }
    }

}
