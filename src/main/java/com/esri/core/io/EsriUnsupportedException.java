/*
 * Exception for unsupported operations, such as an unsupported spatial reference, carrying a
 * numeric code whose default text comes from getMSG.
 */
package com.esri.core.io;

public class EsriUnsupportedException extends Exception implements EsriErrorCode {

    private static final long serialVersionUID = 1L;


    /** 
     * The spatial reference is not supported.
     */
    public static final int SPATIAL_REFERENCE_NOT_SUPPORTED                      = -10001;

    /**
     * Stays -1 when the exception is built from a Throwable alone.
     */
    private int code = -1;
    public EsriUnsupportedException(int code) {
        super(getMSG(code));
        this.code = code;
     }

    public EsriUnsupportedException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public EsriUnsupportedException(int code, String msg, Throwable throwable) {
        super(msg, throwable);
        this.code = code;
    }

    public EsriUnsupportedException(Throwable th) {
        super(th);
    }

    @Override
	public int getCode() {
        return code;
    }

    /**
     * Maps a code to fixed text; any code other than SPATIAL_REFERENCE_NOT_SUPPORTED gives
     * "Undefined error".
     */
    public static String getMSG(int code) {
       String result = null;
       switch (code) {
       case SPATIAL_REFERENCE_NOT_SUPPORTED:
                result = "The spatial reference is not supported.";
                break;
        default:
                result = "Undefined error";
                break;
        }
        return result;
    }
    
	@Override
	public String getDescription() {
		// Returns the message passed to the superclass, so the one-argument constructor reports
		// the getMSG text.
		return this.getMessage();
	}
}
