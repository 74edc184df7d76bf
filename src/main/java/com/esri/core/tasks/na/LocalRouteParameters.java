/*
 * Holds the inputs for a route solve. Most values live in a native object reached through a long
 * handle, while some are kept only in Java fields or in the superclass. Most getters read the
 * native object. Many setters write both the superclass copy and the native copy so the two stay
 * in step. Stop and barrier setters walk each graphic, project point, polyline or polygon geometry
 * into the input spatial reference read at construction, and translate its attribute map before
 * handing the feature to native code one at a time. A cached copy of the last list pushed lets an
 * unchanged list skip that work, and dispose frees the native handle.
 */
package com.esri.core.tasks.na;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.internal.tasks.network.RouteTaskParameters;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

class LocalRouteParameters extends NAParameters implements RouteParameters {
    /**
     * The stop collection last accepted by setStops and returned by getStops; it is null after
     * setStops receives anything that is not an NAFeaturesAsFeature.
     */
    private NAFeaturesAsFeature mStops;
    /**
     * Snapshot of the stop graphics last pushed to native code; null means the next setStops call
     * always pushes.
     */
    private List<Graphic> mCachedStops = null;
    /**
     * The three barrier snapshots follow the same rule as the stop snapshot, each for its own
     * setter and native input type.
     */
    private List<Graphic> mCachedPointBarriers = null;
    private List<Graphic> mCachedPolylineBarriers = null;
    private List<Graphic> mCachedPolygonBarriers = null;
    /**
     * These three flags are held only in Java and are never passed to native code by this class.
     */
    private boolean mReturnRoutes = true;
    private boolean mReturnStops = false;
    private boolean mIgnoreInvalid = true;
    /**
     * Input spatial reference read from the native object at construction; stop and barrier
     * geometries are projected into it before being sent.
     */
    private SpatialReference mSpatialReference = null;
    /**
     * Handle passed to every native call; dispose sets it to 0.
     */
    private long mNativePtr;

    /**
     * The handle must already refer to a live native object, because the constructor immediately
     * reads its input spatial reference text to build mSpatialReference.
     */
    LocalRouteParameters(long handle) {
        _params = new RouteTaskParameters();
        mNativePtr = handle;
        mSpatialReference = SpatialReference.create(getInSpatialReference(mNativePtr));
    }

    long getNativeHandle() {
        return mNativePtr;
    }

    public String getDirectionsLanguage() {
        return getDirectionsLanguage(mNativePtr);
    }

    public DirectionsLengthUnit getDirectionsLengthUnit() {
        // Enum.valueOf throws IllegalArgumentException if the native string is not a constant
        // name, and NullPointerException if it is null.
        return DirectionsLengthUnit.valueOf(getDirectionsLengthUnit(mNativePtr));
    }

    public String getDirectionsStyleName() {
        return getDirectionsStyleName(mNativePtr);
    }

    public DirectionsOutputType getDirectionsOutputType() {
        // The local solver reports only COMPLETE, and setDirectionsOutputType stores nothing.
        return DirectionsOutputType.COMPLETE;
    }

    public boolean getFindBestSequence() {
        return getFindBestSequence(mNativePtr);
    }

    public boolean getIgnoreInvalidLocations() {
        // Read from the Java field, not from native code, because setIgnoreInvalidLocations never
        // forwards the value.
        return mIgnoreInvalid;
    }

    public boolean getPreserveFirstStop() {
        return getPreserveFirstStop(mNativePtr);
    }

    public boolean getPreserveLastStop() {
        return getPreserveLastStop(mNativePtr);
    }

    public Date getStartTime() {
        // The native side stores 0 for "no start time", matching setStartTime, which sends 0 for
        // null; any other value is read as epoch milliseconds.
        long n = getStartTime(mNativePtr);
        return n == 0 ? null : new Date(n);
    }

    public NAFeatures getStops() {
        // Returns the Java collection given to setStops, whereas cloneStops builds a fresh Graphic
        // array from the native object's current stops.
        return mStops;
    }

    Graphic[] cloneStops() {
        return getStops(mNativePtr);
    }

    public boolean getUseTimeWindows() {
        return getUseTimeWindows(mNativePtr);
    }

    public boolean isReturnDirections() {
        return getReturnDirections(mNativePtr);
    }

    public boolean isReturnRoutes() {
        return mReturnRoutes;
    }

    public boolean isReturnStops() {
        return mReturnStops;
    }

    public void setDirectionsLanguage(String directionsLanguage) {
        setDirectionsLanguage(mNativePtr, directionsLanguage);
    }

    public void setDirectionsLengthUnit(DirectionsLengthUnit directionsLengthUnit) {
        // The constant name is sent as text, so a null unit throws NullPointerException.
        setDirectionsLengthUnit(mNativePtr, directionsLengthUnit.name());
    }

    public void setDirectionsStyleName(String directionsStyleName) {
        setDirectionsStyleName(mNativePtr, directionsStyleName);
    }

    public void setDirectionsOutputType(DirectionsOutputType directionsType) {
        // ignored locally; the output type is always COMPLETE
    }

    public void setDirectionsTimeAttributeName(String timeAttribute) {
        setDirectionsTimeAttributeName(mNativePtr, timeAttribute);
    }

    public void setFindBestSequence(Boolean findBestSequence) {
        // The Boolean is unboxed for the native call, so null throws NullPointerException; the
        // other Boolean setters that pass to native code behave the same way.
        setFindBestSequence(mNativePtr, findBestSequence);
    }

    public void setIgnoreInvalidLocations(Boolean ignoreInvalidLocations) {
        mIgnoreInvalid = ignoreInvalidLocations;
    }

    public void setPreserveFirstStop(Boolean preserveFirstStop) {
        setPreserveFirstStop(mNativePtr, preserveFirstStop);
    }

    public void setPreserveLastStop(Boolean preserveLastStop) {
        setPreserveLastStop(mNativePtr, preserveLastStop);
    }

    public void setReturnDirections(boolean returnDirections) {
        setReturnDirections(mNativePtr, returnDirections);
    }

    public void setReturnRoutes(boolean returnRoutes) {
        mReturnRoutes = returnRoutes;
    }

    public boolean equals(Object obj) {
        // Only superclass state is compared; the Java-only flags and native state take no part,
        // and hashCode below matches this.
        return super.equals(obj);
    }

    public String[] getAccumulateAttributeNames() {
        return getAccumulateAttributeNames(mNativePtr);
    }

    public AttributeParameterValue[] getAttributeParameterValues() {
        return super.getAttributeParameterValues();
    }

    public String getImpedanceAttributeName() {
        return getImpedanceAttributeName(mNativePtr);
    }

    public SpatialReference getOutSpatialReference() {
        // Reads the native copy rather than the superclass copy written by setOutSpatialReference.
        return SpatialReference.create(getOutSpatialReference(mNativePtr));
    }

    public Double getOutputGeometryPrecision() {
        return super.getOutputGeometryPrecision();
    }

    public Unit.EsriUnit getOutputGeometryPrecisionUnits() {
        return super.getOutputGeometryPrecisionUnits();
    }

    public NAOutputLine getOutputLines() {
        return NAOutputLine.valueOf(getOutputLines(mNativePtr));
    }

    public NAFeatures getPointBarriers() {
        return super.getPointBarriers();
    }

    Graphic[] clonePointBarriers() {
        return getPointBarriers(mNativePtr);
    }

    public NAFeatures getPolygonBarriers() {
        return super.getPolygonBarriers();
    }

    Graphic[] clonePolygonBarriers() {
        return getPolygonBarriers(mNativePtr);
    }

    public NAFeatures getPolylineBarriers() {
        return super.getPolylineBarriers();
    }

    Graphic[] clonePolylineBarriers() {
        return getPolylineBarriers(mNativePtr);
    }

    public UTurnRestriction getRestrictUTurns() {
        return UTurnRestriction.valueOf(getRestrictUTurns(mNativePtr));
    }

    public String[] getRestrictionAttributeNames() {
        return getRestrictionAttributeNames(mNativePtr);
    }

    public Boolean getUseHierarchy() {
        return getUseHierarchy(mNativePtr);
    }

    public int hashCode() {
        return super.hashCode();
    }

    public boolean isReturnPointBarriers() {
        return super.isReturnPointBarriers();
    }

    public boolean isReturnPolygonBarriers() {
        return super.isReturnPolygonBarriers();
    }

    public boolean isReturnPolylineBarriers() {
        return super.isReturnPolylineBarriers();
    }

    public boolean isReturnZ() {
        return super.isReturnZ();
    }

    public void setAccumulateAttributeNames(String[] accumulateAttributeNames) {
        // The superclass is updated first, then the native object, so both hold the same names.
        super.setAccumulateAttributeNames(accumulateAttributeNames);
        setAccumulateAttributeNames(mNativePtr, accumulateAttributeNames);
    }

    public void setAttributeParameterValues(AttributeParameterValue[] attributeParameterValues) {
        super.setAttributeParameterValues(attributeParameterValues);
        // A null or empty array clears the native values by sending null.
        if (attributeParameterValues == null || attributeParameterValues.length == 0) {
            setAttributeParameterValues(mNativePtr, null);
        } else {
            // Each value is flattened into three consecutive strings. For example, two entries
            // give a six-element array: attribute0, parameter0, value0, attribute1, parameter1,
            // value1.
            String[] vals = new String[3 * attributeParameterValues.length];
            {
                int i = 0;
                for (AttributeParameterValue t : attributeParameterValues) {
                    vals[i++] = t.getAttributeName();
                    vals[i++] = t.getParameterName();
                    vals[i++] = t.getValue();
                }
                setAttributeParameterValues(mNativePtr, vals);
            }
        }
    }

    public void setImpedanceAttributeName(String impedanceAttributeName) {
        super.setImpedanceAttributeName(impedanceAttributeName);
        setImpedanceAttributeName(mNativePtr, impedanceAttributeName);
    }

    public void setOutSpatialReference(SpatialReference outSpatialReference) {
        super.setOutSpatialReference(outSpatialReference);
        // outSpatialReference must be non-null, since its text is read for the native call.
        setOutSpatialReference(mNativePtr, outSpatialReference.getText());
    }

    public void setOutputGeometryPrecision(Double outputGeometryPrecision) {
        // Precision and its units are kept only in the superclass and are not sent to native code
        // here.
        super.setOutputGeometryPrecision(outputGeometryPrecision);
    }

    public void setOutputGeometryPrecisionUnits(Unit.EsriUnit outputGeometryPrecisionUnits) {
        super.setOutputGeometryPrecisionUnits(outputGeometryPrecisionUnits);
    }

    public void setOutputLines(NAOutputLine outputLines) {
        super.setOutputLines(outputLines);
        setOutputLines(mNativePtr, outputLines.name());
    }

    public void setPointBarriers(NAFeatures pointBarriers) {
        // Anything that is not an NAFeaturesAsFeature, null included, resets the superclass copy
        // and the snapshot and empties native input type 1.
        if (pointBarriers instanceof NAFeaturesAsFeature == false) {
            super.setPointBarriers(null);
            mCachedPointBarriers = null;
            clearInput(mNativePtr, 1);
        } else {
            NAFeaturesAsFeature feat = (NAFeaturesAsFeature) pointBarriers;
            List<Graphic> graphics = feat.getFeatures();
            // A push happens when there is no snapshot, the sizes differ, or List.equals finds an
            // element that differs by Graphic.equals. An equal list does nothing, leaving both the
            // superclass and native state as they were.
            boolean input = mCachedPointBarriers == null;
            input = input
                    || (mCachedPointBarriers.size() != graphics.size() || !mCachedPointBarriers.equals(graphics));
            if (input) {
                super.setPointBarriers(pointBarriers);
                // The snapshot is a new list, so later changes to the caller's list are seen as a
                // change on the next call.
                mCachedPointBarriers = new ArrayList<Graphic>(graphics);
                // Native point barriers are cleared before re-adding; without this, each call
                // would append to the previous set.
                clearInput(mNativePtr, 1);
                for (Graphic g : graphics) {
                    Geometry geom = g.getGeometry();
                    // Graphics whose geometry is not a Point are skipped without notice.
                    if (geom instanceof Point) {
                        // Projection happens only when the feature set has a spatial reference
                        // whose text differs from the input one; a null reference means the
                        // coordinates are taken as already in the input reference.
                        if (!(feat.getSpatialReference() == null || feat.getSpatialReference().getText()
                                .equals(mSpatialReference.getText()))) {
                            geom = GeometryEngine.project(geom, feat.getSpatialReference(), mSpatialReference);
                        }
                        Point point = (Point) geom;
                        int curbApproach = 0;
                        int barrierType = 0;
                        List<String> names = new ArrayList<String>();
                        List<Double> values = new ArrayList<Double>();
                        for (Map.Entry<String, Object> entry : g.getAttributes().entrySet()) {
                            String key = entry.getKey();
                            Object valueObj = entry.getValue();
                            // Keys are matched ignoring case. The value must be an Integer, or the
                            // cast throws ClassCastException.
                            if ("CurbApproach".equalsIgnoreCase(key)) {
                                if (valueObj == null) {
                                    curbApproach = 0;
                                } else {
                                    curbApproach = (Integer) valueObj;
                                }
                                // Codes 1 and 2 are swapped and others pass through. For example,
                                // 1 becomes 2, 2 becomes 1, and 0 stays 0.
                                if (curbApproach == 1) {
                                    curbApproach = 2;
                                } else if (curbApproach == 2) {
                                    curbApproach = 1;
                                }
                            } else if ("BarrierType".equalsIgnoreCase(key)) {
                                if (valueObj == null) {
                                    barrierType = 0;
                                } else {
                                    barrierType = (Integer) valueObj;
                                }
                                // Code 2 is sent as 1, and codes 0 and 1 are sent unchanged. The
                                // polyline and polygon setters pass the code without this mapping.
                                if (barrierType == 2) {
                                    barrierType = 1;
                                }
                            } else if ("Attr_".regionMatches(true, 0, key, 0, 5)) {
                                names.add(key.substring(5));
                                values.add(valueObj == null ? 0 : (Double) valueObj);
                            }
                        }
                        // The boxed values are copied into a primitive array in the same order as
                        // names, so names[i] pairs with padev[i].
                        double[] padev = new double[values.size()];
                        {
                            int i = 0;
                            for (double v : values) {
                                padev[i++] = v;
                            }
                        }
                        // Sends the projected x and y with the translated codes; one native call
                        // is made per point graphic.
                        setPointBarrier(mNativePtr, point.getX(), point.getY(), curbApproach, barrierType,
                                names.toArray(new String[names.size()]), padev);
                    }
                }
            }
        }
    }

    public void setPolygonBarriers(NAFeatures polygonBarriers) {
        // The same reset rule as for point barriers, with native input type 3.
        if (polygonBarriers instanceof NAFeaturesAsFeature == false) {
            super.setPolygonBarriers(null);
            mCachedPolygonBarriers = null;
            clearInput(mNativePtr, 3);
        } else {
            NAFeaturesAsFeature feat = (NAFeaturesAsFeature) polygonBarriers;
            List<Graphic> graphics = feat.getFeatures();
            // The same snapshot comparison as for point barriers decides whether to re-push.
            boolean input = mCachedPolygonBarriers == null;
            input = input
                    || (mCachedPolygonBarriers.size() != graphics.size() || !mCachedPolygonBarriers.equals(graphics));
            if (input) {
                super.setPolygonBarriers(polygonBarriers);
                mCachedPolygonBarriers = new ArrayList<Graphic>(graphics);
                clearInput(mNativePtr, 3);
                for (Graphic g : graphics) {
                    Geometry geom = g.getGeometry();
                    if (geom instanceof Polygon) {
                        if (!(feat.getSpatialReference() == null || feat.getSpatialReference().getText()
                                .equals(mSpatialReference.getText()))) {
                            geom = GeometryEngine.project(geom, feat.getSpatialReference(), mSpatialReference);
                        }
                        // Polygons are passed to native code as Esri shape bytes instead of
                        // coordinates.
                        byte[] esri = GeometryEngine.geometryToEsriShape(geom);
                        List<String> names = new ArrayList<String>();
                        List<Double> values = new ArrayList<Double>();
                        int barrierType = 0;
                        for (Map.Entry<String, Object> entry : g.getAttributes().entrySet()) {
                            String key = entry.getKey();
                            Object valueObj = entry.getValue();
                            if ("BarrierType".equalsIgnoreCase(key)) {
                                // The barrier type is passed unchanged. A null value becomes 0,
                                // and a non-Integer value throws ClassCastException.
                                barrierType = valueObj == null ? 0 : (Integer) valueObj;
                            } else if ("Attr_".regionMatches(true, 0, key, 0, 5)) {
                                names.add(key.substring(5));
                                // A null Attr_ value defaults to 1 here, unlike 0 for points and
                                // stops.
                                values.add(valueObj == null ? 1 : (Double) valueObj);
                            }
                        }
                        double[] padev = new double[values.size()];
                        {
                            int i = 0;
                            for (double v : values) {
                                padev[i++] = v;
                            }
                        }
                        setPolygonBarrier(mNativePtr, esri, barrierType, names.toArray(new String[names.size()]), padev);
                    }
                }
            }
        }
    }

    public void setPolylineBarriers(NAFeatures polylineBarriers) {
        // The same reset rule as for point barriers, with native input type 2.
        if (polylineBarriers instanceof NAFeaturesAsFeature == false) {
            super.setPolylineBarriers(null);
            mCachedPolylineBarriers = null;
            clearInput(mNativePtr, 2);
        } else {
            NAFeaturesAsFeature feat = (NAFeaturesAsFeature) polylineBarriers;
            List<Graphic> graphics = feat.getFeatures();
            boolean input = mCachedPolylineBarriers == null;
            input = input
                    || (mCachedPolylineBarriers.size() != graphics.size() || !mCachedPolylineBarriers.equals(graphics));
            if (input) {
                super.setPolylineBarriers(polylineBarriers);
                mCachedPolylineBarriers = new ArrayList<Graphic>(graphics);
                clearInput(mNativePtr, 2);
                for (Graphic g : graphics) {
                    Geometry geom = g.getGeometry();
                    // Non-polyline geometries are skipped. Kept ones are projected under the same
                    // rule and sent as Esri shape bytes.
                    if (geom instanceof Polyline) {
                        if (!(feat.getSpatialReference() == null || feat.getSpatialReference().getText()
                                .equals(mSpatialReference.getText()))) {
                            geom = GeometryEngine.project(geom, feat.getSpatialReference(), mSpatialReference);
                        }
                        byte[] esri = GeometryEngine.geometryToEsriShape(geom);
                        List<String> names = new ArrayList<String>();
                        List<Double> values = new ArrayList<Double>();
                        int barrierType = 0;
                        for (Map.Entry<String, Object> entry : g.getAttributes().entrySet()) {
                            String key = entry.getKey();
                            Object valueObj = entry.getValue();
                            if ("BarrierType".equalsIgnoreCase(key)) {
                                barrierType = valueObj == null ? 0 : (Integer) valueObj;
                            } else if ("Attr_".regionMatches(true, 0, key, 0, 5)) {
                                names.add(key.substring(5));
                                // As with polygons, a null Attr_ value defaults to 1.
                                values.add(valueObj == null ? 1 : (Double) valueObj);
                            }
                        }
                        double[] padev = new double[values.size()];
                        {
                            int i = 0;
                            for (double v : values) {
                                padev[i++] = v;
                            }
                        }
                        setPolylineBarrier(mNativePtr, esri, barrierType, names.toArray(new String[names.size()]), padev);
                    }
                }
            }
        }
    }

    public void setRestrictUTurns(UTurnRestriction restrictUTurns) {
        super.setRestrictUTurns(restrictUTurns);
        // The constant name is sent as text, so restrictUTurns must be non-null.
        setRestrictUTurns(mNativePtr, restrictUTurns.name());
    }

    public void setRestrictionAttributeNames(String[] restrictionAttributeNames) {
        super.setRestrictionAttributeNames(restrictionAttributeNames);
        setRestrictionAttributeNames(mNativePtr, restrictionAttributeNames);
    }

    public void setReturnPointBarriers(boolean returnBarriers) {
        // The four return flags are stored only in the superclass.
        super.setReturnPointBarriers(returnBarriers);
    }

    public void setReturnPolygonBarriers(boolean returnPolygonBarriers) {
        super.setReturnPolygonBarriers(returnPolygonBarriers);
    }

    public void setReturnPolylineBarriers(boolean returnPolylineBarriers) {
        super.setReturnPolylineBarriers(returnPolylineBarriers);
    }

    public void setReturnZ(boolean returnZ) {
        super.setReturnZ(returnZ);
    }

    public void setUseHierarchy(Boolean useHierarchy) {
        super.setUseHierarchy(useHierarchy);
        setUseHierarchy(mNativePtr, useHierarchy);
    }

    public void setReturnStops(boolean returnStops) {
        mReturnStops = returnStops;
    }

    public void setStartTime(Date startTime) {
        // A null date is sent as 0, which getStartTime reads back as null.
        setStartTime(mNativePtr, startTime == null ? 0 : startTime.getTime());
    }

    /**
     * Accepts any Number, such as Integer, Long or Double, and converts it to double. Anything
     * else, null included, gives null, so a badly typed bearing or navigation value is dropped
     * instead of failing.
     */
    private static Double getDouble(Object val) {
        if (val instanceof Number) {
            return ((Number) val).doubleValue();
        } else {
            return null;
        }
    }

    public void setStops(NAFeatures stops) {
        // The superclass is not touched here; stops are held only in mStops and native input type
        // 0.
        if (!(stops instanceof NAFeaturesAsFeature)) {
            mStops = null;
            mCachedStops = null;
            clearInput(mNativePtr, 0);
        } else {
            NAFeaturesAsFeature feat = (NAFeaturesAsFeature) stops;
            List<Graphic> graphics = feat.getFeatures();
            // The same snapshot comparison as the barrier setters decides whether to re-push.
            boolean input = mCachedStops == null;
            input = input || (mCachedStops.size() != graphics.size() || !mCachedStops.equals(graphics));
            if (input) {
                mStops = feat;
                mCachedStops = new ArrayList<Graphic>(graphics);
                clearInput(mNativePtr, 0);
                // The flag is cleared after the first graphic whatever its geometry, so bearing
                // and navigation values are read only when the graphic at index 0 is a Point.
                boolean first = true;
                for (Graphic g : graphics) {
                    Geometry geom = g.getGeometry();
                    if (geom instanceof Point) {
                        // Projection uses mStops's spatial reference, which is the feature set
                        // just assigned.
                        if (!(mStops.getSpatialReference() == null || mStops.getSpatialReference().getText()
                                .equals(mSpatialReference.getText()))) {
                            geom = GeometryEngine.project(geom, mStops.getSpatialReference(), mSpatialReference);
                        }
                        Point point = (Point) geom;
                        String name = null;
                        int curbApproach = 0;
                        Double bearing = null;
                        Double bearingTol = null;
                        Double navLatency = null;
                        Double navSpeed = null;
                        long timeWindowStart = 0;
                        long timeWindowEnd = 0;
                        List<String> names = new ArrayList<String>();
                        List<Double> values = new ArrayList<Double>();
                        for (Map.Entry<String, Object> entry : g.getAttributes().entrySet()) {
                            String key = entry.getKey();
                            Object valueObj = entry.getValue();
                            if ("CurbApproach".equalsIgnoreCase(key)) {
                                if (valueObj == null) {
                                    curbApproach = 0;
                                } else {
                                    // The value must be an Integer; codes 1 and 2 are swapped as
                                    // for point barriers.
                                    curbApproach = (Integer) valueObj;
                                }
                                if (curbApproach == 1) {
                                    curbApproach = 2;
                                } else if (curbApproach == 2) {
                                    curbApproach = 1;
                                }
                            } else if ("Name".equalsIgnoreCase(key)) {
                                // The value must be a String; null leaves the name null.
                                name = (String) valueObj;
                            } else if ("TimeWindowStart".equalsIgnoreCase(key)) {
                                // Time window values must be Long epoch values; null is sent as 0.
                                timeWindowStart = valueObj == null ? 0 : (Long) valueObj;
                            } else if ("TimeWindowEnd".equalsIgnoreCase(key)) {
                                timeWindowEnd = valueObj == null ? 0 : (Long) valueObj;
                            } else if ("Attr_".regionMatches(true, 0, key, 0, 5)) {
                                names.add(key.substring(5));
                                // Attr_ keys are tested before the bearing and navigation keys,
                                // and a null value is sent as 0.
                                values.add(valueObj == null ? 0 : (Double) valueObj);
                            } else if ("Bearing".equalsIgnoreCase(key) && first) {
                                bearing = getDouble(valueObj);
                            } else if ("BearingTol".equalsIgnoreCase(key) && first) {
                                bearingTol = getDouble(valueObj);
                            } else if ("NavLatencySec".equalsIgnoreCase(key) && first) {
                                navLatency = getDouble(valueObj);
                            } else if ("NavSpeedMetersPerSec".equalsIgnoreCase(key) && first) {
                                navSpeed = getDouble(valueObj);
                            }
                        }
                        double[] padev = new double[values.size()];
                        {
                            int i = 0;
                            for (double v : values) {
                                padev[i++] = v;
                            }
                        }
                        // One native stop is added per Point graphic, in list order.
                        setStop(mNativePtr, point.getX(), point.getY(), name, names.toArray(new String[names.size()]),
                                padev, curbApproach, timeWindowStart, timeWindowEnd);

                        // bearing and navigation values are taken from the first stop only
                        if (first && bearing != null && bearingTol != null) {
                            // Both the bearing and its tolerance must be present and numeric; if
                            // either is missing, neither is sent.
                            setBearingAndBearingTolerance(mNativePtr, bearing, bearingTol);
                        }
                        // The navigation pair follows the same both-or-neither rule. For example,
                        // a speed without a latency sends nothing.
                        if (first && navSpeed != null && navLatency != null) {
                            setNavigationLatencyAndSpeed(mNativePtr, navLatency, navSpeed);
                        }
                    }
                    first = false;
                }
            }
        }
    }

    public void setUseTimeWindows(Boolean useTimeWindows) {
        // Forwarded only to native code, so getUseTimeWindows reads it back from there.
        setUseTimeWindows(mNativePtr, useTimeWindows);
    }

    public void dispose() {
        // After this the handle is 0, and finalize calls dispose again, so the native side may
        // then receive 0.
        dispose(mNativePtr);
        mNativePtr = 0;
    }

    protected void finalize() throws Throwable {
        dispose();
        super.finalize();
    }

    private native void dispose(long handle);

    private native String getImpedanceAttributeName(long handle);

    private native String[] getRestrictionAttributeNames(long handle);

    private native String[] getAccumulateAttributeNames(long handle);

    private native String getOutputLines(long handle);

    private native String getRestrictUTurns(long handle);

    private native Graphic[] getPointBarriers(long handle);

    private native Graphic[] getPolylineBarriers(long handle);

    private native Graphic[] getPolygonBarriers(long handle);

    private native boolean getUseHierarchy(long handle);

    private native String getDirectionsLanguage(long handle);

    private native String getDirectionsLengthUnit(long handle);

    private native boolean getFindBestSequence(long handle);

    private native boolean getPreserveFirstStop(long handle);

    private native boolean getPreserveLastStop(long handle);

    private native Graphic[] getStops(long handle);

    private native String getDirectionsStyleName(long handle);

    private native String getOutSpatialReference(long handle);

    private native long getStartTime(long handle);

    private native boolean getUseTimeWindows(long handle);

    private native boolean getReturnDirections(long handle);

    private native String getDirectionsTimeAttributeName(long handle);

    private native String getInSpatialReference(long handle);

    /**
     * Type codes as used in this class: 0 for stops, 1 for point barriers, 2 for polyline barriers
     * and 3 for polygon barriers.
     */
    private native void clearInput(long handle, int type);

    private native void setImpedanceAttributeName(long handle, String impedanceAttributeName);

    private native void setRestrictionAttributeNames(long handle, String[] restrictionAttributeNames);

    private native void setAccumulateAttributeNames(long handle, String[] accumulateAttributeNames);

    private native void setOutputLines(long handle, String outputLines);

    private native void setRestrictUTurns(long handle, String restrictUTurns);

    /**
     * names and values are parallel arrays of equal length, built from the Attr_ attributes.
     */
    private native void setPointBarrier(long handle, double x, double y, int curbApproach, int barrierType,
            String[] names, double[] values);

    private native void setPolylineBarrier(long handle, byte[] esri, int barrierType, String[] names, double[] values);

    private native void setPolygonBarrier(long handle, byte[] esri, int barrierType, String[] names, double[] values);

    private native void setUseHierarchy(long handle, boolean useHierarchy);

    private native void setDirectionsLanguage(long handle, String directionsLanguage);

    private native void setDirectionsLengthUnit(long handle, String directionsLengthUnit);

    private native void setFindBestSequence(long handle, boolean findBestSequence);

    private native void setPreserveFirstStop(long handle, boolean preserveFirstStop);

    private native void setPreserveLastStop(long handle, boolean preserveLastStop);

    /**
     * The time window values are passed exactly as read from the attributes, 0 when absent.
     */
    private native void setStop(long handle, double x, double y, String name, String[] names, double[] values,
            int curbApproach, long timeWindowStart, long timeWindowEnd);

    private native void setDirectionsStyleName(long handle, String directionsStyleName);

    private native void setOutSpatialReference(long handle, String outSpatialReference);

    private native void setStartTime(long handle, long startTime);

    private native void setUseTimeWindows(long handle, boolean useTimeWindows);

    private native void setReturnDirections(long handle, boolean returnDirections);

    private native void setBearingAndBearingTolerance(long handle, double bearing, double bearingTolerance);

    private native void setDirectionsTimeAttributeName(long handle, String directionsTimeAttributeName);

    private native void setInSpatialReference(long handle, String inSpatialReference);

    private native void setNavigationLatencyAndSpeed(long handle, double navLatency, double navSpeed);

    /**
     * Receives either null or a flat array whose length is a multiple of three, in attribute,
     * parameter, value order.
     */
    private native void setAttributeParameterValues(long handle, String[] vals);

}
