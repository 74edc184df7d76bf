package com.esri.core.tasks.ags.geoprocessing;

/**
 * A GPRecordSet value.
 */
public class GPRecordSet extends GPJsonValue {
}
