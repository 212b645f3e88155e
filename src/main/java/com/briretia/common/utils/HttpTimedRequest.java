/*
 * Declares an HTTP request abstraction that callers configure, connect and then read. New requests
 * come from the instance method newHttpTimedRequest rather than a constructor or static factory,
 * so a caller must already hold one implementation to create requests for other URLs. The
 * interface exposes setters for timeouts, method, proxy, headers and credentials, then accessors
 * for the response.
 */
package com.briretia.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

// HttpTimedRequest
// Interface for Timed Request - Allows different 
// implementations of HTTP Request as well as caching.
public interface HttpTimedRequest {
    public HttpTimedRequest newHttpTimedRequest(URL remote_url) throws Exception;

    public void setConnectTimeout(int ms);

    public void setSO_TIMEOUT(int ms) ;

    public void close();

    public void disconnect();

    public void setMethod(String method);

    public void setProxy(String host, int port) ;

    public void setRequestHeader(String key, String value);


    public void  setAuthentication(String userName, String passWord, boolean useBasicAuthentication);


    public String getHeader() ;

    public String getRequest() ; 
    /**
     * getBodySize returns a long while getContentLength returns an int, so only getBodySize can
     * report sizes beyond the int range.
     */
    public long getBodySize();

    public void connect() throws IOException ;

    public InputStream getInputStream() throws IOException ; 
    public URL getURL();

    public int getContentLength();

    public String getContentType();

    public long getLastModified() ;

    public String getHeaderField(String key);

    public String getHeaderFieldKey(int index);

    public String getResponseMessage();

    public int getResponseCode();

}
