package com.esri.core.io;

import com.esri.core.internal.io.handler.HttpRequestUtils;

/**
 * Static helpers that set the process-wide proxy used by HttpRequestUtils.
 */
public class ProxySetup {
	
	
   /**
   * Initializes the proxy, accessible only through the specified server.
   * @param proxyHost The proxy host (server name, or IP address).
   * @param proxyPort The proxy port, such as 8080 or 3128.
   */ 	
   public static void setupProxy(String proxyHost, int proxyPort)
   {
	   // Defaults the scheme to "http".
	   setupProxy(proxyHost, proxyPort, "http");
   }
   
   /**
   * Initializes the proxy, accessible only through the specified server.
   * @param proxyHost The proxy host (server name, or IP address).
   * @param proxyPort The proxy port, such as 8080 or 3128.
   * @param scheme The proxy scheme, such as 'http', 'https' or 'socks'.
   */    
   public static void setupProxy(String proxyHost, int proxyPort, String scheme)
   {
     HttpRequestUtils.setProxyWithScheme(proxyHost, proxyPort, scheme);
   }

   /**
   * Initializes the proxy, accessible only through the specified server, and with the 
   * specified user credentials, such as user-name and password.
   * @param proxyHost The proxy host (server name, or IP address).
   * @param proxyPort The proxy port, such as 8080 or 3128.
   * @param proxyCredentials The proxy user credentials, including user name and password.
   */
   public static void setupProxy(String proxyHost, int proxyPort, UserCredentials proxyCredentials) throws EsriSecurityException
   {
	  setupProxy(proxyHost, proxyPort, "http", proxyCredentials);
   }
   
   /**
   * Initializes the proxy, accessible only through the specified server, and with the 
   * specified user credentials, such as user-name and password.
   * @param proxyHost The proxy host (server name, or IP address).
   * @param proxyPort The proxy port, such as 8080 or 3128.
   * @param scheme The proxy scheme, such as 'http', 'https' or 'socks'.
   * @param proxyCredentials The proxy user credentials, including user name and password.
   */
   public static void setupProxy(String proxyHost, int proxyPort, String scheme, UserCredentials proxyCredentials) throws EsriSecurityException
   {
     HttpRequestUtils.setProxyWithScheme(proxyHost, proxyPort, scheme);
     HttpRequestUtils.setCredentials2(scheme + "://" + proxyHost +":"+ proxyPort, proxyCredentials);
   }
   
   /**
   * Initializes the proxy, accessible only through the specified server, and with the 
   * specified user credentials, such as user-name and password.
   * @param proxyUrl The proxy URL in the form scheme://host:port.
   * @param proxyCredentials The proxy user credentials, including user name and password.
   */
   public static void setupProxy(String proxyUrl, UserCredentials proxyCredentials) throws EsriSecurityException
   {
	   try{
	     int posScheme = proxyUrl.indexOf("://");
	     String scheme = proxyUrl.substring(0,posScheme);
	     
	     // The search starts after "://" so the colon of the scheme separator is not taken as the
	     // port separator.
	     int posPort = proxyUrl.indexOf(':',posScheme+3);
	     String host = proxyUrl.substring(posScheme+3,posPort);
	     int port = Integer.parseInt(proxyUrl.substring(posPort+1));
	       
	     HttpRequestUtils.setProxyWithScheme(host, port, scheme);
	     HttpRequestUtils.setCredentials2(proxyUrl, proxyCredentials);
	   }
	   catch (Exception ex){
		   throw new RuntimeException("Please verify the format of the proxy URL. " + ex.getLocalizedMessage());
	   }
   }
}
