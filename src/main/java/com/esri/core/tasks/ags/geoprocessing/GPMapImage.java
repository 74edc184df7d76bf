package com.esri.core.tasks.ags.geoprocessing;

/**
 * A GPMapImage value.
 */
public class GPMapImage extends GPJsonValue {
}
