/*
 * Names the reasons a geocoding operation can fail and translates integer reason codes into these
 * constants.
 */
package com.esri.core.tasks.geocode;

/**
 * Enumeration that represents the reason for an operation failure.
 */
enum Reason {

    FILE_NOT_FOUND,
    UNSUPPORTED_FILE_FORMAT,
    UNSUPPORTED_SPATIAL_REFERENCE,
    UNSUPPORTED_PROJECTION_TRANSFORMATION,
    GEOCODER_CREATION,
    INTERSECTIONS_NOT_SUPPORTED,
    UNINITIALIZED_GEOCODE_TASK,
    INVALID_LOCATOR_PROPERITES,
    REQUIRED_FIELD_MISSING,
    CANNOT_READ_ADDRESS,
    INTERNAL_ERROR,
    REVERSE_GEOCODING_NOT_SUPPORTED;

    /**
     * Codes 0 to 11 map in declaration order, so 7 gives INVALID_LOCATOR_PROPERITES and 11 gives
     * REVERSE_GEOCODING_NOT_SUPPORTED. Any other value, negatives included, returns null rather
     * than throwing, so callers receive null for an unknown code.
     */
    static Reason fromInteger(int x) {
        switch(x) {
        case 0:
            return FILE_NOT_FOUND;
        case 1:
            return UNSUPPORTED_FILE_FORMAT;
        case 2:
            return UNSUPPORTED_SPATIAL_REFERENCE;
        case 3:
            return UNSUPPORTED_PROJECTION_TRANSFORMATION;
        case 4:
            return GEOCODER_CREATION;
        case 5:
            return INTERSECTIONS_NOT_SUPPORTED;
        case 6:
            return UNINITIALIZED_GEOCODE_TASK;
        case 7:
            return INVALID_LOCATOR_PROPERITES;
        case 8:
            return REQUIRED_FIELD_MISSING;
        case 9:
            return CANNOT_READ_ADDRESS;
        case 10:
            return INTERNAL_ERROR;
        case 11:
            return REVERSE_GEOCODING_NOT_SUPPORTED;
        default:
            return null;
        }
    }
}
