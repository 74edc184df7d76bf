package com.esri.core.tasks.ags.geoprocessing;

/**
 * A GPDate value.
 */
public class GPDate extends GPJsonValue {
}
