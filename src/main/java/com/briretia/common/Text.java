package com.briretia.common;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text related methods.
 *
 */
public class Text {
  
  /** Safely convert a byte array to a hex string */
  public static String toHex(byte[] bytes) {
    // Output is lowercase hex with two characters per byte, so it is twice the input length. An
    // empty array gives an empty string.
    StringBuffer sb = new StringBuffer();
    
    for(byte b: bytes) {
      // Each byte becomes exactly two hex digits
      String hex = Integer.toHexString(0xFF&b);
      // The 0xFF mask maps a negative byte into 0..255, so -1 becomes ff. Values below 16 give one
      // digit and are padded, so 10 becomes 0a.
      if(hex.length() == 1) {
        sb.append("0"+hex);
      } else {
        sb.append(hex);
      }
    }
    
    return sb.toString();
  }  
  
  /**
   * The leading .* is greedy, so if a line has several name= attributes the last one is captured.
   * Values cannot contain either quote character, and case is ignored.
   */
  private static final Pattern META_NAME_PATTERN = Pattern.compile(".*name=[\"']([^\"']*)[\"'].*", Pattern.CASE_INSENSITIVE);
  private static final Pattern META_CONTENT_PATTERN = Pattern.compile(".*content=[\"']([^\"']*)[\"'].*", Pattern.CASE_INSENSITIVE);
  
  /**
   * <p>Parse sets of meta tags of the form:<br/>
   * <code>&lt;meta name="Foo" content="Hello, World!" meta=".%20" /&gt;</code><br/>
   * in to String,String (key,value) pairs.</p>
   * 
   * <p>Converts a String of meta tags in the above format into a map of <String, String> entries.</p>
   * 
   * <p>Handles entries one per line as in:</p>
   * 
   * <p><code>&lt;meta name="Foo" content="Hello, World!" meta='.%20' /&gt;<br/>
   * &lt;meta name="Bar" content='Hi again!' meta=".%20" /&gt;</code></p>
   * 
   * <p>In the event of a duplicate key, the last entry will be retained.</p>
   * 
   * <p>Fields for which a key or value can not be extracted will be dropped.</p>
   * 
   * @param metaTagsString
   * @return a Map containing all tags parsed from a meta tags String
   */
  public static Map<String, String> metaTagsToMap(String metaTagsString) {
    Map<String, String> out = new HashMap<String, String>();
    
    // Each line is read as one tag, so a line holding two tags yields only its last name and
    // content.
    String[] lines = metaTagsString.split("\\n");

    for (String line : lines) {
      // Case-insensitive filter: a line without the text meta is skipped even if it has name and
      // content attributes.
      if (line.toLowerCase().contains("meta")) {
        String name = null;
        String content = null;
        
        Matcher m = META_NAME_PATTERN.matcher(line);
        if (m.find()) {
          name = m.group(1);
        }

        m = META_CONTENT_PATTERN.matcher(line);
        if (m.find()) {
          content = m.group(1);
        }
        
        if (name != null && content != null) {
          out.put(name, content);
        }
      }
    }
    return out;
  }
  
  /**
   * <p>Converts a map of <String, String> entries into a String of meta tags of the form:</p>
   *
   * <p><meta name="KEY" content="VALUE" /><br/>
   * for each <String, String> K/V pair in the input map.</p>    
   * 
   * @param metadata map to output
   * @return String serialization of input map of key-value pairs
   */
  public static String mapToMetaTags(Map<String, String> metadata) {
    StringBuffer out = new StringBuffer();
    
    for (String key : metadata.keySet()) {
      String value = metadata.get(key);
      out.append("<meta name=\"" + key + "\" content=\"" + value + "\" />\n");
    }
    
    return out.toString();
  }
}
