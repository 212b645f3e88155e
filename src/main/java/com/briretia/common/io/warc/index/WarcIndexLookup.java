package com.briretia.common.io.warc.index;

import com.briretia.common.io.warc.WarcAccessor;
import com.briretia.common.io.warc.WarcConstants;
import com.briretia.common.io.warc.WarcEntry;
import com.briretia.common.utils.ObjectCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.logging.Level;

/**
 * This version of WarcIndex maintains an object cache of lookup entries
 * for the records in the warc file. Each entry holds the accessor, the
 * file offset of the WARC record header, the content length and a digest
 * of the record access locks. This information is used to find the record
 * in the file.
 * 
 * Entries are handed to a separate cache manager thread which places them
 * in the cache.
 */
public class WarcIndexLookup extends WarcIndexBase {

	/*
	 * Class for serialisition version control
	 */
	static final long serialVersionUID = 809978770225156266L;

	/**
	 * One digest object serves every access-lock digest. calcDigest resets it before each use, so
	 * input from an earlier call never reaches a later result.
	 */
	private MessageDigest md = null;
	
	/*
	 * Digest implementation
	 */
	private String mdImplementation = WarcIndexLookupConstants.DIGEST_IMPLEMENTATION;

	/*
	 * Warc index cache manager
	 */
	private WarcIndexCacheManager cacheMan;

	/**
	 * Index optimised for lookup
	 */
	public WarcIndexLookup(ObjectCache cache, File indexFile, WarcConstants.CompressionType compression) {
		super(cache, indexFile, compression);	
		
		// If the algorithm is unavailable, this only logs and md stays null. openIndex tries to
		// create it again before opening the index.
		try {
			md = MessageDigest.getInstance(mdImplementation);
		} catch (NoSuchAlgorithmException nsa) {
			log.logp(Level.SEVERE,"WarcIndexLookup","WarcIndexLookup","Cannot implement message digest " +
					 "implementation:"+WarcIndexLookupConstants.DIGEST_IMPLEMENTATION);
		}
	}

	
	/**
	 * Start the warc index cache management thread.
	 */
	@Override
	public void startCacheMan() {
		log.info("Starting index cache thread");
		// This must run before addEntry. Until cacheMan is set, addEntry fails on the null manager
		// and only logs the exception.
		cacheMan = new WarcIndexCacheManager(cache);
		cacheMan.start();
	}

	/**
	 * Stop the warc index cache management thread.
	 */
	@Override
	public void stopCacheMan() {
		log.info("Stopping index cache thread");
		try {
			// drain stops the manager thread. An interrupt is logged and not rethrown, so the
			// caller cannot tell the stop was cut short.
			cacheMan.drain();
		} catch (InterruptedException ie) {
			log.info("WarcIndexLookup.stopCacheMan: Interupt " +
					 "caught in stopCacheMan");
		}
	}
	
	/**
	 * Flush the index.
	 */
	@Override
    public void flush() throws InterruptedException {
		log.logp(Level.FINER,"WarcIndexLookup","flush","flushing index cache queue");
		cacheMan.flush();
	}

	
	/**
	 * Add entry to the index. The entry is placed on
	 * a queue for the cache server to collect.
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
		log.entering("WarcIndexLookup", "addEntry");
		
		try {
			// A record without an FB-access-locks field stores a zero-length array rather than a
			// digest.
			String accessList = entry.getField("FB-access-locks");
			
			byte[] access;
			if ( accessList == null ) {
				access = new byte[0];				
			} else {
				// getBytes uses the platform default charset, so the same lock list can digest
				// differently under different default encodings.
				access = calcDigest(accessList.getBytes());
			}
			
			WarcIndexLookupCacheEntry cacheEntry = new WarcIndexLookupCacheEntry(recordPosition,
					entry.getContentLength(), access, currentAccessor);
			
			// The entry is only queued here. It reaches the cache when the manager thread takes
			// it, so a lookup straight after addEntry may miss it until flush.
			cacheMan.put(entry.getRecordId(), cacheEntry);
				
		} catch ( Exception ex ) {
			// Any failure is logged and swallowed, including a null manager or a null header
			// field, and the entry is dropped without telling the caller.
			log.logp(Level.SEVERE,"WarcIndexLookup","addEntry","Exception " + ex);
		}
	}
		
	/**
	 * Add a check point into the index file. It is used for warc files that
	 * are too large to be indexed in a single session. If the process dies in
	 * some way, these check points will be used to start processing from a
	 * check point and not from the start of the warc file.
	 * 
	 * @param position The warc file offset.
	 */
	@Override
	public synchronized void checkpoint(long position) throws IOException {
		log.entering("WarcIndexLookup", "checkpoint");		
		
		// md stays null from here until it is recreated at the end of this method.
		md = null;
		
		try {
			log.logp(Level.FINER,"WarcIndexLookup","checkpoint","stopping " +
					 "cache before checkpoint");
			// The manager is drained and discarded before super.checkpoint, so no manager thread
			// runs while the checkpoint is written. The finally clears the reference even after an
			// interrupt.
			cacheMan.drain();
		} catch ( InterruptedException ie ) {
			log.warning("WarcIndexLookup.checkpoint: checkpoint interrupted: " +
					 ie);
		} finally {
			cacheMan = null;
		}
		
		/*
		 * The cache manager is stopped while the checkpoint is taken
		 */
		super.checkpoint(position);
			
		log.logp(Level.FINER,"WarcIndexLookup","checkpoint","restarting cache " +
				 "after checkpoint");

		// A fresh manager is created because the drained one is not restarted.
		cacheMan = new WarcIndexCacheManager(cache);
		cacheMan.start();
		
		try {
			md = MessageDigest.getInstance(mdImplementation);
		} catch ( NoSuchAlgorithmException ex ) {

			log.logp(Level.SEVERE,"WarcIndexLookup","checkpoint","MD algorithm " +
					 "disappeared! " + ex);
		}
		
		log.exiting("WarcIndexLookup", "checkpoint");
	}
	
	/** Open the index file for serialisation */
	@Override
    public boolean openIndex() throws FileNotFoundException, IOException {

		log.entering("WarcIndexLookup", "openIndex");

		boolean ok = false;

		// md is null after a failed lookup in the constructor or inside a checkpoint. If it still
		// cannot be created, the index is not opened and false is returned.
		if ( md == null ) {
			
			try {
				md = MessageDigest.getInstance(mdImplementation);
				ok = super.openIndex();
			} catch ( NoSuchAlgorithmException ex ) {
				
				log.severe("WarcIndexLookup.checkpoint: MD algorithm " +
						 "disappeared! " + ex);
			}			

		} else {
			ok = super.openIndex();
		}
		
		log.exiting("WarcIndexLookup", "openIndex");
		
		return ok;
	}

	/**
	 * Calculate a message digest.
	 * 
	 * @param source The bytes to be digested.
	 * @return Digest value.
	 */
	private byte[] calcDigest(byte []source) {
		
		// reset drops any partial input left from an earlier call. digest() also resets the object
		// when it finishes.
		md.reset();
		md.update(source);
		
		return md.digest();
	}
	
	/**
	 * Place an index entry into the index's record.
	 * 
	 * @param entry The entry to put in the WARC index.
	 */
	@Override
    public void put(WarcIndexEntry entry) {
		
		log.entering("WarcIndexLookup", "put");

		addEntry(entry, entry.getPosition(), 
				 entry.getContentPosition());
		
		log.exiting("WarcIndexLookup", "put");
	}
	
	/**
	 * Retrieve the index entry for the record specified by the lookup
	 * key.
	 * 
	 * @param key key used to reference the index.
	 */
	@Override
    public WarcIndexEntry getIndexEntry(String key) {

		WarcIndexLookupEntry ixEntry = null;
		log.entering("WarcIndexLookup", "getIndexEntry");
		
		// The cache is keyed by the record ID string, as addEntry stores it.
		Object obj = cache.get(key);
		
		if ( obj == null ) {
			log.logp(Level.FINE,"WarcIndexEntry","getIndexEntry","Entry not found in " +
					 "cache for key="+key);
			
		} else if ( !( obj instanceof WarcIndexLookupCacheEntry ) ) {
			
			log.logp(Level.SEVERE,"WarcIndexLookup","getIndexEntry",
					 "Cache object class type incorrect, should be of type " +
					 "WarcIndexLookupCacheEntry but was " +
					 obj.getClass().getCanonicalName());
		} else try {
			
			WarcIndexLookupCacheEntry cacheEntry = (WarcIndexLookupCacheEntry)obj;
			log.logp(Level.FINE,"WarcIndexEntry","getIndexEntry","looking up record from "+
					 "warc file for index entry key="+key);
			
			// The short accessor id stored with the entry selects the accessor for the file that
			// holds the record.
			WarcAccessor access = accessors.get(cacheEntry.getAccessor());
			
			// Only the header is read here. WarcIndexLookupEntry.getContent reads the content on
			// first use.
			WarcIndexHeader header
				= access.readRecordHeaderDirect(cacheEntry.getPosition());
			
			if ( header == null ) {

				log.logp(Level.FINE,"WarcIndexEntry","getIndexEntry",
							"record not found for key="+key);
			} else {
			
				log.logp(Level.FINE,"WarcIndexEntry","getIndexEntry",
							"record found for key="+key);
							
				ixEntry = new WarcIndexLookupEntry( header.getEntry(),
									access,
									cacheEntry.getPosition(),
									header.getContentPosition());
			}
		} catch ( IOException ioe ) {
			log.logp(Level.SEVERE,"WarcIndexEntry","getIndexEntry","IO exception " +
					 ioe);
		}

		log.exiting("WarcIndexLookup", "getIndexEntry");
		// The result is null when the key is absent, the cached value has the wrong type, the
		// header is missing or an IO error occurs.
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
		// Like getIndexEntry, this tests the record ID string itself.
		return cache.contains(key);
	}

	/**
	 * Retrieve a WarcEntry for the record specified by the lookup
	 * key.
	 * 
	 * @param key key used to reference the index.
	 */
	@Override
    public WarcEntry getEntry(String key) {

		log.entering("WarcIndexLookup", "getEntry");
		
		WarcEntry entry = null;
		
		Object obj = cache.get(key);
		
		if ( obj == null ) {
			
			log.logp(Level.FINE,"WarcIndexLookup","getEntry","No index entry " +
					 "for key="+key);
		} else {
			
			log.logp(Level.FINE,"WarcIndexLookup","getEntry", "Index entry " +
					 "found for key="+key);
			
			if ( !( obj instanceof WarcIndexLookupCacheEntry ) ) {

				log.logp(Level.SEVERE,"WarcIndexLookup","getEntry",
					 "Cache object class type incorrect, should be of type " +
					 "WarcIndexLookupCacheEntry but was " +
					 obj.getClass().getCanonicalName());
			} else try {
				WarcIndexLookupCacheEntry cacheEntry = (WarcIndexLookupCacheEntry)obj;
				
				log.logp(Level.FINER,"WarcIndexLookup","getEntry",
						 "Now reading entry: "+cacheEntry);

				WarcAccessor access = accessors.get(cacheEntry.getAccessor());
				// Unlike getIndexEntry, this reads the whole record, content included, at once.
				entry = access.readRecordDirect(cacheEntry.getPosition());
				
				log.logp(Level.FINE,"WarcIndexLookup","getEntry",
						 "Warc file record for key="+key
						 + (entry == null ? " not found" : " found"));
				
			} catch ( IOException ioe ) {
				
				log.logp(Level.SEVERE,"WarcIndexLookup","getEntry",
						 "In getEntry: "+ioe);
			}
		}
		
		log.exiting("WarcIndexLookup", "getEntry");
		return entry;
	}
	
	/**
	 * Listing the entries is not supported by this index.
	 * 
	 * @return Always null.
	 */
	@Override
    public WarcIndexEntry[] entries() {
		// Callers get null, not an empty array, and must check for it.
		return null;
	}

	/**
	 * Listing the values is not supported by this index.
	 * 
	 * @return Always null.
	 */
	@Override
    public Collection values() {
		return null;
	}
	
	/**
	 * Set the message digest algorithm used to calculate the
	 * index digests.
	 * 
	 * @param name  The name of the message digest algorithm.
	 * @throws NoSuchAlgorithmException if the chosen
	 *            implementation is not found
	 */
	public void setMessageDigestAlgorithm(String name)
		throws NoSuchAlgorithmException {
		// md is assigned first, so an unknown name throws and leaves both md and mdImplementation
		// unchanged. Access locks are digested with the new algorithm afterwards.
		md = MessageDigest.getInstance(name);
		mdImplementation = name;
	}
}
