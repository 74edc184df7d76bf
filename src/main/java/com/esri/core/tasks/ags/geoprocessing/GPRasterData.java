package com.esri.core.tasks.ags.geoprocessing;

/**
 * A GPRasterData value.
 */
public class GPRasterData extends GPJsonValue {
}
