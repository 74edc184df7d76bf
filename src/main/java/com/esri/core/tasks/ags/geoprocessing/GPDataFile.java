package com.esri.core.tasks.ags.geoprocessing;

/**
 * A GPDataFile value.
 */
public class GPDataFile extends GPJsonValue {
}
