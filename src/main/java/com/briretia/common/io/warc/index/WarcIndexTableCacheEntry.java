package com.briretia.common.io.warc.index;

import com.briretia.common.io.warc.WarcEntry;

import java.io.FileNotFoundException;

/**
 * This class represents a single entry in a warc file index.
 */
public class WarcIndexTableCacheEntry implements WarcIndexCacheEntry {

	/**
	 * For serialisation compatibility.
	 */
	private static final long serialVersionUID = -2744014263985496475L;
	/**
	 * Warc file offset of the record.
	 */
	private long position = 0;
	/**
	 * Copy of the indexed record without its content.
	 */
	private WarcEntry entry = null;

	/**
	 * Private constructor to prevent uninitialised instances.
	 */
	private WarcIndexTableCacheEntry() {
	}
	
	/**
	 * Create an index cache entry.
	 * 
	 * @param record The WARC record whose entry is to be cached.
	 * @param position The record's position in the file.
	 * @throws CloneNotSupportedException 
	 * @throws FileNotFoundException 
	 */
	WarcIndexTableCacheEntry(WarcEntry record, long position)
				throws FileNotFoundException, CloneNotSupportedException {

		// The content is detached from the copy, so the cached copy holds only the header and the
		// caller's record is left as it was.
		this.entry = (WarcEntry)record.clone();
		this.entry.setContent(null);
		
		// WarcIndexTable passes the content position here, not the header position.
		this.position = position;
	}

	/**
	 * Print the values in this index entry.
	 * 
	 * @return A string representation of the index values.
	 */
	@Override
	public String toString() {

		return "IndexTableCacheEntry: " +  entry.toString() +
			    " warc file offset: " + position;
	}

	/**
	 * Get the warc file record offset.
	 * 
	 * @return The offset.
	 */
	public long getPosition() {
		return position;
	}
	
	public WarcEntry getEntry() {
		return entry;
	}
	
	@Override
	public long getLength() {
		// The length comes from the cached header, so it needs no file access.
		return entry.getContentLength();
	}

	/**
	 * No digest.
	 *
	 * @return In this case, zero length array.
	 */
	@Override
    public byte[] getDigest() {
		// A new empty array is returned on each call, so callers cannot share or change it.
		return new byte[0];
	}
}
