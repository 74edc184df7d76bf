/*
 * Carries an error code and message from a service response, either built directly or parsed from
 * an error JSON object by fromJson or from a geotrigger response string by fromGeotriggerJson. The
 * message is kept in its own field and getMessage returns that field, so parsed instances report
 * the text read from the JSON.
 */
package com.esri.core.io;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class EsriServiceException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  int code;
  String message;

  /**
   * Used by the factory methods, which fill in code and message after construction; until then
   * code is 0 and message is null.
   */
  EsriServiceException() {
  }

  public EsriServiceException(String msg) {
    super(msg);
    this.message = msg;
  }

  public EsriServiceException(int code1, String msg) {
    super(msg);
    this.message = msg;
    this.code = code1;
  }

  public int getCode() {
    return code;
  }

  @Override
  public String getMessage() {
    return message;
  }


  public static EsriServiceException fromJson(JsonParser jr) {
    try {
      EsriServiceException se = null;
	    if (jr.getCurrentToken() != JsonToken.START_OBJECT) {
        se = null;
      }
      else {
	      se = new EsriServiceException();
        // Each pass reads one key, then advances to its value; a later "message" key replaces any
        // text built so far, including details appended before it.
        while (jr.nextToken() != JsonToken.END_OBJECT) {
			    String key = jr.getCurrentName();
			    jr.nextToken();
          if ("code".equals(key)) {
            se.code = jr.getIntValue();
          } else if ("message".equals(key)) {
            se.message = jr.getText();
          } else if ("details".equals(key)) {
            if (jr.getCurrentToken() == JsonToken.START_ARRAY) {
              se.message += "\n";
              while (jr.nextToken() != JsonToken.END_ARRAY) {
                se.message += jr.getText() + "\n";

              }
            }
          }
        }
      }
      return se;
    }
    catch (Exception ex) {
      // Parser errors surface unchecked, with the original exception kept as the cause.
      throw new RuntimeException(ex);
    }
  }
  
  /**
   * Returns the EsriServiceException of the json object-string returned by the geotrigger service request.
   * The code is 498 if the response contains it, 400 otherwise.
   * @param errorJSON The result string returned by the geotrigger service request.
   * @return the exception holding the code and the collected messages
   */
  public static EsriServiceException fromGeotriggerJson(String errorJSON){
	  EsriServiceException se = new EsriServiceException();
	  if (errorJSON.contains("\"code\":498"))
		  se.code=498;
	  else
		  se.code=400;
	  
	  String msg="";
	  final String startMsg = "\"message\":";
	  int fromIndex = errorJSON.indexOf(startMsg);
	  // Example: for "message":"Bad token" the substring starts at the opening quote and ends
	  // before the closing one; stripping quotes gives "Bad token", appended as "Bad token; ".
	  while (fromIndex>0){
	  	  msg+=errorJSON.substring(fromIndex+startMsg.length(), errorJSON.indexOf("\"", fromIndex+startMsg.length()+1))
	  	   	.replaceAll("\"", "")+
	  	  	"; ";
		  fromIndex = errorJSON.indexOf(startMsg,fromIndex+startMsg.length()+1);
	  }
	  se.message=msg;
	  return se;
  }
}
