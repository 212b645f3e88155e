/*
 * Runs on its own thread to turn one fetched document into HTML and hand it to an object store.
 * The constructor stores the URL, stream, store, log and content type and marks the thread active.
 * run then gives the URL a suffix chosen from the content type, passes the stream through the
 * filter, and puts the result in the store. run checks active before filtering and again before
 * storing. Any exception is written to the log with a time stamp.
 */
package com.briretia.common.utils;

import com.briretia.common.filter.utils.Filter;

import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public final class ExtractorThread
  extends Thread
{
  protected URL url;
  protected InputStream instream;
  protected ObjectStore object_store;
  protected PrintWriter log;
  protected String content_type = "";
  protected boolean active = false;
  protected HashMap<String,String> file_extensions = new HashMap<String,String>();
  /**
   * Time-of-day format used to stamp error lines in the log.
   */
  SimpleDateFormat tf = new SimpleDateFormat ("HH:mm:ss:S");
  SimpleDateFormat df = new SimpleDateFormat ("yyyy-MM-dd");
  protected boolean debug = false;
  
  public ExtractorThread(URL url,
                            InputStream instream,
                            ObjectStore object_store,
                            PrintWriter log,
                            String content_type) {
  super("ExtractorThread: " + url);
  this.url = url;
  this.instream = instream;
  this.object_store = object_store;
  this.log = log;
  this.content_type = content_type;
  
  active = true; 
}

  /**
   * Maps content types to the suffixes that run appends to the name given to the filter; other
   * content types get no suffix.
   */
  protected void setFileExtensions() {
    file_extensions.put("application/msword","doc");
    file_extensions.put("application/pdf","pdf");
    file_extensions.put("application/rtf","rtf");
    file_extensions.put("application/vnd.ms-excel","xls");
    file_extensions.put("application/vnd.ms-powerpoint","ppt");
    file_extensions.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
    file_extensions.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
    file_extensions.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
  }

  @Override
  public void run() {
    try
    {
      String content = null;
      if(active)
      {
        // Set up suitable tmp_filename for cases where we must use
        // information in the filename to filter the data.
        PrintStream ps = new PrintStream(System.out);
        setFileExtensions();
        String tmp_filename = url.toString();
        String suffix = file_extensions.get(content_type);
        // For example, a URL ending in "/report" with type application/pdf becomes "/report.pdf",
        // while a URL already ending in "pdf" is left unchanged.
        if(suffix != null && !tmp_filename.endsWith(suffix))
        {
          tmp_filename = tmp_filename + "." + suffix;
        }
        content =
          Filter.filterToHtml(tmp_filename,instream,ps,url.toString());
      }
      
      // Checked again so that a deactivate call made during filtering keeps the result out of the
      // store.
      if (active)
      {
        object_store.put(content);
      }
    } 
    catch (Exception e) {
      String stamp = tf.format (new Date ());

      log.println ("ExtractorThread: Error: " + e + 
                   " Address: " + url + 
                   " [" + stamp + "]");
      log.flush();
    }
  }

  /**
   * Builds one META tag line, or returns an empty string when the value is null or empty.
   */
  protected String metaData(String name, String value) {
    StringBuffer buffer = new StringBuffer();
    if (value != null && value.length() > 0) 
      buffer.append("<META name=\"" + name + "\" content=\"" + value + "\">\n");
    return buffer.toString();
  }

  public synchronized void activate()
  {
    active = true;
  }
  
  public synchronized void deactivate()
  {
    active = false;
  }  
  

}
