package com.esri.core.tasks.ags.geoprocessing;

/**
 * A GPFeatureRecordSetLayer value.
 */
public class GPFeatureRecordSetLayer extends GPJsonValue {
}
