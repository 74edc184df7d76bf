package com.esri.core.tasks.ags.geoprocessing;

/**
 * A GPLong value.
 */
public class GPLong extends GPJsonValue {
}
