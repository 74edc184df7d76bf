package com.esri.android.map.event;

/**
 * The common type of the listeners that follow the loading of a map's content.
 */
public interface OnMapEventListener {
}
