package com.esri.core.tasks.ags.geoprocessing;

/**
 * A GPDouble value.
 */
public class GPDouble extends GPJsonValue {
}
