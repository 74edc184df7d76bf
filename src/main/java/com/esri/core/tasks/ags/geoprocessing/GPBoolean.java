package com.esri.core.tasks.ags.geoprocessing;

/**
 * A GPBoolean value.
 */
public class GPBoolean extends GPJsonValue {
}
