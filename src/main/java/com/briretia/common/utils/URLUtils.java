package com.briretia.common.utils;

import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for returning generic URL fields - such as the directory, server and filename.
 */

public final class URLUtils
{
  /**
   * [^ -~] matches everything outside the printable ASCII range 0x20 to 0x7E. Tabs, newlines and
   * non-ASCII characters are therefore deleted.
   */
  private static final Pattern non_ascii_pattern = Pattern.compile("[^ -~]+");
  private static final Pattern internal_space_pattern = Pattern.compile("\\ ");
  /**
   * A slash followed by three or more slashes. "a////b" becomes "a/b", but "a///b" is left alone.
   */
  private static final Pattern multiple_slashes_pattern = Pattern.compile("//{3,}"); 
  private static final Pattern encoded_ampersand_pattern = Pattern.compile("&amp;");
  private static final Pattern encoded_apostrophe_pattern = Pattern.compile("&#039;|&#39;|&apos;");
  private static final Pattern news_scheme_pattern = Pattern.compile("^news://",Pattern.CASE_INSENSITIVE);
  /**
   * Matches sort queries at the very end of the file, such as "/?N=D" or "/?C=M&O=A". The next
   * pattern covers "/?C=N;O=D".
   */
  private static final Pattern apache_one_dir_pattern = Pattern.compile("/\\?([NMSD]=[AD]|C=[NMS]&O=[AD])$");
  private static final Pattern apache_two_dir_pattern = Pattern.compile("/\\?C=[NMSD];O=[AD]$");
  private static final Pattern encoded_tilde_pattern = Pattern.compile("%7E",Pattern.CASE_INSENSITIVE);
  /**
   * MULTILINE lets ^ and $ match on any header line, so Last-Modified is found wherever it
   * appears.
   */
  private static final Pattern last_mod_pattern = Pattern.compile("^Last-Modified: *(.*?)$",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
  protected static final Pattern num_times_fetched_pattern = Pattern.compile("^X-Briretia-Num-Times-Fetched: *(.*?)$",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

  private static final SimpleDateFormat iso_date_formatter = new SimpleDateFormat("yyyy:MM:dd'T'HH:mm:ss");
  /**
   * Parses dates such as "Sun, 06 Nov 1994 08:49:37 GMT".
   */
  private static final SimpleDateFormat last_mod_date_formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");

  static boolean debug = false;

  /**
   * Creates the server info for the given URL if it does not
   * exist yet and stores it in the ObjectCache.
   *
   * @param cache the object cache in which the server info should
   *              be cached
   * @param absolute_url the URL whose server info we should create
   */
  public static void createServerInfo(ObjectCache cache, URL absolute_url)
  {
    String server = getServerURL(absolute_url);
    CompactString c_server = new CompactString(server);

    if (!cache.contains(c_server))
    {
      ServerInfo server_info = new ServerInfo(server);
      cache.put(c_server, server_info);
    }
  }

  /**
   * Drop the query and/or reference portions of the URL.
   *
   * @param url URL object whose query or reference fields we want dropped
   * @return returns the URL with the query and reference fields dropped
   */
  public static URL dropQuery(URL url) throws MalformedURLException
  {
    URL result = null;

    String path = url.getPath();

    // getFile() is the path plus "?query". When they are equal there is no query, and the URL
    // comes back as is, keeping any "#ref".
    if(path.equals(url.getFile()))
    {
      return url;
    }
    else
    {
      String protocol = url.getProtocol();
      String host = url.getHost();
      int port = url.getPort();

      result = new URL(protocol, host, port, path);
    }

    return result;
  }

  /**
   * Get an absolute URL for a given string form URL. Certain things are tweaked
   * like making spaces %20 and characters outside of the ASCII printable range are
   * removed.
   *
   * @param context context URL for the relative reference
   * @param reference URL string that we want made absolute
   *
   * @return Returns the string as a URL
   */
  public static URL getAbsoluteURL(URL context, String reference) throws MalformedURLException
  {
    // Empty space in the URL are allowed in lots of places but
    // not always handled
    // Also drop all non-printing ASCII characters from the URL
    if(reference != null)
    {
      // Deletion runs before trim and space encoding. A tab or newline inside the reference is
      // removed rather than encoded, and only plain spaces become %20.
      reference = removeNonASCII(reference);
      reference = reference.trim();

      Matcher m = internal_space_pattern.matcher(reference);
      reference = m.replaceAll("%20");
    }

    URL url = null;

    Matcher m = news_scheme_pattern.matcher(reference);
    reference = m.replaceFirst("nntp://");

    if(context == null)
    {
      url = new URL(reference);
    }
    else
    {
      // Drop the query from the context URL so that resolution is
      // correct - even when the reference may be only for the
      // query - e.g. when reference = "?Hello=World"
      context = dropQuery(context);

      // if reference just has a query string,
      // prepend it to full context url string first

      if( (reference.length() > 0) && ( reference.charAt(0) == '?'))
      {
        String final_url = context.toString() + reference;
        url = new URL(final_url);
      }
      else // resolve relative to context using java URL class
        url = new URL(context, reference);

    }

    if(debug)
    {
      System.out.println("Context: " + context +
                         " Reference: " + reference +
                         " URL: " + url);
    }

    // Every result goes through tidyURL, with or without a context.
    return tidyURL(url);
  }

  /**
   * Get the directory from the URL
   *
   * @param url URL object 
   * @return returns the directory field
   */
  public static String getDirectory(URL url)
  {
    String path = url.getPath();

    if(path.equals("")) { return path; }

    int index = path.lastIndexOf("/");

    if(index != -1)
    {
      // Keeps the trailing slash: "/a/b/c.html" gives "/a/b/".
      path = path.substring(0,index+1);
    }

    return path;
  }

  /**
   * Get the filename from the URL
   *
   * @param url URL object
   * @return returns the filename in the URL
   */
  public static String getFileName(URL url)
  {
    String path = url.getPath();

    if(path.equals("")) { return path; }

    int index = path.lastIndexOf("/");

    if(index != -1)
    {
      // Starts at the slash, so "/a/b/c.html" gives "/c.html". A path without a slash is returned
      // whole.
      path = path.substring(index,path.length());
    }

    return path;
  }

  /**
   * Generate the header from the original fetched file
   */
  public static String getHeader(String address, HttpTimedRequest url_connection, 
                                 int stored_length, int num_times_fetched, 
                                 String last_modification_seen, int verbose, 
                                 boolean binary_file, PrintWriter log) 
  {

    StringBuffer buffer = new StringBuffer(25);
    String header = "";
    String stamp = "";

    buffer.append("<DOCHDR>\n" + "<BASE HREF=\"" + address + "\">\n");

    String original_header = url_connection.getHeader();

    // Without a stored header, no DOCHDR block is produced at all, including the BASE line already
    // buffered.
    if(original_header == null) { return ""; }

    buffer.append(original_header.trim() + "\n");

    if(!binary_file)
    {
      // Binary files get no stored-length line.
      buffer.append("X-Briretia-Stored-Length: " + stored_length + "\n");
    }

    // last_modification_seen must not be null. Empty means no earlier stamp, so one is derived
    // from Last-Modified or from the current time.
    if(last_modification_seen.equals(""))
    {
      Date date = new Date();
      stamp = iso_date_formatter.format(date);

      // Try to parse out the value of the Last-Modified header from the header string
      Matcher last_mod_matcher = last_mod_pattern.matcher(original_header);

      if (last_mod_matcher.find())
    	{
    	  String last_mod = last_mod_matcher.group(1);
    	  try
    	  {
    	    Date last_mod_date = last_mod_date_formatter.parse( last_mod );
    	    // Uses the same form as the fallback. "Sun, 06 Nov 1994 08:49:37 GMT" becomes
    	    // "1994:11:06T08:49:37", shown in the JVM's default time zone.
    	    stamp = iso_date_formatter.format(last_mod_date);
    	  }
    	  catch (Exception excep)
    	  {
    		// Invalid date string, just use the current date
    	  }
      }
    }
    else
    {
      stamp = last_modification_seen;
    }

    buffer.append("X-Briretia-Last-Modification-Seen: " + 
      stamp + "\n");

    buffer.append("X-Briretia-Num-Times-Fetched: " + num_times_fetched + "\n");

    buffer.append("</DOCHDR>");
    header = buffer.toString();

    // Logged only at verbosity 4 or above.
    if(verbose > 3) 
    {
      log.println(header);
      log.flush();
    }

    return header;
  }

  /**
   * Get the server info, either from the cache or
   * create it if it does not exist yet.
   */
  public static ServerInfo getServerInfo(ObjectCache cache, String address)
  {
    URL url = getURL(address);
    ServerInfo server_info = null;

    // An unparsable address gives null rather than an exception.
    if(url != null) { server_info = getServerInfo(cache,url); }

    return server_info;
  }

  /**
   * Get the server info, either from the cache or
   * create it if it does not exist yet.
   */
  public static ServerInfo getServerInfo(ObjectCache cache, URL url)
  {
    ServerInfo server_info = null;
    String server = getServerURL(url);
    CompactString c_server = new CompactString(server);

    if(!cache.contains(c_server))
    {
      server_info = new ServerInfo(server);
      cache.put(c_server,server_info);
    }

    server_info = (ServerInfo)cache.get(c_server);
    return server_info;
  }

  /**
   * Get the scheme://server:port portion of the given URL object
   *
   * @param url URL object to parse scheme://server:port information from
   * @return returns the server portion of the URL
   */
  public static String getServerURL(URL url)
  {
    String address = "";
    URL server_url = null;

    try
    {
      server_url = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/");
      address = server_url.toString();
    }
    catch(MalformedURLException me)
    {
    }

    return address;
  }

  /**
   * Get a URL object for a given string
   *
   * @param url_string String URL to turn into a URL object
   * @return returns the URL object built from the string, or null if it is invalid
   */
  public static URL getURL(String url_string)
  {
    URL url = null;
    try { url = new URL(url_string); }
    catch(Exception excep) { }

    return url;
  }

  /**
   * Set the value of num-times-fetched in the given header to new_value.
   *  
   * @param header String holding the header
   * @param new_value New value to set the number of times fetched to
   * 
   * @return Returns the header with the number of times fetched changed    
   */
  public static String setTimesFetched(String header, int new_value)
  {
    Matcher matcher = num_times_fetched_pattern.matcher(header);
    if(matcher.find())
    {
      // Only the first matching line changes. A header without that line is returned untouched,
      // not extended.
      header = matcher.replaceFirst("X-Briretia-Num-Times-Fetched: " + new_value);
    }
    return header;
  }

  /**
   * Remove any chaacters that occur outside of the regular ASCII printable range
   *
   * @param s String to remove unprintable characters from
   * @return returns the string with all non-printable characters removed
   */
  public static String removeNonASCII(String s)
  {
    Matcher m = non_ascii_pattern.matcher(s);
    return m.replaceAll("");
  }


  /**
   * Change the protocol, host and port of the given URL.
   */
  public static URL setServer(URL url, String protocol, String host, 
                              int port, int verbose, PrintWriter log)
  {
    String file = url.getFile();
    String original = url.toString();

    try
    {
      // On failure the original URL is returned unchanged after logging.
      url = new URL(protocol, host, port, file);
    }
    catch(MalformedURLException me)
    {
      log.println("URLUtils: Setting Host: " + me +
                         " Original: " + original +
                         " Host: " + host);
      log.flush();
    }

    return url;
  }
 
  /**
   * Normalize the URL, e.g. lowercasing the scheme and host and
   * dropping port 80.
   *
   * @param url URL to normalize
   * @return Returns a normalized URL
   */
  public static URL tidyURL(URL url) throws MalformedURLException
  {
    if(debug)
    {
      System.out.println("Original Version: " + url + "\n");
    }

    try
    {
      URI uri = url.toURI();
      // Resolves "." and ".." segments, so "/a/./b/../c" becomes "/a/c". A URL that is not a valid
      // URI, such as one with a raw space, skips this and continues.
      uri = uri.normalize();
      url = uri.toURL();

      if(debug)
      {
        System.out.println("Normalized URL: " + url);
      }
    }
    catch(URISyntaxException ue)
    {
    }

    String address = url.toString();
    Matcher m = encoded_apostrophe_pattern.matcher(address);

    // Apostrophe entities are decoded across the whole URL, before it is split into parts.
    if(m.find())
    {
      address = m.replaceAll("'");
      url = new URL(address);
    }

    String protocol = url.getProtocol();
    String host = url.getHost();
    int port = url.getPort();
    String file = url.getFile();

    // Port 80 is dropped, whatever the protocol
    if(port == 80)
    {
      port = -1;
    }

    if(debug)
    {
      System.out.println("Protocol: " + protocol +
                         " Host: " + host +
                         " Port: " + port);
      String path = url.getPath();
      String query = url.getQuery();
      String ref = url.getRef();
      System.out.println("Path: " + path +
                         " File: " + file +
                         " Query: " + query +
                         " Ref: " + ref);
    }

    // Lowercase the scheme and hostname
    protocol = protocol.toLowerCase();
    host = host.toLowerCase();

    // Strip trailing period(s) from the host since they are valid in
    // fully qualified host names but have no effect on the host name 
    while ( host.endsWith(".") )
      host = host.substring(0, host.length() - 1);

    // Use a single slash if the file is empty
    if(file.equals("")) 
    {
      file = "/";
    }

    // Remove all initial "/.." segments that point above the web root
    while (file.startsWith("/../"))
    {
    	// substring(3) keeps the slash: "/../../a" becomes "/../a" and then "/a". A bare "/.."
    	// with no trailing slash stays.
    	file = file.substring(3);
    }

    // Replace Apache directory listing sort queries such as "/?C=N;O=D"
    // with a plain trailing slash.
    m = apache_one_dir_pattern.matcher(file);
    // The matched text starts with the slash, so "/dir/?C=N;O=D" becomes "/dir/".
    file = m.replaceFirst("/");
    m = apache_two_dir_pattern.matcher(file);
    file = m.replaceFirst("/");

    // Collapse runs of four or more slashes to a single slash.
    m = multiple_slashes_pattern.matcher(file);
    file = m.replaceAll("/");

    // Fix encoded ampersands
    m = encoded_ampersand_pattern.matcher(file);
    // Decodes only in the file, that is path and query.
    file = m.replaceAll("&");

    // decode escaped tildes (since they nearly always indicate
    // the root of a users home page)
    m = encoded_tilde_pattern.matcher(file);
    file = m.replaceAll("~");

    // if the protocol is nntp, remove the trailing slash
    if ( protocol.equals("nntp") && file.endsWith("/") ) {
	    file = file.substring(0, file.length() - 1);
    }

    // Reset the URL and return it
    url = new URL(protocol,host,port,file);

    if(debug)
    {
      System.out.println("Final Version: " + url + "\n");
    }

    return url;
  }

  
  
  /**
   * Returns ":port" only for an explicit, non-default port. ("http", 80) gives "" and ("https",
   * 8443) gives ":8443". Other protocols throw unless the port is -1.
   */
  public static final String trimDefaultPort(String protocol, int port) {
    if ( port == -1 )
      return "";
    
    Integer dflt = defaultPorts.get(protocol);
    if ( dflt == null )
      throw new IllegalArgumentException("Unknown protocol: "+protocol);
    
    if ( dflt.intValue() == port )
      return "";
    
    return ":"+port;
    
  }

  /**
   * Keys are lowercase, so "HTTP" is not found.
   */
  static final Map<String,Integer> defaultPorts = setupDefaultPorts();
  static Map<String,Integer> setupDefaultPorts() {
    Map<String,Integer> map = new HashMap<String,Integer>();
    map.put("http", new Integer(80));
    map.put("https", new Integer(443));
    return map;
  }
  

}
