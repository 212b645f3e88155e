package com.briretia.common.utils;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Display the contents of a checkpoint file of an object cache.
 */

public final class DisplayCacheCheckpoint {
  /**
   * Program usage
   */
  static void usage() {
    System.out.println("java com.briretia.common.utils.DisplayCacheCheckpoint <checkpoint-file>");
  }

  /**
   * Validate program usage
   */
  static void check_usage(String[] args) {
    if (args.length != 1) {
      usage();
      // Exits with status 1 unless exactly one argument is given.
      System.exit(1);
    }
  }

  /**
   * Load the contents of a cache file
   * @param path path to the cache file
   * @return ObjectCache representation of the file contents
   */
  static ObjectCache loadCheckpoint(String path) {
    File file = new File(path);
    ObjectCache result = null;
    // The file must hold a serialised ObjectCache. On any other object or load failure the finally
    // block exits with status 1, so callers never receive null.
    try {
      System.out.println("Loading checkpointed cache ...");
      result = (ObjectCache) FileUtils.loadObject(file);
    } catch (ClassCastException cce) {
      // Not a cache file
      System.out.println(file + " is not a Cache checkpoint");
    } catch (Exception e) {
      System.out.println(e);
    } finally {
      // Bail out
      if (result == null) System.exit(1);
    }
    return result;
  }

  /**
   * Display the contents of a cache checkpoint file
   * @param cache ObjectCache representation of the cache file
   */
  static void displayCheckpoint(ObjectCache cache) {
    System.out.println("Cache Size:" + cache.size());
    Set<Object> entries = cache.entrySet();
    for (final Iterator<Object> iterator = entries.iterator(); iterator.hasNext();) {
      final Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();
      // Keys must be CompactString, because any other key type fails this cast.
      CompactString key = (CompactString)entry.getKey();
      Object value = entry.getValue();
      // Each line is the signature string of the key bytes, followed by the value's toString.
      System.out.println(TextUtils.getSignatureString(key.getBytes()) + " " + value);
    }
  }


  /**
   * Displays the contents of the specified cache checkpoint file
   * @param args command line - path to cache checkpoint file
   */
  public static void main(final String args[]) {
    check_usage(args);
    ObjectCache cache = loadCheckpoint(args[0]);
    displayCheckpoint(cache);
  }
 

}
