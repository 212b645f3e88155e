package com.briretia.common.io.warc.index;

import com.briretia.common.io.warc.WarcConstants;
import com.briretia.common.io.warc.WarcEntry;
import com.briretia.common.utils.ObjectCache;

import java.io.File;
import java.util.Collection;
import java.util.Vector;

/**
 * 
 * This version of WarcIndex maintains a cache of WarcEntry's.
 */
public class WarcIndexTable extends WarcIndexBase {

	/*
	 * Class for serialisition version control
	 */
	private static final long serialVersionUID = -193307592167320593L;

	/**
	 * Index holding the record headers in the cache.
	 */
	public WarcIndexTable(ObjectCache cache, File indexFile, WarcConstants.CompressionType compression) {
		super(cache, indexFile, compression);
	}
	
	/**
	 * Add entry to the index.
	 * 
	 * @param entry
	 *            The record header.
	 * @param recordPosition
	 *            The offset of the record header into the warc file.
	 * @param contentPosition
	 *            The offset of the record data into the warc file.
	 */
	@Override
    public void addEntry(WarcEntry entry, long recordPosition, long contentPosition) {
		
		try {			
			// The cached copy is made without content and keyed by the record id string.
			WarcIndexTableCacheEntry ixEntry
			 = new WarcIndexTableCacheEntry(entry, contentPosition);
  		
			// Unlike WarcIndexLookup, the entry goes straight into the cache on the calling thread
			// with no manager thread.
			cache.put(entry.getRecordId(), ixEntry);
			
		} catch ( Exception ex ) {
			// The exception is printed and swallowed, and the entry is left out of the index.
			ex.printStackTrace();
		}
	}	
	
	/**
	 * Place an index entry into the index's record.
	 * 
	 * @param entry The entry to put in the WARC index.
	 */
	@Override
    public void put(WarcIndexEntry entry) {
		
		// Stored as addEntry stores it, header and content position under the record id.
		addEntry(entry, entry.getPosition(), entry.getContentPosition());
	}
	
	/**
	 * Retrieve a WarcEntry for the record specified by the lookup
	 * key.
	 * 
	 * @param key key used to reference the index.
	 */
	@Override
    public WarcEntry getEntry(String key) {

		WarcEntry we = null;
		// A null index entry gives a null WarcEntry.
		WarcIndexEntry wie = getIndexEntry(key);
		
		if ( wie != null ) {
			we = wie.getEntry();
		}
		
		return we;
	}

	/**
	 * Retrieve the index entry for the record specified by the lookup
	 * key.
	 * 
	 * @param key key used to reference the index.
	 */
	@Override
    public WarcIndexEntry getIndexEntry(String key) {

		Object obj = cache.get(key);
		WarcIndexTableEntry ixEntry = null;
		
		if ( obj != null ) {

			// A value of any other type is only reported on standard error.
			if ( !( obj instanceof WarcIndexTableCacheEntry ) ) {

				System.err.println("Cache object class type incorrect, should be of type "
						+ "WarcIndexTableCacheEntry but was "+
						obj.getClass().getCanonicalName());
			} else {
				ixEntry = new WarcIndexTableEntry(accessors.get(currentAccessor), (WarcIndexTableCacheEntry) obj);
			}
		}
		
		return ixEntry;
	}


	/**
	 * Test if a specified key is in the index.
	 * 
	 * @param key The index key.
	 * @return True if the key is in the index.
	 */
	@Override
    public boolean contains(String key) {
		// The key is the record id string itself, as in WarcIndexLookup.
		return cache.contains(key);
	}
	
	/**
	 * Get a list of the entries in the index.
	 * 
	 * @return An array of entry details.
	 */
	@Override
    public WarcIndexEntry[] entries() {
		
		// toArray throws ArrayStoreException if the cache holds any value that is not a
		// WarcIndexTableCacheEntry, such as the position stored by put.
		WarcIndexTableCacheEntry[] iEntries = 
				cache.values().toArray(new WarcIndexTableCacheEntry[0] );
		
		Vector<WarcIndexEntry> ixEntries = new Vector<WarcIndexEntry>(iEntries.length);
		
		for ( WarcIndexTableCacheEntry iEntry : iEntries ) {
			ixEntries.add(new WarcIndexTableEntry(accessors.get(currentAccessor), iEntry));
		}

		return ixEntries.toArray(new WarcIndexEntry[0]);
	}
	
	/**
	 * Get a list of the values in the index.
	 * 
	 * @return An array of entry details.
	 */
	@Override
    public Collection values() {
		// The cache's own collection is returned.
		return cache.values();
	}
}
