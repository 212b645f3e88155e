package com.briretia.common;

import com.briretia.common.config.Config;
import com.briretia.common.config.GlobalOnlyConfig;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.lang.NullArgumentException;
import org.apache.log4j.Logger;

/**
 * This class contains utility methods, specific to Briretia. 
 */
public class BriretiaUtils {

	private static Logger logger = Logger.getLogger(BriretiaUtils.class);
	
  /**
   * Cleans up query words to a standard format. 
   * 
   * <p>Removes control characters, quotes, backslashes, replaces commas with spaces,
   * removes white space from either end of the query, replaces multiple spaces
   * with single spaces, and converts to lower case.
   * 
   * @param s
   * @return the canonicalized query words, or null if s is null
   */
  public static String canonicalizeQueryWords(String s) {
    // A null string cannot be canonicalized
    if (s != null) {
	    // Strip control characters
	    s = s.replaceAll("\\p{Cntrl}", "");
	
	    // Strip quotes
	    s = s.replaceAll("\"", "");
	    // "\'" is the same pattern as "'".
	    s = s.replaceAll("\'", "");
	    s = s.replaceAll("`", "");
	
	    // Strip backslashes
	    s = s.replaceAll("\\\\", "");
	    
	    // Replace commas with spaces
	    s = s.replaceAll(",", " ");
	
	    // Downcase
	    s = s.toLowerCase();
	
	    // Strip white space from the beginning and end of the string
	    s = s.trim();
	
	    // Replace everything-that-matches-space by one space
	    s = s.replaceAll("\\s+", " ");
    }
    
    return s;
  }
  
  public static URL getLocalSearchURL(String query, String collection, String profile) throws MalformedURLException {
  	if (collection == null) throw new NullArgumentException("collection");
  	if (query == null) throw new NullArgumentException("query");
  	
  	String base = getBasePublicUrl();
  	try{
	  	// Only the query is URL-encoded; collection and profile are inserted as given.
	  	URL searchUrl = (profile != null) ? 
	  									new URL(base + "search.cgi" + "?collection=" + collection + "&query=" + URLEncoder.encode(query, "UTF-8") + "&profile=" + profile) :
	  									new URL(base + "search.cgi" + "?collection=" + collection + "&query=" + URLEncoder.encode(query, "UTF-8"));
	  	return searchUrl;
  	} catch (UnsupportedEncodingException e) {
  		// UTF-8 is always supported, so this is not expected to occur.
  		throw new RuntimeException(e);
  	}
  }

  /**
   * Loaded on the first URL request and shared by both URL methods. Later changes to the global
   * config are not seen.
   */
  public static Config cachedGlobalConfig = null;
  
  public static String getBaseAdminUrl() {

  	String adminUrl;

  	try {

  		if (cachedGlobalConfig == null)
  			cachedGlobalConfig = new GlobalOnlyConfig();

  		adminUrl = cachedGlobalConfig.value("urls.admin_protocol").trim()
  			     + "://" + cachedGlobalConfig.value("urls.admin_hostname").trim()
  			     + ":" + cachedGlobalConfig.value("urls.admin_port").trim();

  		adminUrl = adminUrl + "/search/admin/";

  	} catch (FileNotFoundException e) {
  		throw new RuntimeException(e);
  	} catch (EnvironmentVariableException e) {
  		throw new RuntimeException(e);
  	}

  	return adminUrl;

  }

  public static String getBasePublicUrl() {

  	String publicUrl;

  	try {

  		if (cachedGlobalConfig == null)
  			cachedGlobalConfig = new GlobalOnlyConfig();

  		publicUrl = cachedGlobalConfig.value("urls.search_protocol").trim()
  			     + "://" + cachedGlobalConfig.value("urls.search_hostname").trim()
  			     + ":" + cachedGlobalConfig.value("urls.search_port").trim();

  		// getLocalSearchURL appends "search.cgi" directly, so this must keep the trailing slash.
  		publicUrl = publicUrl + "/search/";

  	} catch (FileNotFoundException e) {
  		throw new RuntimeException(e);
  	} catch (EnvironmentVariableException e) {
  		throw new RuntimeException(e);
  	}

  	return publicUrl;

  }

}
