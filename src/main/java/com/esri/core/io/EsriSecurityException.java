package com.esri.core.io;

/**
 * Checked exception for authentication and certificate failures; each instance carries one of the
 * negative 100XX codes below, or -1 when built from a cause alone.
 */
public class EsriSecurityException extends Exception implements EsriErrorCode {

  public static final String TOKEN_AUTHENTICATION_FAIL_MESSAGE = "Unauthorized access to a secure service";
  public static final String HTTP_AUTHENTICATION_FAIL_MESSAGE = "Invalid or missing user credentials";

  // -----------------------------------------------------
  // -- Security error codes
  // 100XX Security Problems
  // -----------------------------------------------------
  /**
   * User credentials were invalid. Please supply a valid username and password in order to access the secure service.
   */
  public static final int AUTHENTICATION_FAILED = -10001;

  /**
   * User supplied a token that was invalid or the validity of the token has expired.
   */
  public static final int TOKEN_INVALID = -10002;

  /**
   * Unable to find a token service to generate a security token. A valid token service URL must be specified.
   */
  public static final int TOKEN_SERVICE_NOT_FOUND = -10003;

  /**
   * Untrusted server certificate.
   */
  public static final int UNTRUSTED_SERVER_CERTIFICATE = -10004;

  /**
   * NTLM authentication attempted with a null domain.
   */
  public static final int NTLM_NULL_DOMAIN = -10005;

  /**
   * Client certificate is required but has not been set in the trust store.
   */
  public static final int MISSING_CLIENT_CERTIFICATE = -10006;

  private static final long serialVersionUID = 1L;

  /**
   * Stays -1 when only the Throwable constructor is used, so getCode cannot tell such an exception
   * apart from an unknown code.
   */
  int code = -1;

  /**
   * The message is derived from the code, e.g. -10004 gives "EsriSecurityException[code = -10004
   * msg = Untrusted server certificate.".
   */
  public EsriSecurityException(int code) {
    super(getMSG(code));
    this.code = code;
  }

  public EsriSecurityException(int code, String msg) {
    super(msg);
    this.code = code;
  }

  public EsriSecurityException(int code, String msg, Throwable throwable) {
    super(msg, throwable);
    this.code = code;
  }

  /**
   * The code is left at -1 and the message comes from the cause.
   */
  public EsriSecurityException(Throwable th) {
    super(th);
  }

  @Override
  public int getCode() {
    return code;
  }

  /**
   * Maps a code to a fixed message; any code outside the six constants, including -1, yields the
   * generic undefined-error text.
   */
  public static String getMSG(int code1) {
    String result = null;
    switch (code1) {
      case AUTHENTICATION_FAILED:
        result = "EsriSecurityException[code = " + code1 + " msg = User credentials were invalid. " +
            "Please supply a valid username and password in order to access the secure service.";
        break;
      case TOKEN_INVALID:
        result = "EsriSecurityException[code = " + code1 + " msg = User supplied a token that was invalid " +
            "or the validity of the token has expired.";
        break;
      case TOKEN_SERVICE_NOT_FOUND:
        result = "EsriSecurityException[code = " + code1 + " msg = Unable to find a token service to generate " +
            "a security token. A valid token service URL must be specified.";
        break;
      case UNTRUSTED_SERVER_CERTIFICATE:
        result = "EsriSecurityException[code = " + code1 + " msg = Untrusted server certificate.";
        break;
      case NTLM_NULL_DOMAIN:
        result = "EsriSecurityException[code = " + code1 + " msg = NTLM authentication attempted with a null domain.";
        break;
      case MISSING_CLIENT_CERTIFICATE:
        result = "EsriSecurityException[code = " + code1 + " msg = Client certificate is required but has not been set in the trust store.";
        break;
      default:
        result = "EsriSecurityException[Undefined error";
        break;
    }
    return result;
  }
  /**
   * Returns the message given at construction, so it matches getMSG only for the single-argument
   * code constructor.
   */
  @Override
  public String getDescription() {
    return this.getMessage();
  }
}
