package com.esri.core.tasks.ags.geoprocessing;

/**
 * A GPLinearUnit value.
 */
public class GPLinearUnit extends GPJsonValue {
}
