/*
 * Keeps raw-bytes records in one WARC file plus an index, in one of two modes chosen by the mode
 * string. In offline mode, open creates the WARC file, a disk-backed cache and a lookup index, and
 * each add appends an indexed entry. In any other mode, open restores an existing index for
 * reading, or leaves it null when no index file exists. Lookups go through the index under the
 * URI-encoded key, while empty and delete are refused. open must run before add, get or close.
 */
package com.briretia.common.io.store.bytes;

import com.briretia.common.config.Config;
import com.briretia.common.io.store.RawBytesRecord;
import com.briretia.common.io.store.Store;
import com.briretia.common.io.store.StoreHints;
import com.briretia.common.io.warc.WarcConstants;
import com.briretia.common.io.warc.WarcEntry;
import com.briretia.common.io.warc.WarcFile;
import com.briretia.common.io.warc.index.WarcIndex;
import com.briretia.common.io.warc.index.WarcIndexBase;
import com.briretia.common.io.warc.index.WarcIndexLookup;
import com.briretia.common.io.warc.record.BaseWarcRecord;
import com.briretia.common.utils.DiskCache;
import com.briretia.common.utils.ObjectCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WarcFileStore implements Store<RawBytesRecord> {
    
    
    private static final Log logger = LogFactory.getLog(WarcFileStore.class);

    /** Checkpoint directory, next to the store root -- index artifacts go here */
    public static final String CHECKPOINT_DIR  = "checkpoint";

    /** Name of the warc file store */
    public static final String WARC_FILE_STORE_NAME = "briretia-filecopy.warc";

    /** Name of the index file of the warc file store */
    public static final String WARC_FILE_STORE_INDEX_BASE = "warc_index_file";
    
    /** Base name of the disk cache file */
    public static final String WARC_FILE_STORE_CACHE_BASE = "DiskCache.cache";

    /** Default mime type */
    public static final String WARC_DFLT_MIMETYPE = "application/octet-stream";
    
    /** Default maximum number of cache entries */
    public static final int DEFAULT_CACHE_HASH_ENTRIES = 5000000;
    
    private Config config;
    
    /**
     * Set only by open in offline mode, so add needs that mode; isEmpty uses it to tell the
     * writing mode apart.
     */
    private WarcFile wf = null;
    /**
     * Built by open in offline mode, restored from the checkpoint directory in other modes, or
     * left null when no index file exists. get, getMetadata and isEmpty treat null as no records.
     */
    private WarcIndex index = null;  
    /**
     * Compared with offline, ignoring case, in both open and close.
     */
    private String mode;
    /**
     * Kept unless filecopy.compression_type names another constant; valueOf throws
     * IllegalArgumentException on an unknown name.
     */
    private WarcConstants.CompressionType compression = WarcConstants.CompressionType.contentonly;
    
    private File warcFileRoot;

    /**
     * Only records its arguments; nothing touches the disk until open.
     */
    public WarcFileStore(Config config, File warcFileRoot, String mode) throws FileNotFoundException {
        this.config = config;
        this.warcFileRoot = warcFileRoot;
        this.mode = mode;
    }
    
    @Override
    public void open() throws IOException {
        
        if(!warcFileRoot.exists()) {
            throw new FileNotFoundException(warcFileRoot.getAbsolutePath() + " not found");
        } else if (!warcFileRoot.isDirectory()) {
            throw new FileNotFoundException(warcFileRoot.getAbsolutePath() + " is not a directory");
        }
        
        File rootParentDir = warcFileRoot.getParentFile();
        // A root with no parent directory cannot have the checkpoint sibling, so it is refused.
        if(rootParentDir == null || !rootParentDir.isDirectory()) {
            throw new FileNotFoundException(warcFileRoot.getAbsolutePath() + " is invalid data directory");
        }
        
        // The warc file store is created in the store root,
        // the index and cache files in the checkpoint directory next to it
        File checkPointDir =  new File(rootParentDir, CHECKPOINT_DIR);

        if (!checkPointDir.exists()) {
            checkPointDir.mkdir();
        }
            
        // For a root of /srv/view, the WARC file is /srv/view/briretia-filecopy.warc, and the
        // index is /srv/checkpoint/warc_index_file.
        File warcFile = new File(warcFileRoot, WARC_FILE_STORE_NAME);
        File indexFile = new File(checkPointDir, WARC_FILE_STORE_INDEX_BASE);
        File cacheFileBase = new File(checkPointDir, WARC_FILE_STORE_CACHE_BASE);
        
        if (mode.equalsIgnoreCase("offline")) {
            // Write access is checked only in offline mode.
            if (!warcFileRoot.canWrite()) {
                throw new IOException(warcFileRoot.getAbsolutePath() + " is not writable");
            }
            String compressionSetting = config.value("filecopy.compression_type");
            if (compressionSetting != null) {
                compression = WarcConstants.CompressionType.valueOf(compressionSetting);
            }

            /* Offline mode opens the warc file for writing and prepares an index for it */
            wf = new WarcFile(warcFile, 2, compression);
            // Capacity of the disk cache behind the lookup index, defaulting to 5,000,000 entries.
            int maxCacheSize = 
                config.valueAsInt("filecopy.max_files_stored", DEFAULT_CACHE_HASH_ENTRIES);
            ObjectCache cache = new DiskCache(cacheFileBase.getPath(), maxCacheSize, true);

            index = new WarcIndexLookup(cache, indexFile, compression);

            // No filter is created
            wf.createIndexedWarcFile(index,  config.getCollectionName(), null);
        } else {
            /* Live mode accesses the existing index for lookups */
            if(!indexFile.exists()) {
                /* No index in live mode: log it and continue */
                logger.info("In the live view there is no existing index file: " 
                		    + indexFile.getName());
            } else {
                try {
                    // Loads the saved index against the current WARC and cache paths, then opens
                    // it. A ClassNotFoundException from loading is wrapped, so callers see only
                    // IOException.
                    index = WarcIndexBase.restoreRelocate(indexFile.getPath(), warcFile.getPath(), cacheFileBase.getPath());
                    index.openIndex();
                } catch(ClassNotFoundException cnf) {
                    throw new IOException(cnf);
                }
            }
        }

    }
    
    @Override
    public void close() throws IOException {
        // Offline mode closes the WARC file; other modes close the index only when one was
        // restored.
        if (mode.equalsIgnoreCase("offline")) {
            wf.closeWarcFile();
        } else if (index != null) {
            index.closeIndex();
        }
    }
    
    private WarcEntry buildWarcEntry(RawBytesRecord rec) {
        String key = rec.getPrimaryKey();
        WarcEntry rr = wf.buildWarcEntry(WarcConstants.RecordType.resource, key);
        /* add the identified payload type and the content type */
        String mimeType = "application/html";
        rr.setField("WARC-Identified-Payload-Type", mimeType);
        rr.setField("Content-Type", mimeType);
        rr.setContent(rec.getContent());
        return rr;
    }
    @Override
    public void add(RawBytesRecord rec) throws IOException {
        wf.addIndexedEntry(buildWarcEntry(rec));
    }

    @Override
    public void add(RawBytesRecord rec, Map<String, String> metadata, StoreHints hints) throws IOException {
        /* Metadata is stored in the header of the record */
        WarcEntry rr = buildWarcEntry(rec);
        // Keys are copied to an array before the loop. A null metadata map throws
        // NullPointerException here, and hints is not consulted.
        for(String metaKey: metadata.keySet().toArray(new String[0])) {
            rr.setField(metaKey, metadata.get(metaKey));
        }
        wf.addIndexedEntry(rr);
    }

    @Override
    public RawBytesRecord get(String key) throws IOException {
        RawBytesRecord rec = null;
        if (index != null)  {
            // get and getMetadata encode the key the same way, so both find the entry stored for
            // it.
            WarcEntry entry = index.getEntry(encodedKey(key));
            if (entry != null) {
                // The returned record carries the entry's record id, not the key passed in.
                rec = new RawBytesRecord(entry.getContentHandler().getContent(), entry.getRecordId());
            }
        }
        return rec;
    }
    
    @Override
    public Map<String, String> getMetadata(String key) throws IOException {
        // Returns an empty map, never null, when there is no index or no entry.
        Map<String,String> metadata = new HashMap<String, String>();
        if (index != null) {
            WarcEntry entry = index.getEntry(encodedKey(key));
            if (entry != null) {
                for (String field: entry.keys().toArray(new String[0])) {
                    metadata.put(field, entry.getField(field));
                }
            }
        }
        return metadata;
    }

    /** Records are stored under their key as BaseWarcRecord.encodeUri gives it. */
    private static String encodedKey(String key) throws IOException {
        try {
            // A malformed key makes get and getMetadata fail with IOException.
            return BaseWarcRecord.encodeUri(key);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void empty() throws IOException {
        // Always throws; this store cannot be cleared.
        throw new IllegalStateException();
    }

    @Override
    public boolean isEmpty() {
        // Answers from the index. While writing, the records still queued for it are taken in
        // first.
        try {
            // Only while writing is the index flushed, so entries queued by add are counted. An
            // interruption is logged, and the size is read anyway.
            if (wf != null) {
                index.flush();
            }
        } catch (InterruptedException ie) {
            logger.warn("Interrupted while flushing the index: " + ie);
        }
        return index == null || index.size() == 0;
    }

    @Override
    public void delete(String key) throws IOException {
        // Always throws; records cannot be removed one by one.
        throw new IllegalStateException();        
    }

    @Override
    public void flush() throws IOException {
        // Nothing to do here
    }
    
}
