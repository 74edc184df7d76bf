package com.esri.core.tasks.ags.geoprocessing;

/**
 * A GPRasterDataLayer value.
 */
public class GPRasterDataLayer extends GPJsonValue {
}
