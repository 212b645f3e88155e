package com.briretia.common.io.warc;

import com.briretia.common.io.warc.index.WarcIndex;
import com.briretia.common.io.warc.index.WarcIndexEntry;

import java.io.FileNotFoundException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * <code>WarcIndexEntry</code> enumeration using an iterator from an index.
 * 
 */
public class WarcFileEntryEnumeration<E extends WarcIndexEntry> implements Enumeration {

	/** The iterator */
	private Iterator<E> it = null;
	
	/**
	 * Create an enumeration from an index
	 * 
	 * @param index the warc index to use
	 */
	WarcFileEntryEnumeration(WarcIndex index) throws FileNotFoundException {
		// One iterator is taken at construction, and the enumeration cannot be restarted. Call
		// entries() again for a new pass.
		it = index.values().iterator();
	}
	
	/**
	 * Return true if there are more elements.
	 */
	public boolean hasMoreElements() {
		return it.hasNext();
	}

	/**
	 * @return The next element in the enumeration
	 */
	public E nextElement() throws NoSuchElementException {
		// Throws NoSuchElementException once exhausted, as Iterator.next does.
		return it.next();
	}
}
