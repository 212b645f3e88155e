package com.briretia.common;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Parses a URL query string into KV pairs. Pairs are split on '&' or ';'.
 *  Parameters without a value (e.g. a=) will be treated as having a null
 *  value.
 */
public class URLQuery {

  /**
   * Each key maps to its values in query order. A null entry records a key given without a value.
   */
  private Map<String, List<String>> parsedQuery = new HashMap<String, List<String>>();

  /**
   * A null query leaves the map empty, so every parameter reads as unset.
   */
  public URLQuery(String rawQuery) throws MalformedURLException {
    if (rawQuery != null) {
      parseURLQuery(rawQuery);
    }
  }

  private void parseURLQuery(String urlQuery) throws MalformedURLException {
    // split drops trailing separators. An empty segment in the middle, as in a&&b, is stored under
    // the empty key, and an empty query also gives one empty key.
    String[] allKeyValues = urlQuery.split("[&;]");

    for (String kv : allKeyValues) {
      // split drops trailing empty strings, so both a= and a give one part and a null value. =b
      // gives the empty key with value b.
      String[] keyValue = kv.split("=");
      String key = null;
      String value = null;

      if (keyValue.length == 1) {
        // No value
        key = keyValue[0];
        value = null;
      } else if (keyValue.length == 2) {
        // Parsed key-value pair
        key = keyValue[0];
        value = keyValue[1];
      } else {
        // e.g. things like a=b=c
        throw new MalformedURLException("Couldn't parse KV pair '" + kv + "' in query '" + urlQuery + "'");
      }

      List<String> paramValues = parsedQuery.get(key);
      if (paramValues == null) {
        paramValues = new ArrayList<String>();
        parsedQuery.put(key, paramValues);
      }
      paramValues.add(value);
    }
  }

  /** Has the parameter been set, including as a null value?
   * @param paramName the key to test
   * @return true if paramName was in the query
   */
  public boolean wasParamSet(String paramName) {
    // True even when the only value is null, because a list exists for every key seen.
    return (parsedQuery.get(paramName) != null);
  }

  /** Return the multi-value list for the key. No URL decoding is performed
   * on the argument.
   * @param paramName key to return values for
   * @return list of raw URL-encoded strings paramName in the query
   */
  public List<String> getParams(String paramName) {
    // Returns the internal list itself, or null for a key never seen.
    return parsedQuery.get(paramName);
  }

  /** Return the decoded form of the first value of key paramName. Null is returned
   * if the parameter hasn't been set in the query.
   * @param paramName key to return values for
   * @return the decoded form of the first value of key paramName, null if it wasn't set
   * @throws MalformedURLException if the value couldn't be URL decoded
   */
  public String getParam(String paramName) throws MalformedURLException {
    String decodedValue = null;
    List<String> parsedValues = getParams(paramName);
    
    if (parsedValues != null) {
      // Param might not have been set
      String firstParamValue = parsedQuery.get(paramName).get(0);
      // Only the first value is decoded; later repeats of the key are ignored here.
      if (firstParamValue != null) {
        // Param might have no value
        decodedValue = safeUrlDecode(firstParamValue);
      }
    }
    return decodedValue;
  }

  public String safeUrlDecode(String toDecode) throws MalformedURLException {
    try {
      // URLDecoder also turns + into a space, so a+b%21 decodes to a b!.
      String decodedValue = URLDecoder.decode(toDecode, "UTF-8");
      return decodedValue;
    } catch (IllegalArgumentException e) {
      // This happens if the a URL has invalid characters, for example %
      // Convert this into a MalformedURLException so it can be caught in a common way
      throw new MalformedURLException("Could not URL decode string because '" + e.getMessage() + "': " + toDecode);
    } catch (UnsupportedEncodingException e) {
      //UTF-8 is a special encoding. We do *not* expect there to ever be a time when
      //it isn't supported.
      throw new RuntimeException(e);
    }
  }
}
