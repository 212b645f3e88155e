package com.briretia.common.utils;

import java.io.File;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Set;

/**
 * A simple in-memory object cache backed by a Hashtable.
 */

public final class Table extends ObjectCache
{
  private static final long serialVersionUID = -4789486196320270603L;
  /**
   * setUp() replaces this table with one sized from initial_capacity. The default only serves a
   * Table used without setUp().
   */
  protected Hashtable<Object,Object> table = new Hashtable(600);

  /**
   * Initialise the class
   *
   * @param cache_name Name of the cache to use (unused)
   * @param initial_capacity Initial storage capacity of the cache
   * @param max_cache_size Maximum cache size allowed (unused)
   * @param disk_filename Filename to use for disk persistence
   * @param store_values Whether values are stored on checkpoint (unused)
   */
  public void setUp(String cache_name, int initial_capacity, int max_cache_size, 
	            String disk_filename, boolean store_values) 
  {
    // Calling setUp() again discards every entry already stored.
    table = new Hashtable(initial_capacity);
    this.fileName = disk_filename;
  }

  /**
   * Write the cached values to disk. By default the caches' filename is used.
   * This may be changed in the setUp method.
   */
  public void checkpoint() 
  {
    // fileName must have been set by setUp() first, because new File(null) throws
    // NullPointerException.
    checkpoint(new File(fileName));
  }
  
  /**
   * Read the cached values from disk. By default the caches' filename is used.
   * This may be changed in the setUp method.
   * @return Returns true if the cache was restored from disk, otherwise false.
   */
  public boolean restore()
  {
    // restore(String) always returns false here, so this never reloads anything.
    return restore( fileName );
  }
  
  /**
   * Does nothing for this implementation.
   */
  public void close() 
  {
  }

  /**
   * Determine whether a specific object is in the cache.
   * @param object The key to look for
   * @return Returns true if the cache contains the key, otherwise false.
   */
  public synchronized boolean contains(Object object) 
  {
    return table.containsKey(object);
  }
  
  /**
   * Get a reference to the underlying Set implementation that observes the values
   * in the cache. 
   * The Set must be synchronized in the implementation on usage. Similarly objects from the
   * underlying map entries should be synchronized.
  */
  public synchronized Set entrySet() {
    // This is a live view of the table. Iterators over it fail with
    // ConcurrentModificationException if another thread puts or removes during the iteration.
    return table.entrySet();
    
  }

  /**
   * Retrieve an object using a specific key. 
   * @param key The key to use in order to retrieve the stored object.
   * @return Returns the object stored using the specified key.
   */
  public synchronized Object get(Object key) 
  {
    return table.get(key);
  }

  /**
   * Determine whether the cache is empty
   * @return Returns true if the cache is empty.
   */
  public boolean isEmpty() 
  {
    // Not synchronized on this Table. It relies on Hashtable's own per-call locking.
    return table.isEmpty();
  }

  /**
   * Store a new cache value.
   * @param key The key to identify the value.
   * @param value The value to store in the cache cache.
   */
  public synchronized void put(Object key, Object value) 
  {
    // Hashtable rejects null keys and null values with NullPointerException.
    table.put(key, value);
  }

  /**
   * Remove an object - stored using a key - from the cache. 
   * @param key The key to identify the object.
   * @return Returns the object referenced by the key.
   */
  public synchronized Object remove(Object key) 
  {
    return table.remove(key);
  }

  /**
   * Restoring from disk is not supported by this implementation.
   * @param filename The name of the file to use to restore the cache from
   * @return Always returns false
   */
  public boolean restore(String filename)
  {
    return false;
  }

  /**
   * Return the size of the cache.
   * @return Returns the size of the cache.
   */
  public int size() 
  {
    return table.size();
  }

  /**
   * Short form explanation of the cache.
   * @return Returns a string form of the underlying table.
   */
  public String toString()
  {
    return table.toString();
  }

  /**
   * Get the values of all the objects stored in the cache.
   * @return Returns a collection view of the cache values.
   */
  public synchronized Collection<Object> values() 
  {
    // Live view like entrySet(), so removing a value here removes its entry from the cache.
    return table.values();
  }
}
