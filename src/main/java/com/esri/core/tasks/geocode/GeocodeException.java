/*
 * Unchecked exception for geocoding failures that turns a Reason, given directly or as an integer
 * code, into a fixed English message, or carries a caller-supplied message instead.
 */
package com.esri.core.tasks.geocode;

class GeocodeException extends RuntimeException {
  
  private static final long serialVersionUID = 1L;
  private static final String cannot_read_address = "Cannot read address.";
  private static final String file_not_found = "File not found.";
  private static final String geocoder_creation = "Locator creation.";
  private static final String intersections_not_supported = "Intersections not supported.";
  private static final String internal_error = "Internal error.";
  private static final String invalid_locator_properties = "Invalid locator properties.";
  private static final String required_field_missing = "Required field missing.";
  private static final String reverse_geocoding_not_supported = "Locator does not support reverse geocoding.";
  private static final String uninitialized_geocode_task = "Uninitialized locator.";
  private static final String unsupported_file_format = "Unsupported file format.";
  private static final String unsupported_projection_transformation = "Unsupported projection transformation.";
  private static final String unsupported_spatial_reference = "Unsupported spatial reference.";
  
  private String mMessage = "";
  private Reason mReason = null;

  /**
   * Reason.fromInteger maps the code; if it yields null, mReason stays null and the message stays
   * empty, so getMessage returns an empty string rather than null.
   */
  GeocodeException(int reason) {
    super();
    mReason = Reason.fromInteger(reason);
    if (mReason != null) {
      mMessage = getErrorString(mReason);
    }
  }
  
  GeocodeException(Reason reason) {
    super();
    mReason = reason;
    if (mReason != null) {
      mMessage = getErrorString(mReason);
    }
  }
  
  /**
   * Unlike the Reason constructors, this leaves mReason null; passing a null msg makes getMessage
   * fall back to the superclass message, which is null because super() was given none.
   */
  GeocodeException(String msg)
  {
    super();
    mMessage = msg;
  }
  
  /**
   * Only a null mMessage reaches super.getMessage(); the Reason constructors always leave it
   * non-null, holding either the mapped text or its initial empty value.
   */
  @Override
  public String getMessage() {
    return (null == mMessage) ? super.getMessage() : mMessage;
  }

  /**
   * Every listed Reason maps to its own constant text; any other value reaches default and reports
   * the internal error text, so the result is never null.
   */
  private String getErrorString(Reason reason) {
    String ret;
    switch (reason) {
      case CANNOT_READ_ADDRESS:
        ret = cannot_read_address;
        break;

      case FILE_NOT_FOUND:
        ret = file_not_found;
        break;

      case GEOCODER_CREATION:
        ret = geocoder_creation;
        break;
        
      case INTERNAL_ERROR:
        ret = internal_error;
        break;
        
      case INTERSECTIONS_NOT_SUPPORTED:
        ret = intersections_not_supported;
        break;
        
      case INVALID_LOCATOR_PROPERITES:
        ret = invalid_locator_properties;
        break;

      case REQUIRED_FIELD_MISSING:
        ret = required_field_missing;
        break;
        
      case REVERSE_GEOCODING_NOT_SUPPORTED:
        ret = reverse_geocoding_not_supported;
        break;

      case UNINITIALIZED_GEOCODE_TASK:
        ret = uninitialized_geocode_task;
        break;

      case UNSUPPORTED_FILE_FORMAT:
        ret = unsupported_file_format;
        break;

      case UNSUPPORTED_PROJECTION_TRANSFORMATION:
        ret = unsupported_projection_transformation;
        break;

      case UNSUPPORTED_SPATIAL_REFERENCE:
        ret = unsupported_spatial_reference;
        break;

      default:
        ret = internal_error;
        break;
    }
    return ret;
  }

}
