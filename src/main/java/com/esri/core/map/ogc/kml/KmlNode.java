package com.esri.core.map.ogc.kml;

/**
 * A node of a KML document (folder, placemark, overlay ...) as the KML layer's engine hands it
 * out, for hit tests, selection and refresh events.
 */
public class KmlNode {
}
