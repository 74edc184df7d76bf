/*
 * Mutable record of two endpoints, two doubles, a path index and a dirty flag; the full
 * constructor and assign set every field alike and clear the flag.
 */
package com.esri.core.geometry;

class PolylinePath {
    Point2D m_fromPoint;
    Point2D m_toPoint;
    double m_fromDist;
    double m_toDist;
    int m_pathIndex;
    boolean m_dirty;

    public PolylinePath() {
    }

    public PolylinePath(Point2D fromPoint, Point2D toPoint, double fromDist, double toDist, int pathIndex) {
        m_fromPoint = fromPoint;
        m_toPoint = toPoint;
        m_fromDist = fromDist;
        m_toDist = toDist;
        m_pathIndex = pathIndex;
        m_dirty = false;
    }

    /**
     * Refills an existing instance in place; points are kept by reference, not copied.
     */
    void assign(Point2D fromPoint, Point2D toPoint, double fromDist, double toDist, int pathIndex) {
        m_fromPoint = fromPoint;
        m_toPoint = toPoint;
        m_fromDist = fromDist;
        m_toDist = toDist;
        m_pathIndex = pathIndex;
        m_dirty = false;
    }
}
