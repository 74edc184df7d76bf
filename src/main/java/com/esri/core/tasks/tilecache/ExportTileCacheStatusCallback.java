package com.esri.core.tasks.tilecache;

import com.esri.core.internal.tasks.PollingHelper;

/**
 * Receives each status of a tile cache job while it is polled.
 */
public interface ExportTileCacheStatusCallback extends PollingHelper.PollingStatusCallback<TileCacheJobResource> {
}
