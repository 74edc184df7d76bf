/*
 * Contract for objects that accept a start Point and an end Point, set separately.
 */
package com.esri.android.tutorials.mymap;

import com.esri.core.geometry.Point;

public interface StartEndPointAddable
{
    void setStartPoint(Point start);
    void setEndPoint(Point end);
}
