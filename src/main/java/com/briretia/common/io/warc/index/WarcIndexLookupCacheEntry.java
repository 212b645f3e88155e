package com.briretia.common.io.warc.index;

import java.util.Arrays;

/**
 *	 This class represents a single entry in a warc file index optimised for
 *	 retrieval.
 *
 *		position	- Offset of a record header in a warc file
 *		length		- Record content length
 *		accessor	- Warc accessor
 *		digest		- Digest of the record access locks
 */
public class WarcIndexLookupCacheEntry implements WarcIndexCacheEntry {
	
	/**
	 * For serialisation compatibility.
	 */
	private static final long serialVersionUID = 6192175487238381819L;
	/**
	 * Offset of a record header in a warc file
	 */
	private long position = 0;
	/**
	 * Record content length
	 */
	private long length = 0;
	/**
	 * Warc accessor
	 */
	private short accessor = 0;
	/**
	 * Digest of the record access locks
	 */
	private byte[] digest = new byte[0];

	/**
	 * Public constructor for serialisation.
	 */
	public WarcIndexLookupCacheEntry() {
	}

	/**
	 * Create an index entry.
	 * 
	 * @param position Record header position.
	 * @param length Record length.
	 * @param digest Digest of the record access locks.
	 * @param accessor Specify the writing thread worker ID. See WarcAccessor.
	 */
	public WarcIndexLookupCacheEntry(long position, long length,
						byte[] digest, short accessor) {
		// Assignment goes through setValues, which is final, so a subclass cannot change what this
		// constructor stores.
		setValues(position, length, digest, accessor);
	}
	
	/**
	 * Set the values in the index entry.
	 * 
	 * @param position Record header position.
	 * @param length Record length.
	 * @param digest Digest of the record access locks.
	 * @param accessor Specify the writing thread worker ID.
	 */
	public final void setValues(long position, long length,
									byte[] digest, short accessor) {
		this.position = position;
		this.length = length;
		// The caller's array is kept as given, unlike setAccess, which copies it. Later changes to
		// that array show through in this entry.
		this.digest = digest;
		this.accessor = accessor;
	}

	/**
	 * Print the values in this index entry.
	 * @return A string representation of the index values.
	 */
	@Override
	public String toString() {

		return "IndexLookupCacheEntry: record accessor=" + accessor
					+ " offset=" + position 
					+ " length=" + length;
	}
	
	/**
	 * Get the record header position.
	 * 
	 * @return The position.
	 */
	public long getPosition() {
		return position;
	}

	/**
	 * Set the record header position.
	 * 
	 * @param position The position.
	 */
	public void setPosition(long position) {
		this.position = position;
	}
	
	/**
	 * Get the access details.
	 * 
	 * @return The details.
	 */
	@Override
    public byte[] getDigest() {
		// This returns the internal array itself, so a caller that writes to it changes the stored
		// digest.
		return digest;
	}
	
	/**
	 * Set the access details.
	 * 
	 * @param digest Digest of the record access locks.
	 */
	public void setAccess(byte[] digest) {
		// A null digest throws NullPointerException here. The copy keeps the caller's array and
		// this entry apart.
		this.digest = Arrays.copyOf(digest,digest.length);
	}
	
	/**
	 * Get the content length.
	 * 
	 * @return The length.
	 */
	@Override
    public long getLength() {
		return length;
	}
	
	/**
	 * Set the content length.
	 * 
	 * @param l The length.
	 */
	public void setLength(long l) {
		length = l;
	}

	/**
	 * Get the accessor id.
	 * 
	 * @return The accessor id.
	 */
	public short getAccessor() {
		return accessor;
	}
}
