package com.briretia.common.io;

import com.briretia.common.filter.utils.Filter;
import com.briretia.common.io.warc.WarcConstants;
import com.briretia.common.io.warc.WarcEntry;
import com.briretia.common.io.warc.WarcFile;
import com.briretia.common.io.warc.WarcRecordBlock;
import com.briretia.common.io.warc.content.HttpWarcContentHandler;
import com.briretia.common.io.warc.content.WarcContentHandler;
import com.briretia.common.io.warc.index.WarcIndex;
import com.briretia.common.io.warc.index.WarcIndexBase;
import com.briretia.common.io.warc.index.WarcIndexLookup;
import com.briretia.common.io.warc.record.BaseWarcRecord;
import com.briretia.common.utils.DiskCache;
import com.briretia.common.utils.ExtractorThread;
import com.briretia.common.utils.ObjectCache;
import com.briretia.common.utils.ObjectStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;

/**
 * 
 * Stores web content in a WARC format file.
 * 
 * Text content is extracted from the documents before it is stored.
 *
 */
public final class WARCStore extends URLStore {
	// Cache hash table entries
	static final int DEFAULT_CACHE_HASH_ENTRIES = 50 * 100000;  // 5 million default
	static final int WARC_FILE_WRITER_QUEUE_LEN = 1000;

	/**
	 * Bounded queue: once 1000 entries are waiting, workQueue.put in storeContent blocks the
	 * crawling thread until the writer catches up.
	 */
	private static final LinkedBlockingQueue<WarcEntry> workQueue = new LinkedBlockingQueue<WarcEntry>(WARC_FILE_WRITER_QUEUE_LEN);
	private static WarcFileWriter warcWriter;
	protected static final String separator = System.getProperty("file.separator");
	protected static final String os_name = System.getProperty("os.name");

	private static final SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss:S");
	private static String warc_file_path = "";
	/**
	 * Static initialisers run in source order, so workQueue and warc_file_path must stay declared
	 * above this line: setupWarcFile starts the writer thread on workQueue and overwrites
	 * warc_file_path, and a later "" initialiser would reset the path.
	 */
	private static final WarcFile warc_file = setupWarcFile();
	/**
	 * Instance initialiser, so every WARCStore restores its own copy of the previous crawl's
	 * index. It stays null when no index is found, and all secondary-store lookups then return
	 * nothing.
	 */
	private WarcIndex prev_warc_index_file = restoreWarcIndexFile();

	protected static final Pattern doc_header_start_pattern = Pattern.compile("<DOCHDR>\n<BASE\\s+HREF=\\s*\"([^\"]*)\">\n", Pattern.CASE_INSENSITIVE);
	protected static final Pattern binaries_pattern = Pattern.compile("(\\.doc|\\.xls|\\.ppt|\\.docx|\\.pdf|\\.pptx)$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
	
	private boolean local_copy = false;
	private boolean debug = true;

    // Background thread writing queued WarcEntries to the shared warc file.
    // Entries drained from the shared workQueue are held in a local
    // queue until they are written.
	private static class WarcFileWriter extends Thread {
		private final LinkedList<WarcEntry> localWork = new LinkedList<WarcEntry>();
		private final Lock lock = new ReentrantLock();
		private final Condition empty = lock.newCondition();
		private volatile boolean running = true;
		private volatile boolean cleanup = true;

		private enum QueuingMode { reading, draining }

	    /**
	     * Retrieve a WarcEntry, taking entries already held in localWork first.
	     * If localWork is empty, all available entries in the workQueue are drained into it
	     * and the first of them is returned.
	     * @param mode One of reading or draining.
		 * @return The next WarcEntry, or null if both the local and the work queue are empty
		 * (in reading mode, after waiting up to 100 ms for an entry).
		 * @throws InterruptedException 
		 */
		private WarcEntry getWarcEntry(QueuingMode mode) throws InterruptedException {
			WarcEntry entry = localWork.poll();
			if( entry == null ) {
				// drainTo moves every entry available right now without blocking, so the writer
				// takes entries from the shared queue in batches.
				int transferred = workQueue.drainTo(localWork);
				if (transferred > 0) {
					entry = localWork.poll();
				} else if( mode == QueuingMode.reading ) { 
					// A bounded wait lets the writer see a shutdown without being interrupted.
					entry = workQueue.poll(100, TimeUnit.MILLISECONDS);
				}
			}
			return entry;
		}

	    /**
	     * Retrieve and write a resource to the warc file
	     * @throws InterruptedException 
	     */
		private void writeEntry() throws InterruptedException {
			WarcEntry entry = getWarcEntry(QueuingMode.reading);
			if (entry == null) {
				return;
			}
			try {
				warc_file.addIndexedEntry(entry);
			}   catch (IOException ioe ) {
				System.out.println("WARCStore: Storing Content: " + ioe + " Record Id:" + entry.getRecordId() );
				System.out.flush();
			}
		}

        /*
         * Writes all entries still held in the work queue and the local work queue
		 * once the writer thread is shutting down.
		 * Unlike writeEntry, this does not block and stops when both queues are empty.
		 */
		private void drainWarcEntries() {
			try {
				WarcEntry entry = getWarcEntry(QueuingMode.draining);
				while( entry != null ) {
					warc_file.addIndexedEntry(entry);
					entry = getWarcEntry(QueuingMode.draining);
				}
			} catch (InterruptedException ie) {
				System.out.println("WarcWriter drainEntries received unexpected interrupt");
			} catch (IOException ioe) {
				System.out.println("WarcWriter IO error draining WarcEntry queue");
			}			
		}    

		@Override
		public void run() {		
			System.out.println("WarcFileWriter thread started\n");
			try {
				writeEntry();
				while(running && !isInterrupted()) {
					writeEntry();
				}
			} catch (InterruptedException ie) {
				System.out.println("WarcWriter thread received shutdown interrupt");
			}

			System.out.println("WarcFileWriter thread draining output queues");
			// Runs after both a normal stop and an interrupt, so entries queued before shutdown
			// are still written before the file is closed.
			drainWarcEntries();

			try {
				System.out.println("WarcFileWriter thread closing warc file");
				warc_file.closeWarcFile();
			} catch (IOException ie) {
				ie.printStackTrace();
			}
			// Cleared only after the file is closed, and signalled under the lock. If shutDown
			// reaches the lock later, it sees false and returns without waiting; if it is already
			// waiting, the signal wakes it.
			cleanup = false;
			lock.lock();
			try {
				empty.signalAll();
			} finally {
				lock.unlock();
			}

		}
		
		/**
		 * Blocks the caller until run has drained both queues and closed the warc file. The
		 * writer is not interrupted, since an interrupt during a write closes the warc file's
		 * channel; it sees the cleared flag within its 100 ms wait for entries.
		 */
		private void shutDown() {
			running = false;
			lock.lock();
			try {
				while(cleanup) {
					empty.await();
				}
			} catch (InterruptedException ie) {
				System.out.println("writer shutdown interrupted");
			} finally {
				lock.unlock();
			}
		}
    }
	
	
	// Creates the warc file shared amongst the worker threads
	// and starts its writer thread.
	private static WarcFile setupWarcFile() {
    	WarcFile w_file = null;
    	String data_root = System.getProperty("data_root");

    	// Sets the size of the hash cache that gets created
    	String maxFilesStored = System.getProperty("crawler.max_files_stored");
    	int cacheHashEntries = DEFAULT_CACHE_HASH_ENTRIES;
    	try {
        	// Three hash slots per stored file. For example, max_files_stored of 200000 gives
        	// 600000 slots. A missing or non-numeric property makes parseInt throw and keeps the
        	// 5,000,000 default.
        	cacheHashEntries = Integer.parseInt(maxFilesStored) * 3;
    	} catch(NumberFormatException ne) {
        	System.out.println("WARCStore: Using default cache hash table size ( "+cacheHashEntries +" slots)");
    	}
    	
    	WarcRecordBlock block = new WarcRecordBlock();
    	warc_file_path = data_root + separator + "briretia-web-crawl.warc";

    	// Info for the 'warcinfo' record
    	block.addKeyValue("software", "Briretia");
    	block.addKeyValue("description", "Briretia web crawl");
    	block.addKeyValue("format", "WARC file version 0.18");
    	block.addKeyValue("conformsTo", "http://www.archive.org/documents/WarcFileFormat-0.18.html");
    	try {
        	File output = new File(warc_file_path);

        	// Checkpoint index file
        	String checkpoint_path = System.getProperty("crawler.checkpoint_to");
        	String index_filename = new String(checkpoint_path + separator + "warc_index_file");
        	File indexFile = new File(index_filename);

        	// Setup the cache file
        	String cacheFileBase = new String(checkpoint_path + separator + "DiskCache.cache");

        	WarcIndex index;
        	// With no checkpoint index this is a fresh crawl using a new disk cache. With an
        	// existing index, the crawl is a restart and writes to
        	// "<data_root>/briretia-web-crawl.warc.restart.<yyyy-MM-dd-HH-mm-ss>.warc" instead.
        	if (!indexFile.exists()) {
                ObjectCache cache = new DiskCache(cacheFileBase, cacheHashEntries, true);
            	index = new WarcIndexLookup(cache, indexFile,
                                WarcConstants.CompressionType.contentonly);
        	}  else {
            	// An index from an earlier crawler instance exists, so the
            	// current crawl is written to a new, time stamped warc file
            	SimpleDateFormat df = new SimpleDateFormat ("yyyy-MM-dd-HH-mm-ss");
            	String stamp = df.format(new Date());

            	warc_file_path = warc_file_path + ".restart." + stamp +".warc";
            	output = new File(warc_file_path);
            	index = WarcIndexBase.restoreRelocateAtomicIndex(index_filename, warc_file_path, cacheFileBase);
            	System.out.println("WARCStore: Restarted from checkpoint, using new file: " + output);
        	}

        	w_file = new WarcFile(output, 2, WarcConstants.CompressionType.contentonly);
        	w_file.createIndexedWarcFile(index, "Warc File", block);
                
            warcWriter = new WarcFileWriter();
            warcWriter.start();
	    } catch (Exception excep) {
        	System.out.println("WARCStore: " + excep);
        	// Any failure while creating the file, index or writer ends the whole JVM with status
        	// -1, so no crawl runs without a warc file.
        	System.exit(-1);
    	}
    	
    	return w_file;
	}

	private static WarcIndex restoreWarcIndexFile() {
		WarcIndex w_index = null;

    	// Attempt to load up the checkpoint file
    	String checkpoint_path = System.getProperty("crawler.checkpoint_to");
    	// Every "offline" in the path becomes "live", so the previous crawl's index is read from
    	// the live checkpoint area. For example, ".../offline/checkpoint" becomes
    	// ".../live/checkpoint".
    	checkpoint_path = checkpoint_path.replace("offline", "live");
    	String serializedIndexFile = checkpoint_path + separator + "warc_index_file";
    	String cacheFileBase = checkpoint_path + separator + "DiskCache.cache";

    	// Restore the warc_file 
    	String data_root = System.getProperty("data_root");
    	data_root = data_root.replace("offline", "live");
		String warc_filename = data_root + separator + "briretia-web-crawl.warc";

    	File serialized_index_file = new File(serializedIndexFile);
    	System.out.println("WARCStore: Looking to restore index file from " + serialized_index_file);

    	if (serialized_index_file.exists()) {
        	try {
            	w_index = WarcIndexBase.restoreRelocateAtomicIndex(serializedIndexFile, warc_filename, cacheFileBase);
            	System.out.println("WARCStore: Restored cache file: " + cacheFileBase + " for warc file: " + warc_filename);

            	// Reload the Index into memory from disk
            	w_index.openIndex();
        	}    catch (Exception excep) {
            	System.out.println("WARCStore: " + excep);
            	// A checkpoint index that exists but cannot be restored or opened also ends the
            	// JVM.
            	System.exit(-1);
        	}
    	} else {
        	System.out.println("WARCStore: No index from previous crawl found");	    	
    	}
		
		return w_index;
	}

	/**
	 * Records are indexed under their URL as BaseWarcRecord.encodeUri gives it, which is also
	 * their target URI.
	 */
	private static String indexKey(URL url) {
		try {
			return BaseWarcRecord.encodeUri(url.toString());
		} catch (URISyntaxException use) {
			return url.toString();
		}
	}

	@Override
	public void close() {
		// The writer thread and warc file are static, so closing any WARCStore stops writing for
		// every instance. Afterwards nothing takes from workQueue, and storeContent blocks once
		// 1000 entries are queued.
		warcWriter.shutDown();
	}

	@Override
	public boolean contains(URL url) {
		// Without the secondary store, this store never reports a URL as present.
		return false;
	}

	@Override
	public boolean contains(URL url, boolean use_secondary_store) {
	    boolean present = false;
	    if (use_secondary_store && prev_warc_index_file != null) {
	    	WarcEntry iEntry = prev_warc_index_file.getEntry(indexKey(url));
    	    if (iEntry != null) {
    	    	present = true;    	    	
    	    }
	    }
		return present;
	}

	@Override
	public byte[] getContent(URL url, boolean use_secondary_store) {
		if (debug) {
			System.out.println("WS: Entered 'getContent' for URL: " + url);			
		}
		byte[] content = null;
		if (use_secondary_store && prev_warc_index_file != null) {
			WarcEntry iEntry = prev_warc_index_file.getEntry(indexKey(url));
			if (iEntry != null) {
				WarcContentHandler handler = iEntry.getContentHandler();
				if (handler instanceof HttpWarcContentHandler) {
					HttpWarcContentHandler httpHandler = (HttpWarcContentHandler) handler;
					content = httpHandler.getHttpContent();
					if (debug) {
						System.out.println("WS: Returning content for:  " + url);						
					}
				}
			}
		}
		return content;
	}

	@Override
	public int getContentLength(URL url, boolean use_secondary_store) {
		if (debug) {
			System.out.println("WS: Entered 'getContentLength' for URL: " + url);			
		}
		// Stays -1 when the entry is missing, is not an HTTP record, or has no Content-Length
		// field.
		int content_length = -1;
		if (use_secondary_store && prev_warc_index_file != null) {
			if (debug) {
				try {
					System.out.println("WS: GetContentLength: looking up URL: " + url.toString() + " from index file: " + prev_warc_index_file.getIndexFileName());
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}				
			}
			WarcEntry iEntry = prev_warc_index_file.getEntry(indexKey(url));
			if (iEntry != null) {
				if (debug) {
					System.out.println("WS: iEntry not null");
				}
				WarcContentHandler handler = iEntry.getContentHandler();
				if (handler instanceof HttpWarcContentHandler) {
					HttpWarcContentHandler httpHandler = (HttpWarcContentHandler) handler;
					String length = httpHandler.getHttpHeaderField("Content-Length");
					if (length != null) {
						content_length = Integer.parseInt(length);
						if (debug) {
							System.out.println("WS: Returning content length for:  " + url + " Length: " + content_length);
						}
					}
				}
			}
		}
		return content_length;
	}

	@Override
	public String getHeader(URL url, boolean use_secondary_store) {
		String header = "";
		if (use_secondary_store && prev_warc_index_file != null) {
			WarcEntry iEntry = prev_warc_index_file.getEntry(indexKey(url));
			if (iEntry != null) {
				WarcContentHandler handler = iEntry.getContentHandler();
				if (handler instanceof HttpWarcContentHandler) {
					HttpWarcContentHandler httpHandler = (HttpWarcContentHandler) handler;
					header = httpHandler.getHttpHeader();
				}
			}
		}
		return header;
	}

	@Override
	public long getLastModified(URL url) {
		return -1;
	}

	@Override
	public InputStream getInputStream(URL url, boolean use_secondary_storage) {
		return null;
	}

	@Override
	public String getPath(URL url) {
		return warc_file_path;
	}

	@Override
	public boolean localCopy(URL url, byte[] content_array) {
		if (debug) {
			System.out.println("WS: Entered 'localCopy' for URL: " + url);			
		}
		boolean copied = false;

		String content = "";
		String http_header = "";

		if (prev_warc_index_file != null) {
			WarcEntry iEntry = prev_warc_index_file.getEntry(indexKey(url));
			if (iEntry != null) {
				WarcContentHandler handler = iEntry.getContentHandler();
				if (handler instanceof HttpWarcContentHandler) {
					HttpWarcContentHandler httpHandler = (HttpWarcContentHandler) handler;
					http_header = httpHandler.getHttpHeader();
					// The caller's content_array is replaced by the stored content, so the
					// passed-in bytes are never used.
					content_array = httpHandler.getHttpContent();
					// Get content as a string from the byte array
					try {
						content = new String(content_array, "UTF-8");
					} catch (Exception excep) {
						System.out.println("WARCStore: " + excep);
					}

					String content_type = httpHandler.getHttpHeaderField("content-type");

					// Call the briretia filters to generate HTML
					local_copy = true;
					copied = storeContent(url, content, http_header, content_type );
					local_copy = false;
					if (debug) {
						System.out.println("WS: Performed local copy of " + url + " Return value: " + copied);
					}
				}
			}	    	
		}

		return copied;
	}

	@Override
	public boolean storeContent(URL url, String content, String http_header, String content_type) {
		if (debug) {
			System.out.println("WS: Entered 'storeContent' for URL: " + url);
		}
		boolean stored = false;
		MessageDigest m_digest = null;
		String original_header = http_header;

		// If this is a native HTML file (non binary) then run it through the Briretia filters
		// to clean the HTML
		Matcher binary_matcher = binaries_pattern.matcher(url.toString());

		// Only URLs ending in .doc, .xls, .ppt, .docx, .pdf or .pptx, in any case, skip the HTML
		// filter. The check is on the URL, not on content_type.
		if (!binary_matcher.find()) {
			try {
				InputStream is = new ByteArrayInputStream(content.getBytes("UTF-8"));
				PrintStream ps = new PrintStream(System.out);
				String tmp_filename = url.toString() + ".html";
				content = Filter.filterToHtml(tmp_filename, is, ps, url.toString());
			} catch (Exception excep) {
				crawler_log.println("MirrorStore: Exception filtering HTML content: " + excep + " for URL: " + url);
			}
		}

		// MD5 of the content, added to the header
		try {
			m_digest = MessageDigest.getInstance("md5");
			m_digest.reset();
		}   catch (NoSuchAlgorithmException nsae) {
			System.out.println(nsae);   	
		}

		byte[] md5_sum = null;
		byte[] raw_bytes = null;

		try {
			raw_bytes = content.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The digest covers the content after filtering, so it describes what is stored, not what
		// was fetched. Hex encoding gives a 32-character string.
		md5_sum = m_digest.digest(raw_bytes);
		String md5_string = new String(Hex.encodeHex(md5_sum));

		// Add the MD5 hash key to the header
		http_header = generateHeader(url, http_header, md5_string); 

		// Strip the DOCHDR/BASE start and the trailing 9 characters from the header
		Matcher m = doc_header_start_pattern.matcher(http_header);

		// replaceAll removes every DOCHDR/BASE match, not only the first, and then the last 9
		// characters are cut. The header left after the replacement must be at least 9 characters
		// long, or substring throws.
		if (m.find()) {
			http_header = m.replaceAll("");
			int header_length = http_header.length();
			http_header = http_header.substring(0, header_length-9);
		}

		WarcEntry rr = warc_file.buildWarcEntry(WarcConstants.RecordType.response,url.toString());
		rr.setField("WARC-Target-URI",indexKey(url));
		rr.setField("WARC-Identified-Payload-Type", content_type);
		rr.setField("Content-Type","application/http;msgtype=response");
	
		WarcRecordBlock block = new WarcRecordBlock();

		// Add the HTTP header..
		block.addString(http_header);

		try {
			byte[] byte_sequence = content.getBytes("UTF-8");
			block.addContent(byte_sequence);

			rr.setContent(block.getContent());
			workQueue.put(rr);

			String payload = http_header + content;
			if( !local_copy ) {
				if (debug) {
					System.out.println("WS: About to increment counts for URL: " + url);
				}
				// Counts characters of header plus content, not UTF-8 bytes. For example, "é"
				// counts as 1 here but is stored as 2 bytes.
				incrementCounts(payload.length());
				local_copy = false;
			}
			
			logStorage(url, original_header);
			stored = true;
			if (debug) {
				System.out.println("WS: Stored content for URL " + url);
			}
		} catch (Exception excep) {
			crawler_log.println("WARCStore: Storing Content: " + excep + " Address: " + url);
			crawler_log.flush();
		}

		return stored;
	}

	@Override
	public boolean removeURL(URL url) {
		return false;
	}

	@Override
	public long storeData(URL url, InputStream instream, long original_length,String header, String content_type) {
		if (debug) {
			System.out.println("WS: Entered 'storeData' for URL: " + url);
		}
		long bytes_read = -1;

		// Extraction gets 45 seconds before the document is abandoned.
		long timeout = 45000;

		String content = "";

		long start_time;
		long extraction_time;

		// Check length and refuse to download if the file is too large
		if ((original_length > 0) && (original_length > maxDataBytes)) {
			crawler_log.println("WARCStore: Refusing to download. Content Length: " 
					+ original_length + " > max_download_size: " + maxDataBytes 
					+ " Address: " + url );
			crawler_log.flush();
			return -1;
		}

		// First extract the text content from the doc
		// using a separate thread on the briretia extraction class
		ObjectStore content_store = new ObjectStore();
		ExtractorThread extractor_thread = new ExtractorThread(url, instream, content_store, crawler_log, content_type);

		// Attempt to grab for a limited time 
		start_time = System.currentTimeMillis();

		// Throw it on the thread
		extractor_thread.start();

		// Wait for extraction to finish, tell the thread to quit on failure
		content = (String) content_store.get(timeout);
		if (content == null) {
			extraction_time = System.currentTimeMillis() - start_time;
			extractor_thread.deactivate();
			// Log the problem document
			String stamp = tf.format(new Date());
			// A null result that arrives before the timeout means the extractor failed rather than
			// ran out of time.
			if (extraction_time >= timeout) {
				crawler_log.println("WARCStore: Extraction timed out: " + url + " [" + stamp + "]");
			} else {
				crawler_log.println("WARCStore: Error: Extracting text: " + url + " [" + stamp + "]");
			}
			crawler_log.flush();
			extractor_thread.interrupt();
		} else {
			// Thread finished in time
			local_copy = false;
			storeContent(url, content, header, content_type);
			// Reports the length given by the caller, not the number of bytes extracted, and
			// ignores whether storeContent succeeded. It is -1 only on refusal or failed
			// extraction.
			bytes_read = original_length;
		}    
		return bytes_read;    
	}
}
