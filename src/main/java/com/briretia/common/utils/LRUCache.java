package com.briretia.common.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Least Recently Used in-memory object cache
  *
  * @see ObjectCache
  */
public final class LRUCache extends ObjectCache {

  private static final long serialVersionUID = -109556082649766691L;
  
  protected Map<Object,Object> table;
  protected String cache_name = "";

  /** Least-recently used Cache Map has a maximum size
    * associated with the map
    */
  @SuppressWarnings("serial")
  public class LRUMap<K,V> extends LinkedHashMap<K,V> {

      private static final long serialVersionUID = -1044620243740085086L;

      protected int max_size;

      public LRUMap(int max_size) {
        // initial_capacity at maximum usage, no reallocation
        // order is set to access order (ignores insert order)
        super((max_size*4/3)+1, 0.75f, true);
        this.max_size = max_size;
      }

      @Override
      protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
        // Checked after each put, so the least recently accessed entry is dropped as soon as size
        // passes max_size.
        return size() > max_size;
      }

  }

  public LRUCache() { }
    
  // setUp
  /** Initialize cache size and memory slots
    *
    *
    * @param cache_name name of the cache assigned
    * @param initial_capacity number of initial slots for the cache (not used)
    * @param max_cache_size the maximum size of the cache
    * @param disk_filename name of the checkpoint file
    * @param store_values whether the cache stores values (like a hashmap) or
    *                   just entry (like a set)
    */
  public void setUp(String cache_name, int initial_capacity, int max_cache_size, 
      String disk_filename, boolean store_values) {
    this.cache_name = cache_name;
    // disk_filename is where checkpoint() writes.
    this.fileName = disk_filename;
    // table is null until setUp runs, so every other method needs setUp first. initial_capacity
    // and store_values are ignored.
    this.table = Collections.synchronizedMap(new LRUMap<Object,Object>(max_cache_size));
  }  
  
  /** Close the cache */
  public void close() { }

  /** 
    * Check whether an object is contained in the cache
    *
    * @param object the target key to check for
    * @return true if contained in the cache
    * @see Map
    */
  public synchronized boolean contains(Object object) {
    return table.containsKey(object);
  }  
    
  /** 
    * Get a set representation of all mappings
    *
    * @return a set representation of all mappings
    * @see Map
    */
  public synchronized Set entrySet() {
    // The returned view is backed by the live map. Iterating it needs the map's lock, or it risks
    // ConcurrentModificationException.
    return table.entrySet();
  }
  
  /** 
    * Get an object from the cache given some object key
    *
    * @param key the target key of the object
    * @return the object, or null
    * @see Map
    */
  public synchronized Object get(Object key) {
    // A hit counts as an access and moves the key to most-recently-used.
    return table.get(key);
  }
  
  /** 
    * Determine whether this cache is empty
    *
    * @return true if empty, false otherwise
    * @see Map
    */
  public boolean isEmpty() {
    return table.isEmpty();
  }

  /** 
    * Associates value with key and places the pair in the cache
    *
    * @param value the object associated with key
    * @param key the key to which value is associated
    * @see Map
    */
  public synchronized void put(Object key, Object value) {
    table.put(key, value);
  }
  
  /** 
    * Remove a particular key-value mapping from the cache and
    * return the associated value
    *
    * @param key the key associated with the desired value
    * @return the previously associated value
    * @see Map
    */
  public synchronized Object remove(Object key) {
    return table.remove(key);
  }

  /* (non-Javadoc)
   * @see com.briretia.common.utils.ObjectCache#restore(java.lang.String)
   */
  public boolean restore(String filename) {
    // This cache has no persistence, so restore always reports failure.
    return false;
  }  
  
  /* (non-Javadoc)
   * @see com.briretia.common.utils.ObjectCache#restore()
   */
  public boolean restore() {
    return false;
  }  
  
  /** 
    * Get the size of the cache in number of key-value entries
    * 
    * @return the number of key-value entries
    * @see Map
    */
  public int size() {
    return table.size();
  }

  /** 
    * Map representation of the cache
    *
    * @return Map.toString()
    * @see Map
    */
  public String toString() {
    return table.toString();
  }
  
  /** Get the values in access order (least recently used first)
    *
    * @see Map
    */
  public synchronized Collection<Object> values() {
    // A live view in least-recently-used-first order. The same locking rule as entrySet applies.
    return table.values();
  }
  
}
